/*
 * Acts as the app-facing singleton for playback. Commands such as play, pause, seek and chapter
 * changes become request objects that are sent over the RequestBus. PlaybackRequestManager, which
 * the constructor subscribes to that bus, handles them on a new thread. Queries and speed changes
 * skip the bus and call the manager directly on the caller's thread. Two flags in
 * SharedPreferences record whether audio focus and becoming-noisy events should be managed.
 */
package io.audioengine.mobile;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.schedulers.Schedulers;

import timber.log.Timber;

@Singleton
public class PlaybackEngine {

    private static final String PREFIX = "com.findaway.audioengine.playback.";

    /**
     * Preference keys written by manageAudioFocus and manageBecomingNoisy; other code reads the
     * flags under these names.
     */
    static final String MANAGE_AUDIO_FOCUS    = PREFIX + "MANAGE_AUDIO_FOCUS";
    static final String MANAGE_BECOMING_NOISY = PREFIX + "MANAGE_BECOMING_NOISY";

    private final RequestBus             requestBus;
    private final PlaybackRequestManager requestManager;
    private       SharedPreferences      sharedPreferences;

    @Inject
    public PlaybackEngine(SharedPreferences sharedPreferences, PlaybackRequestManager requestManager,
        RequestBus requestBus) {
        this.sharedPreferences = sharedPreferences;
        this.requestManager = requestManager;
        this.requestBus = requestBus;

        // The manager is subscribed once, here, before any request can be sent. Requests are
        // handled on a new thread, not the caller's.
        this.requestBus.toObserverable()
            .observeOn(Schedulers.newThread())
            .subscribe(requestManager);
    }

    /**
     * The returned stream is the manager's shared event stream, the same one events() returns, not
     * one scoped to this request.
     */
    public Observable<PlaybackEvent> play(PlayRequest playRequest) {
        requestBus.send(playRequest);
        return requestManager.events();
    }

    public Observable<PlaybackEvent> events() {
        return requestManager.events();
    }

    public void pause() {
        PausePlaybackRequest pausePlaybackRequest = new PausePlaybackRequest();
        Timber.d("Sending pause request to manager.");
        requestBus.send(pausePlaybackRequest);
    }

    public void stop() {
        Timber.d("STOP REQUEST!");
        StopRequest stopRequest = new StopRequest();
        requestBus.send(stopRequest);
    }

    public Observable<PlayerState> getState() {
        return requestManager.getState();
    }

    public void resume() {
        ResumeRequest resumeRequest = new ResumeRequest();
        requestBus.send(resumeRequest);
    }

    public long getPosition() {
        return requestManager.getPosition();
    }

    /**
     * The position is carried unchanged in the request and handed to the player's seekTo when the
     * manager receives it.
     */
    public void seekTo(long position) {
        SeekRequest seekRequest = new SeekRequest(position);
        requestBus.send(seekRequest);
    }

    public void nextChapter() {
        PlayNextRequest playNextRequest = new PlayNextRequest();
        requestBus.send(playNextRequest);
    }

    public void previousChapter() {
        PlayPreviousRequest playPreviousRequest = new PlayPreviousRequest();
        requestBus.send(playPreviousRequest);
    }

    /**
     * Blocks until the state observable emits its first value, then compares it; isBuffering and
     * isPaused work the same way.
     */
    public boolean isPlaying() {
        PlayerState state = requestManager.getState().toBlocking().first();
        return state == PlayerState.PLAYING;
    }

    public boolean isBuffering() {
        PlayerState state = requestManager.getState().toBlocking().first();
        return state == PlayerState.BUFFERING;
    }

    public boolean isPaused() {
        return requestManager.getState().toBlocking().first() == PlayerState.PAUSED;
    }

    /**
     * Goes straight to the manager, so it can take effect before requests still queued on the bus.
     */
    public void setSpeed(float speed) {
        requestManager.setSpeed(speed);
    }

    public Content getContent() {
        return requestManager.getContent();
    }

    public Chapter getChapter() {
        return requestManager.getChapter();
    }

    public void manageAudioFocus(boolean manage) {
        // apply() writes the preference asynchronously, so a read made right after may still see
        // the old value.
        sharedPreferences.edit().putBoolean(MANAGE_AUDIO_FOCUS, manage).apply();
    }

    public void manageBecomingNoisy(boolean manage) {
        sharedPreferences.edit().putBoolean(MANAGE_BECOMING_NOISY, manage).apply();
    }

    public Float getSpeed() {
        return requestManager.getSpeed();
    }
}
