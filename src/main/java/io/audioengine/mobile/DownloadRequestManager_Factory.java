/*
 * Dagger factory that builds a DownloadRequestManager from five providers: the persistence engine,
 * the service, the storage manager, the event bus and the queue.
 */
package io.audioengine.mobile;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DownloadRequestManager_Factory implements Factory<DownloadRequestManager> {
  private final Provider<PersistenceEngine> persistenceEngineProvider;

  private final Provider<AudioEngineService> audioEngineServiceProvider;

  private final Provider<StorageManager> storageManagerProvider;

  private final Provider<DownloadEventBus> downloadEventBusProvider;

  private final Provider<DownloadQueue> downloadQueueProvider;

  public DownloadRequestManager_Factory(
      Provider<PersistenceEngine> persistenceEngineProvider,
      Provider<AudioEngineService> audioEngineServiceProvider,
      Provider<StorageManager> storageManagerProvider,
      Provider<DownloadEventBus> downloadEventBusProvider,
      Provider<DownloadQueue> downloadQueueProvider) {
    this.persistenceEngineProvider = persistenceEngineProvider;
    this.audioEngineServiceProvider = audioEngineServiceProvider;
    this.storageManagerProvider = storageManagerProvider;
    this.downloadEventBusProvider = downloadEventBusProvider;
    this.downloadQueueProvider = downloadQueueProvider;
  }

  /**
   * Calls every provider afresh and constructs a new manager on each call. Whether the
   * dependencies themselves are shared is up to the providers.
   */
  @Override
  public DownloadRequestManager get() {
    return new DownloadRequestManager(persistenceEngineProvider.get(), audioEngineServiceProvider.get(), storageManagerProvider.get(), downloadEventBusProvider.get(), downloadQueueProvider.get());
  }

  /**
   * Only stores the providers; none of them is called until get().
   */
  public static DownloadRequestManager_Factory create(Provider<PersistenceEngine> persistenceEngineProvider, Provider<AudioEngineService> audioEngineServiceProvider, Provider<StorageManager> storageManagerProvider, Provider<DownloadEventBus> downloadEventBusProvider, Provider<DownloadQueue> downloadQueueProvider) {
    return new DownloadRequestManager_Factory(persistenceEngineProvider, audioEngineServiceProvider, storageManagerProvider, downloadEventBusProvider, downloadQueueProvider);
  }

  /**
   * Takes ready instances for direct construction without providers.
   */
  public static DownloadRequestManager newInstance(
      PersistenceEngine persistenceEngine, AudioEngineService audioEngineService, StorageManager storageManager, DownloadEventBus downloadEventBus, DownloadQueue downloadQueue) {
    return new DownloadRequestManager(persistenceEngine, audioEngineService, storageManager, downloadEventBus, downloadQueue);
  }
}
