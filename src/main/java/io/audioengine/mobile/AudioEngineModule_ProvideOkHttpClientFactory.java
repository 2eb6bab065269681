package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Dagger factory for AudioEngineModule.provideOkHttpClient(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class AudioEngineModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final AudioEngineModule module;

  public AudioEngineModule_ProvideOkHttpClientFactory(AudioEngineModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module);
  }

  public static AudioEngineModule_ProvideOkHttpClientFactory create(AudioEngineModule module) {
    return new AudioEngineModule_ProvideOkHttpClientFactory(module);
  }

  public static OkHttpClient provideOkHttpClient(AudioEngineModule instance) {
    return Preconditions.checkNotNull(instance.provideOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
