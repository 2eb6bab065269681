/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): a player without sound. It keeps
 * the playlist of media sources, reads each source whole through its DataSource (so a decrypting
 * data source really runs) and takes the duration from its WAVE header, moves the position on with
 * the clock while playing, goes on to the next window at the end of one, and tells its listeners,
 * on the looper it was built on, of state, position and timeline changes. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<MediaSource, Long> durations = new IdentityHashMap<>();
    private final List<Timeline.Window> windows = new ArrayList<>();
    private final Runnable windowEnd = this::onWindowEnd;
    private ConcatenatingMediaSource playlist;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    private long positionSetAt;
    private float speed = 1f;

    SimpleExoPlayer() {}

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        if (playlist != null) playlist.setOnChange(null);
        // Only a ConcatenatingMediaSource is accepted here, and any other source throws
        // ClassCastException, whereas ExoPlayer prepares any MediaSource.
        playlist = (ConcatenatingMediaSource) mediaSource;
        playlist.setOnChange(() -> handler.post(this::refreshTimeline));
        windowIndex = 0;
        positionMs = 0;
        setState(STATE_BUFFERING);
        // Each source is read whole on the calling thread before prepare returns, whereas
        // ExoPlayer loads on its own playback thread.
        if (loadWindows(Player.TIMELINE_CHANGE_REASON_PREPARED)) setState(STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        foldPosition();
        this.playWhenReady = playWhenReady;
        notifyState();
        schedule();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void stop() {
        foldPosition();
        handler.removeCallbacks(windowEnd);
        setState(STATE_IDLE);
    }

    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0 || (!windows.isEmpty() && windowIndex >= windows.size())) {
            throw new IllegalSeekPositionException(windowIndex, positionMs);
        }
        this.windowIndex = windowIndex;
        this.positionMs = Math.max(0, Math.min(positionMs, windowDuration()));
        this.positionSetAt = SystemClock.elapsedRealtime();
        post(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        if (state == STATE_ENDED) setState(STATE_READY);
        post(EventListener::onSeekProcessed);
        schedule();
    }

    public void next() {
        int next = getNextWindowIndex();
        if (next != C.INDEX_UNSET) seekTo(next, 0);
    }

    public void previous() {
        int previous = getPreviousWindowIndex();
        if (previous != C.INDEX_UNSET) seekTo(previous, 0);
    }

    /**
     * A null argument throws NullPointerException here, whereas ExoPlayer falls back to the
     * default parameters; only the speed is used.
     */
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        foldPosition();
        speed = playbackParameters.speed;
        post(l -> l.onPlaybackParametersChanged(playbackParameters));
        schedule();
    }

    public long getCurrentPosition() {
        if (!advancing()) return positionMs;
        long elapsed = (long) ((SystemClock.elapsedRealtime() - positionSetAt) * speed);
        return Math.min(positionMs + elapsed, windowDuration());
    }

    public long getDuration() {
        return windows.isEmpty() ? C.TIME_UNSET : windowDuration();
    }

    public long getBufferedPosition() {
        return windows.isEmpty() ? 0 : windowDuration();
    }

    /**
     * This is fixed at 100 once any window exists, since each source is read whole, whereas
     * ExoPlayer derives it from the buffered position and the duration.
     */
    public int getBufferedPercentage() {
        return windows.isEmpty() ? 0 : 100;
    }

    public int getPlaybackState() {
        return state;
    }

    public Timeline getCurrentTimeline() {
        return new Timeline(windows);
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public Object getCurrentTag() {
        return windowIndex < windows.size() ? windows.get(windowIndex).tag : null;
    }

    public int getNextWindowIndex() {
        return windowIndex + 1 < windows.size() ? windowIndex + 1 : C.INDEX_UNSET;
    }

    public int getPreviousWindowIndex() {
        return windowIndex > 0 && windowIndex - 1 < windows.size() ? windowIndex - 1 : C.INDEX_UNSET;
    }

    // -- playback ------------------------------------------------------------------------------ //
    private boolean advancing() {
        return state == STATE_READY && playWhenReady;
    }

    private long windowDuration() {
        return windowIndex < windows.size() ? windows.get(windowIndex).durationMs : 0;
    }

    private void foldPosition() {
        positionMs = getCurrentPosition();
        positionSetAt = SystemClock.elapsedRealtime();
    }

    private void schedule() {
        handler.removeCallbacks(windowEnd);
        if (advancing()) {
            long left = (long) Math.ceil((windowDuration() - positionMs) / speed);
            handler.postDelayed(windowEnd, Math.max(0, left));
        }
    }

    private void onWindowEnd() {
        foldPosition();
        if (getNextWindowIndex() != C.INDEX_UNSET) {
            windowIndex++;
            positionMs = 0;
            post(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION));
            schedule();
        } else {
            setState(STATE_ENDED);
        }
    }

    private void setState(int newState) {
        if (state == newState) return;
        foldPosition();
        state = newState;
        notifyState();
        schedule();
    }

    private void notifyState() {
        boolean pwr = playWhenReady;
        int s = state;
        post(l -> l.onPlayerStateChanged(pwr, s));
    }

    private void post(ListenerCall call) {
        handler.post(() -> {
            for (EventListener listener : listeners) call.on(listener);
        });
    }

    private interface ListenerCall {
        void on(EventListener listener);
    }

    // -- loading ------------------------------------------------------------------------------- //
    private void refreshTimeline() {
        if (state != STATE_IDLE) loadWindows(Player.TIMELINE_CHANGE_REASON_DYNAMIC);
    }

    /** Reads every source not read yet and rebuilds the windows, keeping the current one. */
    private boolean loadWindows(int reason) {
        Object current = getCurrentTag();
        List<Timeline.Window> loaded = new ArrayList<>();
        try {
            for (MediaSource source : playlist.getMediaSources()) {
                Long duration = durations.get(source);
                if (duration == null) {
                    // Any entry that is not a ProgressiveMediaSource throws ClassCastException
                    // here, where ExoPlayer would load it.
                    duration = read((ProgressiveMediaSource) source);
                    durations.put(source, duration);
                }
                Timeline.Window window = new Timeline.Window();
                window.tag = source.getTag();
                window.durationMs = duration;
                loaded.add(window);
            }
        } catch (IOException e) {
            handler.removeCallbacks(windowEnd);
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            post(l -> l.onPlayerError(error));
            setState(STATE_IDLE);
            return false;
        }
        windows.clear();
        windows.addAll(loaded);
        for (int i = 0; current != null && i < windows.size(); i++) {
            if (windows.get(i).tag == current) windowIndex = i;
        }
        Timeline timeline = getCurrentTimeline();
        post(l -> l.onTimelineChanged(timeline, null, reason));
        return true;
    }

    private static long read(ProgressiveMediaSource source) throws IOException {
        DataSource dataSource = source.dataSourceFactory.createDataSource();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(source.uri));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = dataSource.read(buffer, 0, buffer.length)) != -1) bytes.write(buffer, 0, n);
        } finally {
            dataSource.close();
        }
        return waveDurationMs(bytes.toByteArray());
    }

    /** The duration of RIFF/WAVE audio: the data chunk's size over the byte rate of its fmt chunk. */
    private static long waveDurationMs(byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Only RIFF/WAVE data gets a duration, and anything else becomes a source error, whereas
        // ExoPlayer extracts many container formats.
        if (data.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException("Unrecognised input format: not RIFF/WAVE audio");
        }
        long byteRate = 0;
        for (int at = 12; at + 8 <= data.length; ) {
            int id = b.getInt(at);
            long size = b.getInt(at + 4) & 0xffffffffL;
            if (id == 0x20746d66 && at + 16 <= data.length) {
                byteRate = b.getInt(at + 16) & 0xffffffffL;
            } else if (id == 0x61746164 && byteRate > 0) {
                return Math.min(size, data.length - at - 8) * 1000 / byteRate;
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("Unrecognised input format: no audio data");
    }
}
