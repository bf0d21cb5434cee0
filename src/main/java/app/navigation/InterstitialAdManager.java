package app.navigation;

import com.karmangames.spades.MainActivity;

public class InterstitialAdManager {
    private final MainActivity activity;

    public InterstitialAdManager(MainActivity activity) {
        this.activity = activity;
    }

    public void load() {
    }

    public void show() {
    }

    public void destroy() {
    }
}
