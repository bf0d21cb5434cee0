/*
 * Bundles the app-wide services into one holder whose fields are all public and final, each
 * assigned once by the constructor, so callers read services straight off the instance and none
 * can be replaced afterwards.
 */
package app.di;

import android.content.Context;

import audio.AudioManager;
import events.EventSink;
import sound.SoundEffects;
import store.AppConfig;
import store.GameStateStore;

import java.util.concurrent.Executor;

/**
 * The app-wide services, built once at start by ComponentFactory.
 */
public class AppComponent {
    public final Context appContext;
    public final AudioManager audioController;
    public final GameStateStore gameState;
    public final UserStore profileRepo;
    public final Executor gameExecutor;
    public final SoundEffects soundEffects;
    public final EventSink analytics;
    public final EventSink billing;
    public final AppConfig appConfig;

    /**
     * analytics and billing share the type EventSink, so the compiler cannot catch them passed in
     * swapped order; analytics comes first, then billing.
     */
    public AppComponent(Context appContext, AudioManager audioController, GameStateStore gameState, UserStore profileRepo,
            Executor gameExecutor, SoundEffects soundEffects, EventSink analytics, EventSink billing, AppConfig appConfig) {
        this.appContext = appContext;
        this.audioController = audioController;
        this.gameState = gameState;
        this.profileRepo = profileRepo;
        this.gameExecutor = gameExecutor;
        this.soundEffects = soundEffects;
        this.analytics = analytics;
        this.billing = billing;
        this.appConfig = appConfig;
    }
}
