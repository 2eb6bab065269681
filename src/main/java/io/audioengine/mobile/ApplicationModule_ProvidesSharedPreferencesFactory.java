/*
 * Dagger factory that supplies SharedPreferences from ApplicationModule. get() pulls an
 * Application from its provider on every call and hands it to the module, so nothing is cached
 * here. A null result stops with Dagger's null-check error instead of being injected.
 */
package io.audioengine.mobile;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for ApplicationModule.providesSharedPreferences(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class ApplicationModule_ProvidesSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final ApplicationModule module;

  /**
   * Read lazily, once per get(), not when the factory is built.
   */
  private final Provider<Application> applicationProvider;

  public ApplicationModule_ProvidesSharedPreferencesFactory(ApplicationModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public SharedPreferences get() {
    return providesSharedPreferences(module, applicationProvider.get());
  }

  public static ApplicationModule_ProvidesSharedPreferencesFactory create(ApplicationModule module, Provider<Application> applicationProvider) {
    return new ApplicationModule_ProvidesSharedPreferencesFactory(module, applicationProvider);
  }

  /**
   * Also callable directly with an Application already at hand, skipping the provider.
   */
  public static SharedPreferences providesSharedPreferences(ApplicationModule instance, Application application) {
    return Preconditions.checkNotNull(instance.providesSharedPreferences(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
