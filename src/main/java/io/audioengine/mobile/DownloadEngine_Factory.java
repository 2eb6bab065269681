/*
 * Builds DownloadEngine for the dependency graph by calling its constructor with a context, a
 * persistence engine, a download request manager, a request bus and a storage manager, in that
 * order. get() fetches each of these from its provider at call time. newInstance takes the values
 * directly, for components that resolve them themselves, and create only wraps the five providers.
 */
package io.audioengine.mobile;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new DownloadEngine on every get(), taking each dependency from its provider
 * at that moment. Any single-instance scoping is left to the component.
 */
public final class DownloadEngine_Factory implements Factory<DownloadEngine> {
  private final Provider<Context> contextProvider;

  private final Provider<PersistenceEngine> persistenceEngineProvider;

  private final Provider<DownloadRequestManager> downloadManagerProvider;

  private final Provider<DownloadRequestBus> requestBusProvider;

  private final Provider<StorageManager> storageManagerProvider;

  public DownloadEngine_Factory(Provider<Context> contextProvider, Provider<PersistenceEngine> persistenceEngineProvider, Provider<DownloadRequestManager> downloadManagerProvider, Provider<DownloadRequestBus> requestBusProvider, Provider<StorageManager> storageManagerProvider) {
    this.contextProvider = contextProvider;
    this.persistenceEngineProvider = persistenceEngineProvider;
    this.downloadManagerProvider = downloadManagerProvider;
    this.requestBusProvider = requestBusProvider;
    this.storageManagerProvider = storageManagerProvider;
  }

  @Override
  public DownloadEngine get() {
    // The argument order must match DownloadEngine's constructor. The providers are asked in this
    // order, so a provider that throws stops the later ones from being asked.
    return new DownloadEngine(contextProvider.get(), persistenceEngineProvider.get(), downloadManagerProvider.get(), requestBusProvider.get(), storageManagerProvider.get());
  }

  public static DownloadEngine_Factory create(Provider<Context> contextProvider, Provider<PersistenceEngine> persistenceEngineProvider, Provider<DownloadRequestManager> downloadManagerProvider, Provider<DownloadRequestBus> requestBusProvider, Provider<StorageManager> storageManagerProvider) {
    return new DownloadEngine_Factory(contextProvider, persistenceEngineProvider, downloadManagerProvider, requestBusProvider, storageManagerProvider);
  }

  /**
   * Skips the providers entirely, so the caller decides whether the dependencies are shared or
   * fresh.
   */
  public static DownloadEngine newInstance(Context context, PersistenceEngine persistenceEngine, DownloadRequestManager downloadManager, DownloadRequestBus requestBus, StorageManager storageManager) {
    return new DownloadEngine(context, persistenceEngine, downloadManager, requestBus, storageManager);
  }
}
