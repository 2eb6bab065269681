/*
 * Feeds the module's Moshi method a builder taken from the builder provider, and refuses a null
 * result.
 */
package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.squareup.moshi.Moshi;

/**
 * Dagger factory for ParsingModule.provideMoshi(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class ParsingModule_ProvideMoshiFactory implements Factory<Moshi> {
  private final ParsingModule module;

  private final Provider<Moshi.Builder> builderProvider;

  public ParsingModule_ProvideMoshiFactory(ParsingModule module, Provider<Moshi.Builder> builderProvider) {
    this.module = module;
    this.builderProvider = builderProvider;
  }

  @Override
  public Moshi get() {
    // The builder is fetched on each call, so when its provider makes a new builder every time,
    // each Moshi comes from its own builder.
    return provideMoshi(module, builderProvider.get());
  }

  public static ParsingModule_ProvideMoshiFactory create(ParsingModule module, Provider<Moshi.Builder> builderProvider) {
    return new ParsingModule_ProvideMoshiFactory(module, builderProvider);
  }

  public static Moshi provideMoshi(ParsingModule instance, Moshi.Builder builder) {
    // A null from the module makes checkNotNull throw NullPointerException with this message, so
    // callers never receive null.
    return Preconditions.checkNotNull(instance.provideMoshi(builder), "Cannot return null from a non-@Nullable @Provides method");
  }
}
