/*
 * Puts the DatabaseHelper into the dependency graph by passing the provider's Context to the
 * module's provideDatabaseHelper and rejecting a null result. The create and provideDatabaseHelper
 * statics let a component build this factory or call the module directly.
 */
package io.audioengine.mobile;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for DatabaseModule.provideDatabaseHelper(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class DatabaseModule_ProvideDatabaseHelperFactory implements Factory<DatabaseHelper> {
  private final DatabaseModule module;

  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideDatabaseHelperFactory(DatabaseModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DatabaseHelper get() {
    // The Context is read on every get(); any reuse of a single helper comes from the module or
    // the component, not from this factory.
    return provideDatabaseHelper(module, contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseHelperFactory create(DatabaseModule module, Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseHelperFactory(module, contextProvider);
  }

  public static DatabaseHelper provideDatabaseHelper(DatabaseModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideDatabaseHelper(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
