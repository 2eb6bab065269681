/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

public class PlayerConfig {

    private final List<PlaylistItem> playlist;
    private final boolean controls = true;
    private final boolean autostart = false;

    private PlayerConfig(Builder builder) {
        this.playlist = builder.playlist;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public boolean getControls() {
        return controls;
    }

    public boolean getAutostart() {
        return autostart;
    }

    public static class Builder {
        private List<PlaylistItem> playlist;

        public Builder playlist(List<PlaylistItem> playlist) {
            this.playlist = playlist;
            return this;
        }

        public PlayerConfig build() {
            return new PlayerConfig(this);
        }
    }
}
