package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.squareup.moshi.Moshi;

/**
 * Dagger factory for ParsingModule.provideMoshiBuilder(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class ParsingModule_ProvideMoshiBuilderFactory implements Factory<Moshi.Builder> {
  private final ParsingModule module;

  public ParsingModule_ProvideMoshiBuilderFactory(ParsingModule module) {
    this.module = module;
  }

  @Override
  public Moshi.Builder get() {
    return provideMoshiBuilder(module);
  }

  public static ParsingModule_ProvideMoshiBuilderFactory create(ParsingModule module) {
    return new ParsingModule_ProvideMoshiBuilderFactory(module);
  }

  public static Moshi.Builder provideMoshiBuilder(ParsingModule instance) {
    return Preconditions.checkNotNull(instance.provideMoshiBuilder(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
