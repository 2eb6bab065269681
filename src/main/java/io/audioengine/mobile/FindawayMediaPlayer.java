/*
 * Wraps an ExoPlayer instance that lives on its own HandlerThread and turns its callbacks into
 * PlaybackEvent codes on an event bus and PlayerState values on a state bus. Most calls that touch
 * the player are posted to that thread's handler, so they run in order after the player is created
 * in the constructor. loadAndPlay builds a concatenated source of chapters, each media source
 * tagged with its Chapter, and that tag is how windows map back to chapters. While playing, a
 * self-rescheduling runnable emits progress once a second and feeds a ListeningTracker. The class
 * also handles audio focus and the becoming-noisy broadcast, and it supplies the ListeningSource
 * details.
 */
package io.audioengine.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

@Singleton
class FindawayMediaPlayer implements
        Player.EventListener,
        AudioRendererEventListener,
        AudioManager.OnAudioFocusChangeListener, ListeningSource {

    /**
     * Read for the two playback switches, audio focus handling and becoming-noisy handling; each
     * defaults to true when the key is absent.
     */
    private final SharedPreferences sharedPreferences;
    private final AudioManager audioManager;
    private final PowerManager powerManager;
    /**
     * Not final because it is assigned inside a runnable posted in the constructor, so it stays
     * null until the handler thread runs that runnable.
     */
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Dedicated thread whose looper owns the player; getPosition also schedules its callable on
     * this looper.
     */
    private final HandlerThread findawayMediaPlayerThread;
    private final Handler findawayMediaPlayerHandler;
    private PlayerEventBus eventBus;
    private PlayerStateBus stateBus;
    private ListeningTracker listeningTracker;
    /**
     * Replaced by loadAndPlay; events built before then carry this default.
     */
    private Content content = Content.builder().id("").build();
    /**
     * One window per chapter, each tagged with its Chapter. It is filled from the caller's thread,
     * the player thread and an io thread in loadAndPlay.
     */
    ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
    private AudioEngineConfig audioEngineConfig;
    /**
     * Last state seen by onPlayerStateChanged; used to detect the buffering-to-ready step.
     */
    private int previousState;
    private PersistenceEngine persistenceEngine;
    private String license;
    /**
     * Set by seekTo or a seek discontinuity, and cleared once the seek-complete event goes out on
     * the next ready-and-playing state.
     */
    private boolean seeking;
    /**
     * True only while playback is paused by a transient focus loss, so a later focus gain resumes
     * just that case.
     */
    private boolean focusPause;
    /**
     * Kept on the calling thread so resume and getSpeed see the value without asking the player.
     */
    private float currentSpeed;

    @Inject
    FindawayMediaPlayer(AudioEngineConfig audioEngineConfig,
                        PersistenceEngine persistenceEngine,
                        SharedPreferences sharedPreferences,
                        AudioManager audioManager,
                        PowerManager powerManager,
                        PlayerEventBus playerEventBus,
                        PlayerStateBus playerStateBus) {

        this.audioEngineConfig = audioEngineConfig;
        this.persistenceEngine = persistenceEngine;
        this.sharedPreferences = sharedPreferences;
        this.audioManager = audioManager;
        this.powerManager = powerManager;

        // The thread must be started before getLooper is called, or the handler cannot be built.
        findawayMediaPlayerThread = new HandlerThread("FindawayMediaPlayer");
        findawayMediaPlayerThread.start();
        findawayMediaPlayerHandler = new Handler(findawayMediaPlayerThread.getLooper());

        TrackSelector componentListener = new DefaultTrackSelector();
        LoadControl loadControl = new DefaultLoadControl();
        // The tracker gets this object as its ListeningSource for device, session and speed
        // details.
        listeningTracker = new ListeningTracker(this.audioEngineConfig.context(), this);
        listeningTracker.start();

        RenderersFactory rf = new DefaultRenderersFactory(audioEngineConfig.context());
        // Creation is posted, so every later post runs after it, because the handler processes
        // runnables in order.
        findawayMediaPlayerHandler.post(() -> {
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
                    audioEngineConfig.context(), rf, componentListener, loadControl);
            simpleExoPlayer.addListener(this);
        });
        eventBus = playerEventBus;
        stateBus = playerStateBus;
        // Subscribers see IDLE before any player callback has fired.
        stateBus.send(PlayerState.IDLE);
        previousState = Player.STATE_IDLE;
        currentSpeed = 1f;
    }

    /**
     * Sets the speed, then asks for focus if focus management is on. Play is turned on only when
     * focus is granted; a refused request leaves the player paused.
     */
    void start(float speed) {
        setSpeed(speed);
        Timber.d("Starting audio!");
        boolean manageFocus = sharedPreferences.getBoolean("com.findaway.audioengine.playback.MANAGE_AUDIO_FOCUS", true);
        if (manageFocus) {
            Timber.d("We are managing focus. Requesting now...");
            int result;
            // API 26 and up require an AudioFocusRequest; older versions use the stream-type
            // overload with this object as listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                AudioFocusRequest mFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(this)
                                .setAudioAttributes(mPlaybackAttributes)
                                .build();
                result = audioManager.requestAudioFocus(mFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Timber.d("Request granted. Setting play when ready.");
                findawayMediaPlayerHandler.post(() -> simpleExoPlayer.setPlayWhenReady(true));
            }
        } else {
            Timber.d("We are not managing focus. Setting play when ready.");
            findawayMediaPlayerHandler.post(() -> simpleExoPlayer.setPlayWhenReady(true));
        }
    }

    void stop() throws IllegalStateException {
        findawayMediaPlayerHandler.post(() -> simpleExoPlayer.stop());
    }

    void pause() {
        findawayMediaPlayerHandler.post(() -> simpleExoPlayer.setPlayWhenReady(false));
    }

    /**
     * Goes through start so focus is requested again and the last speed set is reapplied.
     */
    void resume() {
        start(currentSpeed);
    }

    /**
     * Blocks the caller until the player thread runs the callable and returns the position in
     * milliseconds.
     */
    long getPosition() {
        return Observable.fromCallable(() -> simpleExoPlayer.getCurrentPosition())
                .subscribeOn(AndroidSchedulers.from(getLooper())).toBlocking().first();
    }

    /**
     * Runs on the caller's thread, and loadAndPlay calls it from the player thread. It scans the
     * timeline for the window whose tag equals the chapter and seeks there. If no window matches,
     * nothing happens; if several match, each one is sought in turn, so the last match wins.
     */
    void seekTo(Chapter chapter, long startPlayAt, boolean seeking) {
        this.seeking = seeking;
        try {
            Timeline currentTimeline = simpleExoPlayer.getCurrentTimeline();
            for (int i = 0; i < currentTimeline.getWindowCount(); i++) {
                // The true argument fills in the window tag; without it w.tag would not hold the
                // Chapter.
                Timeline.Window w = currentTimeline
                        .getWindow(i, new Timeline.Window(), true);
                if (chapter.equals(w.tag)) {
                    simpleExoPlayer.seekTo(i, startPlayAt);
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Exception while seeking: %s", e.getMessage());
            // Any failure in the scan or seek becomes an error event with code 51032 instead of
            // propagating.
            eventBus.send(PlaybackEvent.builder().code(51032)
                    .isError(true).content(content).chapter(chapter).message(e.getMessage()).build());
        }

    }

    /**
     * Seeks within the current window. A position the player rejects as an
     * IllegalSeekPositionException becomes an error event naming the position and the current
     * chapter.
     */
    void seekTo(long position) {
        findawayMediaPlayerHandler.post(() -> {
            try {
                simpleExoPlayer.seekTo(position);
            } catch (IllegalSeekPositionException e) {
                Timber.e(e, "Illegal seek position: %s", e.getMessage());
                eventBus.send(PlaybackEvent.builder().code(51032)
                        .isError(true).content(content).chapter(getChapter()).message(String.format("Illegal seek position '%s' in chapter '%s'",
                                position, getChapter().friendlyName())).build());
            }
        });
    }

    void setSpeed(float speed) {
        currentSpeed = speed;
        // Only the speed changes; the second argument keeps pitch at 1.0.
        PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1.0f);
        findawayMediaPlayerHandler.post(() -> {
            simpleExoPlayer.setPlaybackParameters(playbackParameters);
        });
    }

    @Override
    public String getUuid() {
        // Reads the listener id from default shared preferences, creating and storing a random
        // UUID the first time. Later calls get the same value until the app data is cleared.
        String uuid = PreferenceManager.getDefaultSharedPreferences(audioEngineConfig.context()).getString("AEListenUUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(audioEngineConfig.context()).edit().putString("AEListenUUID",uuid).apply();
        }
        return uuid;
    }

    @Override
    public String getSessionId() {
        return audioEngineConfig.sessionId();
    }

    @Override
    public String getPathToEar() {
        String pathToEar;
        try {
            // Bluetooth A2DP takes priority over a wired headset, and the speaker is the fallback.
            // Any exception from the manager yields "Unknown".
            pathToEar = audioManager.isBluetoothA2dpOn() ? "Bluetooth" : audioManager.isWiredHeadsetOn() ? "Wired" : "Speaker";
        } catch (Exception e) {
            Timber.e(e, "Exception getting path to ear: " + e.getMessage());
            pathToEar = "Unknown";
        }
        return pathToEar;
    }

    @Override
    public String getScreenState() {
        // Devices before KITKAT_WATCH lack isInteractive, so they use isScreenOn.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH ?
                (!powerManager.isScreenOn() ? "Off" : "On") :
                (!powerManager.isInteractive() ? "Off" : "On");
    }

    @Override
    public SystemInfo getSystemInfo() {
        return new SystemInfo(Build.MODEL, Build.VERSION.RELEASE);
    }

    @Override
    public AudioEngineInfo getAudioEngineInfo() {
        return new AudioEngineInfo(audioEngineConfig.version(), "v4");
    }

    @Override
    public Float getSpeed() {
        return currentSpeed;
    }

    Observable<PlayerState> getPlayerState() {
        // A slow subscriber only gets the newest state, which is enough for a state value.
        return stateBus.toObserverable().onBackpressureLatest();
    }

    private boolean getPlayWhenReady() {
        return simpleExoPlayer.getPlayWhenReady();
    }

    Observable<PlaybackEvent> events() {
        // Events are buffered instead of dropped, so a slow subscriber still sees every code.
        return eventBus.toObserverable().onBackpressureBuffer();
    }

    PlayerEventBus getEventBus() {
        return eventBus;
    }

    PlayerStateBus getStateBus() {
        return stateBus;
    }

    Looper getLooper() {
        return findawayMediaPlayerHandler.getLooper();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Logging only; timeline changes do not emit events.
        switch (reason) {
            case Player.TIMELINE_CHANGE_REASON_PREPARED:
                Timber.d("Timeline changed PREPARED!!!");
                break;
            case Player.TIMELINE_CHANGE_REASON_DYNAMIC:
                Timber.d("Timeline changed DYNAMIC!!!");
                break;
            case Player.TIMELINE_CHANGE_REASON_RESET:
                Timber.d("Timeline changed RESET!!!");
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        Timber.d("State now %d. Play when ready? %s. Previous state was %d", state, playWhenReady, previousState);
        if (state == Player.STATE_IDLE) {
            stateBus.send(PlayerState.IDLE);
            stopProgressBroadcast();
            if (sharedPreferences.getBoolean("com.findaway.audioengine.playback.MANAGE_BECOMING_NOISY", true)) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, as after a pause followed by an idle state, so that case is ignored.
                try {
                    audioEngineConfig.context().unregisterReceiver(myNoisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }
        } else if (state == Player.STATE_BUFFERING) {
            Timber.d("Sending event BUFFERING.");
            send(50006);
            stateBus.send(PlayerState.BUFFERING);
        } else if (state == Player.STATE_READY) {
            if (previousState == Player.STATE_BUFFERING) {
                send(50007);
            }
            if (playWhenReady) {
                if (seeking) {
                    Timber.d("Sending SEEK_COMPLETE...");
                    send(50008);
                    seeking = false;
                }
                Timber.d("Sending event STARTED (playerStateChanged).");
                send(50000);
                stateBus.send(PlayerState.PLAYING);
                // Starts the one-second progress loop and listens for output becoming noisy only
                // while audio is actually playing.
                startProgressBroadcast();
                if (sharedPreferences.getBoolean("com.findaway.audioengine.playback.MANAGE_BECOMING_NOISY", true)) {
                    audioEngineConfig.context().registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
                }
            } else {
                Timber.d("Sending event PAUSED.");
                send(50003);
                stateBus.send(PlayerState.PAUSED);
                stopProgressBroadcast();
                if (sharedPreferences.getBoolean("com.findaway.audioengine.playback.MANAGE_BECOMING_NOISY", true)) {
                    try {
                        audioEngineConfig.context().unregisterReceiver(myNoisyAudioStreamReceiver);
                    } catch (IllegalArgumentException e) {
                        // do nothing
                    }
                }
            }
        } else if (state == Player.STATE_ENDED) {
            // ENDED with no next window means the whole content finished, so 50002 is sent; the
            // STOPPED state is sent either way.
            if (lastChapter()) {
                send(50002);
            }
            stateBus.send(PlayerState.STOPPED);
            stopProgressBroadcast();
            if (sharedPreferences.getBoolean("com.findaway.audioengine.playback.MANAGE_BECOMING_NOISY", true)) {
                try {
                    audioEngineConfig.context().unregisterReceiver(myNoisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
            }
        }
        // Updated after every branch so the next call compares against this state.
        previousState = state;
    }

    private boolean lastChapter() {
        // The player reports no next window on the last chapter, taking its repeat and shuffle
        // settings into account.
        return simpleExoPlayer.getNextWindowIndex() == C.INDEX_UNSET;
    }

    private void send(Integer itemId) {
        eventBus.send(playbackEvent(itemId));
    }

    /**
     * Every event carries the loaded content and a chapter. Code 50001 uses the previous window's
     * chapter, because the player has already moved on, unless the current window is the last one.
     * All other codes use the current chapter.
     */
    private PlaybackEvent playbackEvent(Integer itemId) {
        final PlaybackEvent.Builder builder = PlaybackEvent.builder().code(itemId).content(content);
        if (lastChapter() || !itemId.equals(50001)) {
            Timber.d("Getting chapter for code %d", itemId);
            builder.chapter(getChapter());
        } else {
            builder.chapter(getPreviousChapter());

        }
        return builder.build();
    }

    @Override
    public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        Timber.d("Discontinuity!!");
        // An automatic move into the next chapter sends 50001 and then 50000, so listeners see the
        // chapter change before playback of the new one is reported. A user seek only sets the
        // flag that onPlayerStateChanged turns into 50008.
        switch (reason) {
            case Player.DISCONTINUITY_REASON_PERIOD_TRANSITION: // automatic transition
                Timber.d("Transition!!");
                send(50001);
                send(50000);
                break;
            case Player.DISCONTINUITY_REASON_SEEK: // seek
                Timber.d("Seek!!");
                seeking = true;
                break;
            case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT: // seek adjustment
                Timber.d("Seek adjustment!!");
                break;
            case Player.DISCONTINUITY_REASON_INTERNAL:
                Timber.d("Internal!!");
                break;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Ignored entirely when focus management is off, matching start, which then never
        // registers for focus.
        if (sharedPreferences.getBoolean("com.findaway.audioengine.playback.MANAGE_AUDIO_FOCUS", true)) {
            switch (focusChange) {
                case (AudioManager.AUDIOFOCUS_GAIN):
                    // Resumes only after a transient pause made here, not after a user pause.
                    if (focusPause) {
                        focusPause = false;
                        resume();
                    }
                    break;
                case (AudioManager.AUDIOFOCUS_LOSS):
                    // A permanent loss gives focus up and pauses without setting focusPause, so a
                    // later gain does not restart playback.
                    audioManager.abandonAudioFocus(this);
                    pause();
                    break;
                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                    // Checks and pauses on the player thread, and only when audio is playing, so
                    // an already-paused player is not marked for auto-resume.
                    findawayMediaPlayerHandler.post(() -> {
                        if (simpleExoPlayer.getPlaybackState() == Player.STATE_READY &&
                                getPlayWhenReady()) {
                            focusPause = true;
                            pause();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Timber.e("Playback Exception type %d: %s", e.type, e.getMessage());

        // Defaults to 51000 with the exception's own message. Each recognised exception type
        // switches to 51001 and uses the message of its specific cause.
        PlaybackEvent.Builder builder = PlaybackEvent.builder().code(51000)
                .isError(true)
                .content(content)
                .chapter(getChapter());

        if (e.type == ExoPlaybackException.TYPE_SOURCE) {
            Timber.d("TYPE_SOURCE");
            builder.code(51001);
            builder.message(e.getSourceException().getMessage());
        } else if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Timber.d("TYPE_RENDERER");
            builder.code(51001);
            builder.message(e.getRendererException().getMessage());
        } else if (e.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            Timber.d("TYPE_UNEXPECTED");
            builder.code(51001);
            builder.message(e.getUnexpectedException().getMessage());
        } else if (e.type == ExoPlaybackException.TYPE_OUT_OF_MEMORY) {
            Timber.d("TYPE_OUT_OF_MEMORY");
            builder.code(51001);
            builder.message(e.getOutOfMemoryError().getMessage());
        } else if (e.type == ExoPlaybackException.TYPE_REMOTE) {
            Timber.d("TYPE_REMOTE");
            builder.code(51001);
            builder.message(e.getMessage());
        } else {
            Timber.e(e);
            // Any other type falls back to a fixed message when the exception has none.
            builder.message(e.getMessage() != null ? e.getMessage() : "Unknown ExoPlayer exception occurred.");
        }
        eventBus.send(builder.build());
    }

    /**
     * Loads the start chapter first so playback can begin at once, then inserts the other chapters
     * on an io thread. For chapters [A, B, C] starting at B, the source is [B]; A is inserted at
     * index 0, giving [A, B], and C at index 2, giving [A, B, C].
     */
    void loadAndPlay(Content content,
                     List<Chapter> chapters,
                     Chapter startAtChapter,
                     String license,
                     Long startAtRelativeMs,
                     Float autoPlaySpeed) {
        this.content = content;
        this.license = license;
        // Clearing first means a second call replaces the previous book instead of appending to
        // it.
        concatenatingMediaSource.clear();
        concatenatingMediaSource.addMediaSource(createMediaSource(startAtChapter));
        findawayMediaPlayerHandler.post(() -> {
            simpleExoPlayer.prepare(concatenatingMediaSource);
            // Runs on the player thread right after prepare, where the timeline holds just the
            // start chapter.
            seekTo(startAtChapter, startAtRelativeMs, false);
            start(autoPlaySpeed);
            //Don't block! Add the remaining chapters in the background.
            Observable.from(chapters).subscribeOn(Schedulers.io())
                    .filter(chapter -> !chapter.equals(startAtChapter))
                    .subscribe(new Observer<Chapter>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, "Exception loading player: %s", e.getMessage());
                        }

                        @Override
                        public void onNext(Chapter chapter) {
                            Timber.d("Inserting %s at %d", chapter.friendlyName(), chapters.indexOf(chapter));
                            // The insert index comes from the caller's list, so it is valid only
                            // because Observable.from emits chapters in list order; earlier ones
                            // are already in place when later ones arrive.
                            concatenatingMediaSource.addMediaSource(chapters.indexOf(chapter), createMediaSource(chapter));
                        }
                    });
        });
    }

    /**
     * Chapters not marked DOWNLOADED stream over HTTP with an SDK user agent; downloaded ones are
     * read through the persistence engine. The chapter becomes the source tag, which later comes
     * back as the window tag.
     */
    final MediaSource createMediaSource(Chapter chapter) {
        Timber.d("Creating media source for chapter %s", chapter);

        DataSource.Factory dataSourceFactory =
                !chapter.getDownloadStatus().equals(DownloadStatus.DOWNLOADED) ?
                        new DefaultHttpDataSourceFactory(
                                Util.getUserAgent(
                                        audioEngineConfig.context(),
                                        String.format("Android SDK %s", audioEngineConfig.version()))) :
                        new AudioEngineDataSourceFactory(audioEngineConfig.context(), persistenceEngine);

        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setTag(chapter)
                .createMediaSource(Uri.parse(chapter.getUrl()));
    }

    private void startProgressBroadcast() {
        // Removing first keeps only one progress loop pending, even when READY with play on is
        // reported again.
        findawayMediaPlayerHandler.removeCallbacks(progressUpdate);
        findawayMediaPlayerHandler.post(progressUpdate);
    }

    private void stopProgressBroadcast() {
        findawayMediaPlayerHandler.removeCallbacks(progressUpdate);
        // Also tells the tracker the listening span is over whenever progress stops.
        listeningTracker.listeningEnded();
    }

    private Runnable progressUpdate = () -> broadcastProgress();

    /**
     * Runs on the player thread. While playing or buffering it sends a 50009 event with position,
     * duration and buffer data, reports the whole second to the tracker, and reschedules itself in
     * 1000 ms; in any other state the loop ends.
     */
    private void broadcastProgress() {
        if ((simpleExoPlayer.getPlaybackState() == Player.STATE_READY &&
                getPlayWhenReady()) ||
                simpleExoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
            long currentPosition = simpleExoPlayer.getCurrentPosition();
            if (content != null && getChapter() != null) {
                eventBus.send(PlaybackEvent.builder().code(50009)
                        .content(content).chapter(getChapter())
                        .duration(simpleExoPlayer.getDuration())
                        .position(currentPosition)
                        .bufferedPosition(simpleExoPlayer.getBufferedPosition())
                        .bufferedPercentage(simpleExoPlayer.getBufferedPercentage()).build());
            }
            // Integer division drops the remainder, so 65432 ms is reported as second 65.
            Long seconds = currentPosition / 1000;
            listeningTracker.listenToSecond(getChapter().getPlaylistToken(), content, getChapter(), seconds);
            findawayMediaPlayerHandler.postDelayed(progressUpdate, 1000);
        }
    }

    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    public Content getContent() {
        return content;
    }

    /**
     * Uses the current window's tag when the timeline has windows. Otherwise it looks up the
     * source at the current index if that index is within the source list, and otherwise returns
     * an empty Chapter, so callers get a non-null value in every branch.
     */
    Chapter getChapter() {
        Chapter chapter = new Chapter();
        if (simpleExoPlayer.getCurrentTimeline().getWindowCount() > 0) {
            chapter = (Chapter) simpleExoPlayer.getCurrentTag();
        } else if (simpleExoPlayer.getCurrentWindowIndex() >= 0 &&
                concatenatingMediaSource.getSize() > 0 &&
                simpleExoPlayer.getCurrentWindowIndex() < concatenatingMediaSource.getSize()) {
            chapter = (Chapter) concatenatingMediaSource.getMediaSource(simpleExoPlayer.getCurrentWindowIndex()).getTag();
        }
        return chapter;
    }

    /**
     * Returns the window tags in timeline order, which is the same order the previous-window index
     * refers to.
     */
    List<Chapter> getChapters() {
        List<Chapter> chapters = new ArrayList<>();
        Timeline currentTimeline = simpleExoPlayer.getCurrentTimeline();
        for (int index = 0; index < currentTimeline.getWindowCount(); index++) {
            Timeline.Window w = currentTimeline.getWindow(index, new Timeline.Window(), true);
            chapters.add((Chapter) w.tag);
        }
        return chapters;
    }

    // When a chapter transition is reported the player has already moved on to the next chapter,
    // so the chapter change event is reported for the previous chapter.
    private Chapter getPreviousChapter() {
        int previousWindowIndex = simpleExoPlayer.getPreviousWindowIndex();
        List<Chapter> chapters = getChapters();
        // With no previous window, or one beyond the timeline, it falls back to the current
        // chapter.
        if (previousWindowIndex == C.INDEX_UNSET || chapters.size() <= previousWindowIndex) {
            Chapter c = getChapter();
            return c == null ? new Chapter() : c;
        }
        return chapters.get(previousWindowIndex);
    }

    public String getLicense() {
        return license;
    }

    public String getPlaylistToken() {
        return getChapter() == null ? null : getChapter().playlistToken();
    }

    /**
     * Pauses when the system reports that audio output is about to become noisy, such as when
     * headphones are unplugged; registered only while playing.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }

    /**
     * Underruns are logged and do not produce an event.
     */
    @Override
    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Timber.w("Sink underrun...");
    }

    /**
     * Both navigation calls go through the handler so they queue behind loads and seeks already
     * posted.
     */
    void next() {
        findawayMediaPlayerHandler.post(() -> simpleExoPlayer.next());
    }

    void previous() {
        findawayMediaPlayerHandler.post(() -> simpleExoPlayer.previous());
    }

    /**
     * Shuffle and the audio renderer callbacks below do not change state or emit events here.
     */
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {

    }

    @Override
    public void onAudioSessionId(int audioSessionId) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {

    }

    /**
     * Track, loading, repeat, speed and seek-processed callbacks are also left empty; seek
     * completion is tracked through the seeking flag instead.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
