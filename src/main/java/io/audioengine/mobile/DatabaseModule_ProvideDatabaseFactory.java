/*
 * Puts the BriteDatabase into the dependency graph. get() takes a SqlBrite and a DatabaseHelper
 * from their providers and hands both to the module's provideDatabase, refusing a null result with
 * Dagger's NullPointerException message. The statics let a component build this factory or call
 * the module directly.
 */
package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

/**
 * Dagger factory for DatabaseModule.provideDatabase(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class DatabaseModule_ProvideDatabaseFactory implements Factory<BriteDatabase> {
  private final DatabaseModule module;

  private final Provider<SqlBrite> sqlBriteProvider;

  private final Provider<DatabaseHelper> helperProvider;

  public DatabaseModule_ProvideDatabaseFactory(DatabaseModule module, Provider<SqlBrite> sqlBriteProvider, Provider<DatabaseHelper> helperProvider) {
    this.module = module;
    this.sqlBriteProvider = sqlBriteProvider;
    this.helperProvider = helperProvider;
  }

  @Override
  public BriteDatabase get() {
    // Each call asks both providers again and calls the module again, so whether one database is
    // shared depends on the component's scoping.
    return provideDatabase(module, sqlBriteProvider.get(), helperProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(DatabaseModule module, Provider<SqlBrite> sqlBriteProvider, Provider<DatabaseHelper> helperProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(module, sqlBriteProvider, helperProvider);
  }

  public static BriteDatabase provideDatabase(DatabaseModule instance, SqlBrite sqlBrite, DatabaseHelper helper) {
    return Preconditions.checkNotNull(instance.provideDatabase(sqlBrite, helper), "Cannot return null from a non-@Nullable @Provides method");
  }
}
