/*
 * Builds the app's shared parts in onCreate and then posts the first screen; the screens read
 * these public fields through the activity. Every dispatch overload posts its action to the
 * navigator, which carries it out later rather than at once. The lifecycle callbacks keep
 * inBackground, the game view's runner and the ads in step, and each pause saves the game. Back
 * goes first to the topmost visible fragment that handles it, and otherwise to the game view.
 */
package com.karmangames.spades;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.karmangames.spades.utils.BackPressListener;

import java.util.List;
import java.util.concurrent.Executors;

import app.di.AppComponent;
import app.di.ComponentFactory;
import app.di.UserStore;
import app.game.CardRenderer;
import app.game.GameSettings;
import app.game.SaveManager;
import app.game.SpadesGame;
import app.navigation.Action;
import app.navigation.AssetLoader;
import app.navigation.BaseScreen;
import app.navigation.GameView;
import app.navigation.MainNavigator;
import app.session.GameSession;
import audio.AudioManager;
import billing.Billing;
import consent.AdPrivacyForm;
import events.EventSink;
import sound.SoundEffects;
import store.AppConfig;
import store.GameStateStore;

/**
 * The start: builds the parts the screens reach through the activity and shows the main menu.
 */
public class MainActivity extends FragmentActivity {
    public boolean closing;
    public AppComponent component;
    public SoundEffects sound;
    public Billing billing;
    public AdPrivacyForm adManager;
    public AssetLoader assetLoader;
    public MainNavigator navigator;
    public CardRenderer renderer;
    public GameView gameView;
    public GameSettings playerStats;
    public GameSettings ruleStats;
    public GameSettings allStats;
    public GameSession session;
    public SpadesGame game;
    public SaveManager saveManager;
    /**
     * True between onPause and the next onResume, and read through isInBackground.
     */
    private boolean inBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must exist before the component is built, because the billing supplier below returns
        // this field rather than creating a new instance.
        billing = new Billing(this);
        // Each argument is a supplier, so the factory decides when to build each part; get()
        // returns the finished component, and the sound effects are then taken from it.
        component = ComponentFactory.create(() -> getApplicationContext(), () -> new AudioManager(),
                () -> new GameStateStore(), () -> new UserStore(), () -> Executors.newSingleThreadExecutor(),
                () -> new SoundEffects(this), () -> new EventSink() { }, () -> billing,
                () -> new AppConfig(this)).get();
        sound = component.soundEffects;
        adManager = new AdPrivacyForm(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screens learn the full display size in pixels before any of them is built.
        BaseScreen.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        gameView = findViewById(R.id.game_view);
        navigator = new MainNavigator(this);
        // The navigator is registered to hear every layout pass of the game view.
        gameView.getViewTreeObserver().addOnGlobalLayoutListener(navigator);
        assetLoader = new AssetLoader(getAssets());
        renderer = new CardRenderer(this);
        GameSettings.initAll(this);
        session = new GameSession(this);
        game = new SpadesGame(this);
        // Built after the settings, session and game, and before the window flags read
        // SaveManager.showStatusBar.
        new SaveManager(this);
        // The theme hides the status bar; the saved setting may show it.
        getWindow().setFlags(SaveManager.showStatusBar ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On a recreated activity the state bundle is non-null, so no second MENU action is
        // posted.
        if (savedInstanceState == null)
            dispatch(Action.MENU);
    }

    public AppConfig getConfig() {
        return component.appConfig;
    }

    /**
     * Posts with a null parameter; the overloads below pass a number or a text instead.
     */
    public void dispatch(Action action) {
        navigator.postAction(action, null);
    }

    public void dispatch(Action action, int param) {
        navigator.postAction(action, param);
    }

    public void dispatchText(Action action, String text) {
        navigator.postAction(action, text);
    }

    public boolean isInBackground() {
        return inBackground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the runner restarts, so the frames it draws already see the activity as
        // in the foreground.
        inBackground = false;
        gameView.startRunner();
        navigator.resumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        gameView.stopRunner();
        navigator.pauseAd();
        // Saving on each pause keeps the stored game current if the process is later ended while
        // in the background.
        saveManager.save();
    }

    @Override
    protected void onDestroy() {
        // Set before the navigator releases its resources.
        closing = true;
        navigator.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from here reach the navigator, for example the image
        // picker that the avatar chooser starts with request code 1020.
        navigator.handleActivityResult(requestCode, resultCode, data);
    }

    /** Request 1 is the talk button's microphone request: a refusal shows how to allow it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check guards an interrupted request, which arrives with an empty result
        // array.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            dispatch(Action.SHOW_NEED_PERMISSION);
    }

    /**
     * The topmost fragment that listens for Back gets it first; otherwise the current screen
     * sees backPressed on its next frame.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The fragment list is walked from last to first, so the most recently added fragment is
        // asked first; a hidden one is skipped even if it handles Back.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BackPressListener && fragment.isVisible()
                    && ((BackPressListener) fragment).onBackPressed())
                return;
        }
        // Reached only when no fragment consumed the press.
        gameView.pressBack();
    }
}
