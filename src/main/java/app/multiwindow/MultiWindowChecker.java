package app.multiwindow;

import android.app.Activity;

public class MultiWindowChecker {
    public interface MultiWindowListener {
        void onMultiWindowChange(boolean inMultiWindow);
    }

    private final Activity activity;

    public MultiWindowChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean isInMultiWindow() {
        return false;
    }

    public void addListener(MultiWindowListener listener) {
    }
}
