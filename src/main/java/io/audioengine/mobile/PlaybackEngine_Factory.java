/*
 * Builds PlaybackEngine instances for dependency injection. get() pulls one value from each
 * provider and passes them to the constructor, so every call creates a new engine that subscribes
 * its manager to the bus again. create wraps the providers into a factory. newInstance builds an
 * engine from plain values and casts its Object argument to PlaybackRequestManager, which throws
 * ClassCastException for any other type.
 */
package io.audioengine.mobile;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaybackEngine_Factory implements Factory<PlaybackEngine> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<PlaybackRequestManager> requestManagerProvider;

  private final Provider<RequestBus> requestBusProvider;

  public PlaybackEngine_Factory(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<PlaybackRequestManager> requestManagerProvider,
      Provider<RequestBus> requestBusProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.requestManagerProvider = requestManagerProvider;
    this.requestBusProvider = requestBusProvider;
  }

  @Override
  public PlaybackEngine get() {
    return new PlaybackEngine(
        sharedPreferencesProvider.get(), requestManagerProvider.get(), requestBusProvider.get());
  }

  public static PlaybackEngine_Factory create(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<PlaybackRequestManager> requestManagerProvider,
      Provider<RequestBus> requestBusProvider) {
    return new PlaybackEngine_Factory(
        sharedPreferencesProvider, requestManagerProvider, requestBusProvider);
  }

  /** Proxies {@link PlaybackEngine#PlaybackEngine(SharedPreferences,PlaybackRequestManager,RequestBus)} */
  public static PlaybackEngine newInstance(
      SharedPreferences sharedPreferences,
      Object requestManager,
      RequestBus requestBus) {
    return new PlaybackEngine(sharedPreferences, (PlaybackRequestManager) requestManager, requestBus);
  }
}
