package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for AudioEngineModule.provideEngineConfig(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class AudioEngineModule_ProvideEngineConfigFactory implements Factory<AudioEngineConfig> {
  private final AudioEngineModule module;

  public AudioEngineModule_ProvideEngineConfigFactory(AudioEngineModule module) {
    this.module = module;
  }

  @Override
  public AudioEngineConfig get() {
    return provideEngineConfig(module);
  }

  public static AudioEngineModule_ProvideEngineConfigFactory create(AudioEngineModule module) {
    return new AudioEngineModule_ProvideEngineConfigFactory(module);
  }

  public static AudioEngineConfig provideEngineConfig(AudioEngineModule instance) {
    return Preconditions.checkNotNull(instance.provideEngineConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
