package io.audioengine.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.squareup.sqlbrite.SqlBrite;

/**
 * Dagger factory for DatabaseModule.provideSqlBrite(): each get() calls the module method again, with its arguments
 * taken from their providers at that moment.
 */
public final class DatabaseModule_ProvideSqlBriteFactory implements Factory<SqlBrite> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideSqlBriteFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public SqlBrite get() {
    return provideSqlBrite(module);
  }

  public static DatabaseModule_ProvideSqlBriteFactory create(DatabaseModule module) {
    return new DatabaseModule_ProvideSqlBriteFactory(module);
  }

  public static SqlBrite provideSqlBrite(DatabaseModule instance) {
    return Preconditions.checkNotNull(instance.provideSqlBrite(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
