/*
 * Supplies the cells for a table-colour grid. Each position below colors.length shows that colour
 * as a gradient, and the single extra position is a labelled cell.
 */
package com.karmangames.spades.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.karmangames.spades.R;

import app.game.ImageCache;

/**
 * Table colours, each cell drawn as the gradient the screens get; the cell after the last colour
 * opens the colour picker.
 */
public class ColorGridAdapter extends BaseAdapter {
    /**
     * Plain RGB values without an alpha byte; the position of a cell is its index here.
     */
    public static int[] colors = {0x0E6B2E, 0x1D4F91, 0x7A1E1E, 0x5B3A86, 0x2F5F5F, 0x6B5A2A, 0x404040};
    private final Context context;

    public ColorGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // One extra for the final cell that opens the colour picker.
        return colors.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // No item objects; callers work from the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is built on every call; convertView is not reused.
        TextView cell = new TextView(context);
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (40 * context.getResources().getDisplayMetrics().density)));
        if (position < colors.length) {
            cell.setBackground(ImageCache.createGradient(colors[position]));
        } else {
            cell.setBackgroundColor(0xFF606060);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(0xFFFFFFFF);
            cell.setTextSize(12);
            cell.setText(R.string.OtherColor);
        }
        return cell;
    }
}
