/*
 * Dagger factory that yields the Retrofit-backed AudioEngineService. Each get() asks the Retrofit
 * provider again and has the module create a new service proxy from it. A null result is rejected
 * with Dagger's error.
 */
package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Dagger factory for AudioEngineModule.provideAudioEngineService(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class AudioEngineModule_ProvideAudioEngineServiceFactory implements Factory<AudioEngineService> {
  private final AudioEngineModule module;

  /**
   * Resolved on every get(), so the provider's own scoping decides whether the same Retrofit is
   * reused.
   */
  private final Provider<Retrofit> retrofitProvider;

  public AudioEngineModule_ProvideAudioEngineServiceFactory(AudioEngineModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AudioEngineService get() {
    return provideAudioEngineService(module, retrofitProvider.get());
  }

  public static AudioEngineModule_ProvideAudioEngineServiceFactory create(AudioEngineModule module, Provider<Retrofit> retrofitProvider) {
    return new AudioEngineModule_ProvideAudioEngineServiceFactory(module, retrofitProvider);
  }

  public static AudioEngineService provideAudioEngineService(AudioEngineModule instance, Retrofit retrofit) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideAudioEngineService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
