/*
 * Builds the app's AppComponent from nine dependencies in the Dagger factory style. The
 * constructor, or the static create, stores one Provider per dependency. get() then asks every
 * provider for a value and passes them in a fixed order to newInstance, which is where the
 * AppComponent constructor is called. Nothing is cached here, so whether repeated get() calls
 * share dependency instances depends on how each Provider is scoped.
 */
package app.di;

import android.content.Context;

import audio.AudioManager;
import events.EventSink;
import dagger.internal.Factory;
import javax.inject.Provider;
import sound.SoundEffects;
import store.AppConfig;
import store.GameStateStore;

import java.util.concurrent.Executor;

public final class ComponentFactory implements Factory<AppComponent> {
    private final Provider<Context> appContextProvider;
    private final Provider<AudioManager> audioManagerProvider;
    private final Provider<GameStateStore> gameStateStoreProvider;
    private final Provider<UserStore> userStoreProvider;
    private final Provider<Executor> executorProvider;
    private final Provider<SoundEffects> soundEffectsProvider;
    /**
     * Analytics and billing both have the type Provider<EventSink>, so the compiler cannot catch
     * the two being swapped. Their position in every argument list is all that tells them apart.
     */
    private final Provider<EventSink> analyticsProvider;
    private final Provider<EventSink> billingProvider;
    private final Provider<AppConfig> configProvider;

    public ComponentFactory(Provider<Context> appContextProvider, Provider<AudioManager> audioManagerProvider,
            Provider<GameStateStore> gameStateStoreProvider, Provider<UserStore> userStoreProvider,
            Provider<Executor> executorProvider, Provider<SoundEffects> soundEffectsProvider,
            Provider<EventSink> analyticsProvider, Provider<EventSink> billingProvider,
            Provider<AppConfig> configProvider) {
        this.appContextProvider = appContextProvider;
        this.audioManagerProvider = audioManagerProvider;
        this.gameStateStoreProvider = gameStateStoreProvider;
        this.userStoreProvider = userStoreProvider;
        this.executorProvider = executorProvider;
        this.soundEffectsProvider = soundEffectsProvider;
        this.analyticsProvider = analyticsProvider;
        this.billingProvider = billingProvider;
        this.configProvider = configProvider;
    }

    /**
     * Each call reads all nine providers again and builds a new AppComponent. The argument order
     * must match newInstance exactly.
     */
    @Override
    public AppComponent get() {
        return newInstance(appContextProvider.get(), audioManagerProvider.get(), gameStateStoreProvider.get(),
                userStoreProvider.get(), executorProvider.get(), soundEffectsProvider.get(), analyticsProvider.get(),
                billingProvider.get(), configProvider.get());
    }

    /**
     * Only wraps the providers; no provider is read until get() is called.
     */
    public static ComponentFactory create(Provider<Context> appContextProvider,
            Provider<AudioManager> audioManagerProvider, Provider<GameStateStore> gameStateStoreProvider,
            Provider<UserStore> userStoreProvider, Provider<Executor> executorProvider,
            Provider<SoundEffects> soundEffectsProvider, Provider<EventSink> analyticsProvider,
            Provider<EventSink> billingProvider, Provider<AppConfig> configProvider) {
        return new ComponentFactory(appContextProvider, audioManagerProvider, gameStateStoreProvider,
                userStoreProvider, executorProvider, soundEffectsProvider, analyticsProvider, billingProvider,
                configProvider);
    }

    /**
     * Takes ready values instead of providers and passes them, in the same order, straight to the
     * AppComponent constructor.
     */
    public static AppComponent newInstance(Context appContext, AudioManager audioController,
            GameStateStore gameState, UserStore profileRepo, Executor gameExecutor,
            SoundEffects soundEffects, EventSink analytics, EventSink billing,
            AppConfig appConfig) {
        return new AppComponent(appContext, audioController, gameState, profileRepo,
                gameExecutor, soundEffects, analytics, billing, appConfig);
    }
}
