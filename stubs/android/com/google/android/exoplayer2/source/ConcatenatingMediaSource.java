/* Stand-in for ExoPlayer 2.10 (no served version fits the calls): the playlist of media sources; changes from any thread
 * are handed to the player that prepared it. */
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

public class ConcatenatingMediaSource implements MediaSource {
    private final List<MediaSource> mediaSources = new ArrayList<>();
    private Runnable onChange;

    public void addMediaSource(MediaSource mediaSource) {
        synchronized (mediaSources) {
            mediaSources.add(mediaSource);
        }
        changed();
    }

    public void addMediaSource(int index, MediaSource mediaSource) {
        synchronized (mediaSources) {
            mediaSources.add(index, mediaSource);
        }
        changed();
    }

    public void clear() {
        synchronized (mediaSources) {
            mediaSources.clear();
        }
        changed();
    }

    public int getSize() {
        synchronized (mediaSources) {
            return mediaSources.size();
        }
    }

    public MediaSource getMediaSource(int index) {
        synchronized (mediaSources) {
            return mediaSources.get(index);
        }
    }

    public List<MediaSource> getMediaSources() {
        synchronized (mediaSources) {
            return new ArrayList<>(mediaSources);
        }
    }

    /** Set by the player that prepares this source. */
    public synchronized void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    private void changed() {
        Runnable r;
        synchronized (this) {
            r = onChange;
        }
        if (r != null) r.run();
    }

    @Override
    public Object getTag() {
        return null;
    }
}
