/*
 * Hands the media player its seven collaborators (engine config, persistence engine, shared
 * preferences, audio and power managers, event and state buses) in the constructor's own order.
 * The same construction is offered three ways: get() pulls from stored providers, create() only
 * stores them, and newInstance() takes ready values. No provider is asked before get() runs.
 */
package io.audioengine.mobile;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new FindawayMediaPlayer on every get(), taking each dependency from its provider
 * at that moment. Any single-instance scoping is left to the component.
 */
public final class FindawayMediaPlayer_Factory implements Factory<FindawayMediaPlayer> {
  /**
   * The seven provider fields are read only in get(), and each is asked again on every call. So a
   * provider that keeps one shared object gives every player the same instance, while one that
   * builds anew gives each player its own.
   */
  private final Provider<AudioEngineConfig> audioEngineConfigProvider;

  private final Provider<PersistenceEngine> persistenceEngineProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<PowerManager> powerManagerProvider;

  private final Provider<PlayerEventBus> playerEventBusProvider;

  private final Provider<PlayerStateBus> playerStateBusProvider;

  public FindawayMediaPlayer_Factory(Provider<AudioEngineConfig> audioEngineConfigProvider, Provider<PersistenceEngine> persistenceEngineProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<AudioManager> audioManagerProvider, Provider<PowerManager> powerManagerProvider, Provider<PlayerEventBus> playerEventBusProvider, Provider<PlayerStateBus> playerStateBusProvider) {
    this.audioEngineConfigProvider = audioEngineConfigProvider;
    this.persistenceEngineProvider = persistenceEngineProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.audioManagerProvider = audioManagerProvider;
    this.powerManagerProvider = powerManagerProvider;
    this.playerEventBusProvider = playerEventBusProvider;
    this.playerStateBusProvider = playerStateBusProvider;
  }

  @Override
  public FindawayMediaPlayer get() {
    // Java evaluates arguments left to right, so the providers are asked in this order, from
    // config to state bus. If one throws, the later ones are never asked and no player is built.
    return new FindawayMediaPlayer(audioEngineConfigProvider.get(), persistenceEngineProvider.get(), sharedPreferencesProvider.get(), audioManagerProvider.get(), powerManagerProvider.get(), playerEventBusProvider.get(), playerStateBusProvider.get());
  }

  /**
   * Only wraps the providers; nothing is fetched or built until get() is called on the result.
   */
  public static FindawayMediaPlayer_Factory create(Provider<AudioEngineConfig> audioEngineConfigProvider, Provider<PersistenceEngine> persistenceEngineProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<AudioManager> audioManagerProvider, Provider<PowerManager> powerManagerProvider, Provider<PlayerEventBus> playerEventBusProvider, Provider<PlayerStateBus> playerStateBusProvider) {
    return new FindawayMediaPlayer_Factory(audioEngineConfigProvider, persistenceEngineProvider, sharedPreferencesProvider, audioManagerProvider, powerManagerProvider, playerEventBusProvider, playerStateBusProvider);
  }

  /**
   * Builds from objects already in hand with no provider involved, so the player gets exactly the
   * seven values passed and each call yields a separate player.
   */
  public static FindawayMediaPlayer newInstance(AudioEngineConfig audioEngineConfig, PersistenceEngine persistenceEngine, SharedPreferences sharedPreferences, AudioManager audioManager, PowerManager powerManager, PlayerEventBus playerEventBus, PlayerStateBus playerStateBus) {
    return new FindawayMediaPlayer(audioEngineConfig, persistenceEngine, sharedPreferences, audioManager, powerManager, playerEventBus, playerStateBus);
  }
}
