/*
 * Fills the four engine fields of an AudioEngine that has already been built. injectMembers takes
 * one instance from each provider and writes it through the matching static setter. Components
 * that resolve a dependency themselves can call a single setter on its own. Each setter writes the
 * field directly, so those fields cannot be private, and any earlier value is overwritten.
 */
package io.audioengine.mobile;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector for the four @Inject fields of AudioEngine.
 */
public final class AudioEngine_MembersInjector implements MembersInjector<AudioEngine> {
  private final Provider<DownloadEngine> downloadEngineProvider;

  private final Provider<PlaybackEngine> playbackEngineProvider;

  private final Provider<StorageManager> storageManagerProvider;

  private final Provider<PersistenceEngine> persistenceEngineProvider;

  public AudioEngine_MembersInjector(Provider<DownloadEngine> downloadEngineProvider,
      Provider<PlaybackEngine> playbackEngineProvider, Provider<StorageManager> storageManagerProvider,
      Provider<PersistenceEngine> persistenceEngineProvider) {
    this.downloadEngineProvider = downloadEngineProvider;
    this.playbackEngineProvider = playbackEngineProvider;
    this.storageManagerProvider = storageManagerProvider;
    this.persistenceEngineProvider = persistenceEngineProvider;
  }

  public static MembersInjector<AudioEngine> create(Provider<DownloadEngine> downloadEngineProvider,
      Provider<PlaybackEngine> playbackEngineProvider, Provider<StorageManager> storageManagerProvider,
      Provider<PersistenceEngine> persistenceEngineProvider) {
    return new AudioEngine_MembersInjector(downloadEngineProvider, playbackEngineProvider, storageManagerProvider, persistenceEngineProvider);
  }

  @Override
  public void injectMembers(AudioEngine instance) {
    // The fields are set in the order download, playback, storage, persistence. Each provider is
    // asked once per call, so injecting the same AudioEngine twice may put in new objects unless
    // the providers are scoped.
    injectDownloadEngine(instance, downloadEngineProvider.get());
    injectPlaybackEngine(instance, playbackEngineProvider.get());
    injectStorageManager(instance, storageManagerProvider.get());
    injectPersistenceEngine(instance, persistenceEngineProvider.get());
  }

  /**
   * A plain field write with no null check: a null argument is stored as it is.
   */
  public static void injectDownloadEngine(AudioEngine instance, DownloadEngine downloadEngine) {
    instance.downloadEngine = downloadEngine;
  }

  public static void injectPlaybackEngine(AudioEngine instance, PlaybackEngine playbackEngine) {
    instance.playbackEngine = playbackEngine;
  }

  public static void injectStorageManager(AudioEngine instance, StorageManager storageManager) {
    instance.storageManager = storageManager;
  }

  public static void injectPersistenceEngine(AudioEngine instance, PersistenceEngine persistenceEngine) {
    instance.persistenceEngine = persistenceEngine;
  }
}
