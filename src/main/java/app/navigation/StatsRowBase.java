package app.navigation;

import com.karmangames.spades.MainActivity;

/**
 * Base of a statistics set: builds the rows of text the statistics screen shows.
 */
public class StatsRowBase {
    public MainActivity activity;

    public StatsRowBase(MainActivity activity) {
        this.activity = activity;
    }

    public String label(int stringResId) {
        return activity.getString(stringResId);
    }

    /**
     * rows with row added at the end; rows may be null (no rows yet) and row null (an empty
     * separator row).
     */
    public static String[][] concatRows(String[][] rows, String[] row) {
        if (rows == null)
            rows = new String[0][];
        String[][] result = new String[rows.length + 1][];
        System.arraycopy(rows, 0, result, 0, rows.length);
        result[rows.length] = row != null ? row : new String[0];
        return result;
    }

    public static String[] appendCell(String[] row, String cell) {
        String[] result = new String[row.length + 1];
        System.arraycopy(row, 0, result, 0, row.length);
        result[row.length] = cell;
        return result;
    }
}
