/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;

/**
 * The player's view. This stand-in plays nothing: it keeps the configuration it was set up with and
 * the last lifecycle call it was given.
 */
public class JWPlayerView extends View {

    private PlayerConfig config;
    private String state = "created";

    public JWPlayerView(Context context) {
        super(context);
    }

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(PlayerConfig config) {
        this.config = config;
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public String getState() {
        return state;
    }

    public void onStart() {
        state = "started";
    }

    public void onResume() {
        state = "resumed";
    }

    public void onPause() {
        state = "paused";
    }

    public void onStop() {
        state = "stopped";
    }

    public void onDestroy() {
        state = "destroyed";
    }
}
