/*
 * Lays out and paints a text table whose font size is chosen in onMeasure. measureColumns fills
 * the widths array, and onDraw then uses it to place every cell, so the two must run at the same
 * text size.
 */
package com.karmangames.spades.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.karmangames.spades.R;

/**
 * Draws statistics rows as a table: labels start the first column, the other cells end theirs,
 * and a row of one cell runs across the table. The text shrinks until the widest row fits.
 */
public class StatsView extends View {
    public String[][] rows = new String[0][];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The widest cell of each column, taken only from rows with more than one cell; refilled on
     * every measure.
     */
    private float[] widths = new float[0];

    public StatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF202020);
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
    }

    public void setRows(String[][] rows) {
        this.rows = rows;
        requestLayout();
        invalidate();
    }

    // Fills widths at the paint's size and returns the width the table needs.
    private float measureColumns() {
        int columns = 0;
        for (String[] row : rows)
            columns = Math.max(columns, row.length);
        widths = new float[columns];
        float span = 0, total = 0;
        for (String[] row : rows)
            for (int i = 0; i < row.length; i++) {
                float width = paint.measureText(row[i]);
                // A one-cell row is not counted in the column widths, so a long title cannot widen
                // the first column.
                if (row.length == 1)
                    span = Math.max(span, width);
                else
                    widths[i] = Math.max(widths[i], width);
            }
        for (float width : widths)
            total += width + gap();
        // Adds a gap after each column and removes the last one. Example at size 20 (gap 10):
        // widths 100 and 40 give 150, and a 120-wide title keeps 150. An empty table returns 0.
        return Math.max(span, total - gap());
    }

    private float gap() {
        return paint.getTextSize() / 2;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int room = width - getPaddingLeft() - getPaddingRight();
        // Reset to the resource size on each measure so an earlier shrink does not build up.
        paint.setTextSize(getResources().getDimension(R.dimen.font));
        float needed = measureColumns();
        // A width of 0 (an unspecified spec) keeps the full size. Otherwise, with room 300 and
        // need 450, the text is scaled to 2/3 and the columns are measured again at that size.
        if (room > 0 && needed > room) {
            paint.setTextSize(paint.getTextSize() * room / needed);
            measureColumns();
        }
        setMeasuredDimension(width, (int) Math.ceil(rows.length * paint.getFontSpacing()) + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ascent is negative, so the first baseline sits one ascent below the top padding.
        float y = getPaddingTop() - paint.ascent();
        for (String[] row : rows) {
            float x = getPaddingLeft();
            for (int i = 0; i < row.length; i++) {
                // After the first cell, each cell is drawn from the column's right edge minus its
                // own width, so numbers line up on the right.
                canvas.drawText(row[i], i == 0 ? x : x + widths[i] - paint.measureText(row[i]), y, paint);
                x += widths[i] + gap();
            }
            y += paint.getFontSpacing();
        }
    }
}
