/*
 * Wires the object graph behind AudioEngine. A Builder collects five modules, creating defaults
 * for three of them, and initialize links provider factories so that each dependency is built from
 * its module when it is first requested. Providers wrapped in DoubleCheck hand out one instance
 * for the component's lifetime; the others call their module or factory again on each get. inject
 * then pulls four engines from these providers and stores them in AudioEngine's fields.
 */
package io.audioengine.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;

import com.squareup.moshi.Moshi;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

final class DaggerMobileEngineComponent implements MobileEngineComponent {
  private Provider<AudioEngineService> provideAudioEngineServiceProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<Moshi.Builder> provideMoshiBuilderProvider;

  private Provider<Moshi> provideMoshiProvider;

  private Provider<Context> provideContextProvider;

  private Provider<SqlBrite> provideSqlBriteProvider;

  private Provider<DatabaseHelper> provideDatabaseHelperProvider;

  private Provider<BriteDatabase> provideDatabaseProvider;

  private Provider<PersistenceEngine> persistenceEngineProvider;

  private Provider<DownloadEventBus> downloadEventBusProvider;

  private Provider<StorageManager> storageManagerProvider;

  private Provider<DownloadRequestManager> downloadRequestManagerProvider;

  private Provider<DownloadEngine> downloadEngineProvider;

  private Provider<Application> providesApplicationProvider;

  private Provider<SharedPreferences> providesSharedPreferencesProvider;

  private Provider<AudioEngineConfig> provideEngineConfigProvider;

  private Provider<AudioManager> provideAudioManagerProvider;

  private Provider<PowerManager> providePowerManagerProvider;

  private Provider<PlayerEventBus> playerEventBusProvider;

  private Provider<PlayerStateBus> playerStateBusProvider;

  private Provider<FindawayMediaPlayer> findawayMediaPlayerProvider;

  private Provider<PlaybackRequestManager> playbackRequestManagerProvider;

  private Provider<PlaybackEngine> playbackEngineProvider;

  /**
   * Private, so it can only be reached through Builder.build, which has already checked or
   * defaulted every module.
   */
  private DaggerMobileEngineComponent(AudioEngineModule audioEngineModuleParam,
      ParsingModule parsingModuleParam, ApplicationModule applicationModuleParam,
      DatabaseModule databaseModuleParam, PlaybackModule playbackModuleParam) {

    initialize(
            audioEngineModuleParam,
            parsingModuleParam,
            applicationModuleParam,
            databaseModuleParam,
            playbackModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(
          final AudioEngineModule audioEngineModuleParam,
          final ParsingModule parsingModuleParam,
          final ApplicationModule applicationModuleParam,
          final DatabaseModule databaseModuleParam,
          final PlaybackModule playbackModuleParam) {

    // Each provider is assigned before it is passed to the ones that depend on it, so the order of
    // these lines matters.
    this.provideContextProvider = ApplicationModule_ProvideContextFactory.create(applicationModuleParam);
    this.provideSqlBriteProvider = DatabaseModule_ProvideSqlBriteFactory.create(databaseModuleParam);
    this.provideDatabaseHelperProvider = DatabaseModule_ProvideDatabaseHelperFactory.create(databaseModuleParam, provideContextProvider);
    // Not cached itself, but its only consumer is the cached persistence engine provider.
    this.provideDatabaseProvider = DatabaseModule_ProvideDatabaseFactory.create(databaseModuleParam, provideSqlBriteProvider, provideDatabaseHelperProvider);
    // A single PersistenceEngine is shared by the storage manager, the download request manager,
    // the download engine, the media player, the playback request manager and AudioEngine.
    this.persistenceEngineProvider = DoubleCheck.provider(PersistenceEngine_Factory.create(provideDatabaseProvider));
    this.provideOkHttpClientProvider = AudioEngineModule_ProvideOkHttpClientFactory.create(audioEngineModuleParam);
    this.provideMoshiBuilderProvider = ParsingModule_ProvideMoshiBuilderFactory.create(parsingModuleParam);
    this.provideMoshiProvider = ParsingModule_ProvideMoshiFactory.create(parsingModuleParam, provideMoshiBuilderProvider);
    this.provideRetrofitProvider = AudioEngineModule_ProvideRetrofitFactory.create(audioEngineModuleParam, provideOkHttpClientProvider, provideMoshiProvider);
    // Unscoped, so the module is asked again on each get; the cached download and playback request
    // managers are the consumers that call it.
    this.provideAudioEngineServiceProvider = AudioEngineModule_ProvideAudioEngineServiceFactory.create(audioEngineModuleParam, provideRetrofitProvider);
    // One event bus is shared by the storage manager and the download request manager.
    this.downloadEventBusProvider = DoubleCheck.provider(DownloadEventBus_Factory.create());
    this.storageManagerProvider = DoubleCheck.provider(StorageManager_Factory.create(provideContextProvider, downloadEventBusProvider, persistenceEngineProvider));
    // DownloadQueue_Factory is unscoped, so the queue comes from whatever the cached manager
    // requests.
    this.downloadRequestManagerProvider = DoubleCheck.provider(DownloadRequestManager_Factory.create(persistenceEngineProvider, provideAudioEngineServiceProvider, storageManagerProvider, downloadEventBusProvider, DownloadQueue_Factory.create()));
    this.downloadEngineProvider = DoubleCheck.provider(DownloadEngine_Factory.create(provideContextProvider, persistenceEngineProvider, downloadRequestManagerProvider, DownloadRequestBus_Factory.create(), storageManagerProvider));
    this.providesApplicationProvider = ApplicationModule_ProvidesApplicationFactory.create(applicationModuleParam);
    this.providesSharedPreferencesProvider = ApplicationModule_ProvidesSharedPreferencesFactory.create(applicationModuleParam, providesApplicationProvider);
    // The engine config comes from AudioEngineModule, which was given the AudioEngine instance
    // itself.
    this.provideEngineConfigProvider = AudioEngineModule_ProvideEngineConfigFactory.create(audioEngineModuleParam);
    this.provideAudioManagerProvider = PlaybackModule_ProvideAudioManagerFactory.create(playbackModuleParam, provideContextProvider);
    this.providePowerManagerProvider = PlaybackModule_ProvidePowerManagerFactory.create(playbackModuleParam, provideContextProvider);
    // The player event bus and the player state bus are both cached, so the media player and any
    // later consumers share them.
    this.playerEventBusProvider = DoubleCheck.provider(PlayerEventBus_Factory.create());
    this.playerStateBusProvider = DoubleCheck.provider(PlayerStateBus_Factory.create());
    // The media player is cached and is the only consumer shown for the audio manager, power
    // manager and engine config providers.
    this.findawayMediaPlayerProvider = DoubleCheck.provider(FindawayMediaPlayer_Factory.create(provideEngineConfigProvider, persistenceEngineProvider, providesSharedPreferencesProvider, provideAudioManagerProvider, providePowerManagerProvider, playerEventBusProvider, playerStateBusProvider));
    this.playbackRequestManagerProvider = DoubleCheck.provider(PlaybackRequestManager_Factory.create(provideAudioEngineServiceProvider, persistenceEngineProvider, downloadEngineProvider, findawayMediaPlayerProvider));
    // RequestBus_Factory is passed inline without caching, like the two bus factories above.
    this.playbackEngineProvider = DoubleCheck.provider(PlaybackEngine_Factory.create(providesSharedPreferencesProvider, playbackRequestManagerProvider, RequestBus_Factory.create()));
  }

  @Override
  public void inject(AudioEngine audioEngine) {
    injectAudioEngine(audioEngine);
  }

  private AudioEngine injectAudioEngine(AudioEngine instance) {
    // The download engine is fetched first, which creates the shared persistence engine and
    // storage manager; the later gets return those same cached objects.
    AudioEngine_MembersInjector.injectDownloadEngine(instance, downloadEngineProvider.get());
    AudioEngine_MembersInjector.injectPlaybackEngine(instance, playbackEngineProvider.get());
    AudioEngine_MembersInjector.injectPersistenceEngine(instance, persistenceEngineProvider.get());
    AudioEngine_MembersInjector.injectStorageManager(instance, storageManagerProvider.get());
    return instance;
  }

  /**
   * The audio engine module and the application module must be set; the parsing, database and
   * playback modules fall back to no-argument instances.
   */
  static final class Builder {
    private AudioEngineModule audioEngineModule;

    private ParsingModule parsingModule;

    private ApplicationModule applicationModule;

    private DatabaseModule databaseModule;

    private PlaybackModule playbackModule;

    private Builder() {
    }

    public Builder audioEngineModule(AudioEngineModule audioEngineModule) {
      // Each setter rejects null at call time through Preconditions.checkNotNull instead of
      // waiting for build.
      this.audioEngineModule = Preconditions.checkNotNull(audioEngineModule);
      return this;
    }

    public Builder parsingModule(ParsingModule parsingModule) {
      this.parsingModule = Preconditions.checkNotNull(parsingModule);
      return this;
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder databaseModule(DatabaseModule databaseModule) {
      this.databaseModule = Preconditions.checkNotNull(databaseModule);
      return this;
    }

    public Builder playbackModule(PlaybackModule playbackModule) {
      this.playbackModule = Preconditions.checkNotNull(playbackModule);
      return this;
    }

    public MobileEngineComponent build() {
      // A missing required module fails with IllegalStateException naming the module's class;
      // AudioEngine sets both required modules and leaves the rest to their defaults.
      if (audioEngineModule == null) {
        throw new IllegalStateException(AudioEngineModule.class.getCanonicalName() + " must be set");
      }
      if (parsingModule == null) {
        this.parsingModule = new ParsingModule();
      }
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      if (databaseModule == null) {
        this.databaseModule = new DatabaseModule();
      }
      if (playbackModule == null) {
        this.playbackModule = new PlaybackModule();
      }
      return new DaggerMobileEngineComponent(audioEngineModule, parsingModule, applicationModule, databaseModule, playbackModule);
    }
  }
}
