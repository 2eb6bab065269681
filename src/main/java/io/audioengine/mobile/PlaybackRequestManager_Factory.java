/*
 * Supplies the playback request manager with the engine service, the persistence and download
 * engines, and the media player, each pulled from its provider when get() runs. Because the player
 * arrives through a provider, what that provider returns decides whether managers share one player
 * or each get their own.
 */
package io.audioengine.mobile;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new PlaybackRequestManager on every get(), taking each dependency from its provider
 * at that moment. Any single-instance scoping is left to the component.
 */
public final class PlaybackRequestManager_Factory implements Factory<PlaybackRequestManager> {
  /**
   * The four provider fields are kept unasked between calls; this factory holds no built objects
   * of its own.
   */
  private final Provider<AudioEngineService> audioEngineServiceProvider;

  private final Provider<PersistenceEngine> persistenceEngineProvider;

  private final Provider<DownloadEngine> downloadEngineProvider;

  private final Provider<FindawayMediaPlayer> findawayMediaPlayerProvider;

  public PlaybackRequestManager_Factory(Provider<AudioEngineService> audioEngineServiceProvider, Provider<PersistenceEngine> persistenceEngineProvider, Provider<DownloadEngine> downloadEngineProvider, Provider<FindawayMediaPlayer> findawayMediaPlayerProvider) {
    this.audioEngineServiceProvider = audioEngineServiceProvider;
    this.persistenceEngineProvider = persistenceEngineProvider;
    this.downloadEngineProvider = downloadEngineProvider;
    this.findawayMediaPlayerProvider = findawayMediaPlayerProvider;
  }

  @Override
  public PlaybackRequestManager get() {
    // The providers are asked left to right, service first and player last. An exception from any
    // of them ends the build, and the providers after it are not asked.
    return new PlaybackRequestManager(audioEngineServiceProvider.get(), persistenceEngineProvider.get(), downloadEngineProvider.get(), findawayMediaPlayerProvider.get());
  }

  public static PlaybackRequestManager_Factory create(Provider<AudioEngineService> audioEngineServiceProvider, Provider<PersistenceEngine> persistenceEngineProvider, Provider<DownloadEngine> downloadEngineProvider, Provider<FindawayMediaPlayer> findawayMediaPlayerProvider) {
    // Only wires the four providers into a factory; nothing is fetched or constructed yet.
    return new PlaybackRequestManager_Factory(audioEngineServiceProvider, persistenceEngineProvider, downloadEngineProvider, findawayMediaPlayerProvider);
  }

  public static PlaybackRequestManager newInstance(AudioEngineService audioEngineService, PersistenceEngine persistenceEngine, DownloadEngine downloadEngine, FindawayMediaPlayer findawayMediaPlayer) {
    // Builds straight from the four objects supplied, bypassing every provider.
    return new PlaybackRequestManager(audioEngineService, persistenceEngine, downloadEngine, findawayMediaPlayer);
  }
}
