/*
 * Lets the graph ask for an AudioManager by passing the module's audio-manager method whatever
 * context the context provider gives at that moment.
 */
package io.audioengine.mobile;

import android.content.Context;
import android.media.AudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for PlaybackModule.provideAudioManager(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class PlaybackModule_ProvideAudioManagerFactory implements Factory<AudioManager> {
  private final PlaybackModule module;

  private final Provider<Context> contextProvider;

  public PlaybackModule_ProvideAudioManagerFactory(PlaybackModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioManager get() {
    // The context is fetched anew on every call, so the lookup always runs on the context the
    // provider currently returns.
    return provideAudioManager(module, contextProvider.get());
  }

  public static PlaybackModule_ProvideAudioManagerFactory create(PlaybackModule module, Provider<Context> contextProvider) {
    // Only stores the module and provider; no context is fetched and no service is looked up yet.
    return new PlaybackModule_ProvideAudioManagerFactory(module, contextProvider);
  }

  public static AudioManager provideAudioManager(PlaybackModule instance, Context context) {
    // Takes a context directly and skips the provider. A null result throws NullPointerException
    // with this message instead of being returned.
    return Preconditions.checkNotNull(instance.provideAudioManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
