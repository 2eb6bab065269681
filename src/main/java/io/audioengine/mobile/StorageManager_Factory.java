/*
 * Supplies the storage manager with a context, the download event bus and the persistence engine,
 * each pulled from its provider when get() runs. The static helpers give the same build from
 * providers or from ready values.
 */
package io.audioengine.mobile;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new StorageManager on every get(), taking each dependency from its provider
 * at that moment. Any single-instance scoping is left to the component.
 */
public final class StorageManager_Factory implements Factory<StorageManager> {
  private final Provider<Context> contextProvider;

  /**
   * Whether storage managers share one download event bus depends only on what this provider
   * returns.
   */
  private final Provider<DownloadEventBus> downloadEventBusProvider;

  private final Provider<PersistenceEngine> persistenceEngineProvider;

  public StorageManager_Factory(Provider<Context> contextProvider, Provider<DownloadEventBus> downloadEventBusProvider, Provider<PersistenceEngine> persistenceEngineProvider) {
    this.contextProvider = contextProvider;
    this.downloadEventBusProvider = downloadEventBusProvider;
    this.persistenceEngineProvider = persistenceEngineProvider;
  }

  @Override
  public StorageManager get() {
    // Arguments run left to right (context, then bus, then persistence engine), so a provider that
    // throws leaves the later ones unasked.
    return new StorageManager(contextProvider.get(), downloadEventBusProvider.get(), persistenceEngineProvider.get());
  }

  public static StorageManager_Factory create(Provider<Context> contextProvider, Provider<DownloadEventBus> downloadEventBusProvider, Provider<PersistenceEngine> persistenceEngineProvider) {
    return new StorageManager_Factory(contextProvider, downloadEventBusProvider, persistenceEngineProvider);
  }

  public static StorageManager newInstance(Context context, DownloadEventBus downloadEventBus, PersistenceEngine persistenceEngine) {
    // Takes no providers: the manager gets exactly the three objects passed.
    return new StorageManager(context, downloadEventBus, persistenceEngine);
  }
}
