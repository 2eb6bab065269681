/*
 * Keeps one process-wide engine that holds the application context, session id and log level,
 * plants a Timber debug tree, and builds a Dagger component that fills four injected engine
 * fields. The first init call builds the instance and runs three startup maintenance steps,
 * undoing the setup with reset if any of them throws. Later calls only replace the context,
 * session id and log level on the existing instance. Accessors refuse to work until initialized()
 * holds, which reset and a null context or session id both make false.
 */
package io.audioengine.mobile;

import android.app.Application;
import android.content.Context;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Passes itself as the config object to LoggingConfig and AudioEngineModule, so they receive this
 * instance rather than copies of its fields.
 */
public class AudioEngine implements AudioEngineConfig {
    private Context context;
    private String sessionId;
    private LogLevel logLevel;
    private Timber.Tree debugTree;

    @Inject
    DownloadEngine downloadEngine;

    @Inject
    PlaybackEngine playbackEngine;

    @Inject
    StorageManager storageManager;

    @Inject
    PersistenceEngine persistenceEngine;

    MobileEngineComponent mobileEngineComponent;

    private static AudioEngine _instance;

    private AudioEngine(Context context, String sessionId, LogLevel logLevel) {
        // Keeps only the application context, so the caller's Activity is not held.
        this.context = context.getApplicationContext();
        this.sessionId = sessionId;
        this.logLevel = logLevel;
        LoggingConfig loggingConfig = new LoggingConfig("AudioEngineSDK", BuildConfig.VERSION_NAME, this);
        debugTree = new FindawayDebugTree(loggingConfig);
        Timber.plant(debugTree);
        // The module's base address is AUDIO_ENGINE_ROOT, then AUDIO_ENGINE_API_VERSION, then a
        // trailing '/'.
        mobileEngineComponent =
                DaggerMobileEngineComponent.builder()
                        .applicationModule(new ApplicationModule((Application) context.getApplicationContext()))
                        .audioEngineModule(new AudioEngineModule(BuildConfig.AUDIO_ENGINE_ROOT + BuildConfig.AUDIO_ENGINE_API_VERSION + '/', this))
                        .build();

        // Fills the four @Inject fields; init depends on this happening before it uses
        // persistenceEngine and storageManager.
        mobileEngineComponent.inject(this);
    }

    public static AudioEngine init(Context context, String sessionId, LogLevel logLevel) throws AudioEngineException {
        try {
            if (_instance == null) {
                _instance = new AudioEngine(context, sessionId, logLevel);
                try {
                    // Download statuses are reset first, then old chapter URLs are converted, then
                    // audio locations are synced.
                    _instance.persistenceEngine.resetAllDownloadStatus();
                    _instance.storageManager.convertOldChapterUrls();
                    _instance.storageManager.syncAudioLocations();
                } catch (Exception e) {
                    // reset clears _instance, so the next init builds a fresh engine instead of
                    // updating a half-started one.
                    _instance.reset();
                    throw e;
                }
            } else {
                // No new component is built here, so the modules keep the values they got at first
                // construction; a null context makes initialized() false.
                _instance.setContext(context);
                _instance.setSessionId(sessionId);
                _instance.setLogLevel(logLevel);
            }
        } catch (Exception e) {
            // Every failure, including those from the constructor, is rethrown as
            // AudioEngineException carrying only the original message.
            throw new AudioEngineException(e.getMessage());
        }

        return _instance;
    }

    public void reset() {
        if (debugTree != null) {
            Timber.uproot(debugTree);
            debugTree = null;
        }
        this.context = null;
        this.sessionId = null;
        // This clears the static instance even when reset is called on an object that is not the
        // current one; the injected engine fields are left set.
        _instance = null;
        this.mobileEngineComponent = null;
    }

    public static AudioEngine getInstance() throws AudioEngineException {
        if (_instance == null || !_instance.initialized()) {
            throw new AudioEngineException("Audio Engine has not been initialized.");
        } else {
            return _instance;
        }
    }

    public boolean initialized() {
        // logLevel is not checked, so a null level still counts as initialized.
        return (this.context != null &&
                this.sessionId != null &&
                _instance != null &&
                this.mobileEngineComponent != null);
    }

    public DownloadEngine getDownloadEngine() throws AudioEngineException {
        // Checks and returns fields of the static instance rather than of this object.
        if (_instance == null || !_instance.initialized()) {
            throw new AudioEngineException("Audio Engine has not been initialized.");
        } else {
            return _instance.downloadEngine;
        }
    }

    public PlaybackEngine getPlaybackEngine() throws AudioEngineException {
        if (_instance == null || !_instance.initialized()) {
            throw new AudioEngineException("Audio Engine has not been initialized.");
        } else {
            return _instance.playbackEngine;
        }
    }

    @Override
    public Context context() {
        return context;
    }

    @Override
    public String sessionId() {
        return sessionId;
    }

    @Override
    public LogLevel logLevel() {
        return logLevel;
    }

    @Override
    public String version() {
        return BuildConfig.VERSION_NAME;
    }

    public void setContext(Context context) {
        // Accepts null and stores null rather than calling getApplicationContext on it.
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
