/*
 * Puts a Retrofit into the dependency graph. get() takes a fresh OkHttpClient and Moshi from their
 * providers and passes both to the module's provideRetrofit, which must not return null. The
 * static create and provideRetrofit methods let a component build this factory, or call the module
 * directly, without going through get().
 */
package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.squareup.moshi.Moshi;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Dagger factory for AudioEngineModule.provideRetrofit(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class AudioEngineModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final AudioEngineModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  public AudioEngineModule_ProvideRetrofitFactory(AudioEngineModule module, Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public Retrofit get() {
    // Both providers are asked again on every call, so whether the client and Moshi are shared
    // depends on how those bindings are scoped, not on this factory.
    return provideRetrofit(module, okHttpClientProvider.get(), moshiProvider.get());
  }

  public static AudioEngineModule_ProvideRetrofitFactory create(AudioEngineModule module, Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    return new AudioEngineModule_ProvideRetrofitFactory(module, okHttpClientProvider, moshiProvider);
  }

  public static Retrofit provideRetrofit(AudioEngineModule instance, OkHttpClient okHttpClient, Moshi moshi) {
    return Preconditions.checkNotNull(instance.provideRetrofit(okHttpClient, moshi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
