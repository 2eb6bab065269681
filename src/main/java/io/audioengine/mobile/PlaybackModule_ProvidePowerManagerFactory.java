/*
 * Lets the graph ask for a PowerManager by running the module's power-manager method on the
 * context the context provider yields per call.
 */
package io.audioengine.mobile;

import android.content.Context;
import android.os.PowerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for PlaybackModule.providePowerManager(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class PlaybackModule_ProvidePowerManagerFactory implements Factory<PowerManager> {
  private final PlaybackModule module;

  private final Provider<Context> contextProvider;

  public PlaybackModule_ProvidePowerManagerFactory(PlaybackModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PowerManager get() {
    // The context is asked for on each get(), and the module then does a fresh service lookup on
    // it.
    return providePowerManager(module, contextProvider.get());
  }

  public static PlaybackModule_ProvidePowerManagerFactory create(PlaybackModule module, Provider<Context> contextProvider) {
    // Stores the module and provider only; the lookup waits until get().
    return new PlaybackModule_ProvidePowerManagerFactory(module, contextProvider);
  }

  public static PowerManager providePowerManager(PlaybackModule instance, Context context) {
    // Uses the context passed in, without a provider. A null from the module throws
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.providePowerManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
