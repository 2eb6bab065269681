package io.audioengine.mobile;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.squareup.sqlbrite.BriteDatabase;

/**
 * Dagger factory that builds a new PersistenceEngine on every get(), taking each dependency from its provider
 * at that moment. Any single-instance scoping is left to the component.
 */
public final class PersistenceEngine_Factory implements Factory<PersistenceEngine> {
  private final Provider<BriteDatabase> dbProvider;

  public PersistenceEngine_Factory(Provider<BriteDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PersistenceEngine get() {
    return new PersistenceEngine(dbProvider.get());
  }

  public static PersistenceEngine_Factory create(Provider<BriteDatabase> dbProvider) {
    return new PersistenceEngine_Factory(dbProvider);
  }

  public static PersistenceEngine newInstance(BriteDatabase db) {
    return new PersistenceEngine(db);
  }
}
