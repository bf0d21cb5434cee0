package app.multiwindow;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/**
 * Vendor multi-window before API 24: the activity is in a window when its view is smaller than the
 * display.
 */
public class MultiWindowChecker {
    public interface MultiWindowListener {
        void onMultiWindowChange(boolean inMultiWindow);
    }

    private final Activity activity;

    public MultiWindowChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean isInMultiWindow() {
        View root = activity.getWindow().getDecorView();
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        return root.getWidth() > 0 && (root.getWidth() < display.x || root.getHeight() < display.y);
    }

    /**
     * The listener hears of each change, found when the activity's view is laid out again.
     */
    public void addListener(MultiWindowListener listener) {
        boolean[] last = {isInMultiWindow()};
        activity.getWindow().getDecorView().addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (isInMultiWindow() != last[0]) {
                last[0] = !last[0];
                listener.onMultiWindowChange(last[0]);
            }
        });
    }
}
