/*
 * Listens for ad events and the player ready event, and switches the player's WebView between
 * hardware and software layers around interactive creatives (JavaScript or VPAID JS). When such a
 * creative starts, ad playback is stopped and the view goes to a hardware layer. Skipping one, or
 * ending a VAST ad break, sets a software layer. On API 18 and below it also toggles the controls
 * when an ad completes or is skipped, and calls g then f on the player at ready time when
 * autostart is configured.
 */
package com.longtailvideo.jwplayer.g;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.longtailvideo.jwplayer.events.AdBreakEndEvent;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.AdSkippedEvent;
import com.longtailvideo.jwplayer.events.ReadyEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.ads.AdSource;

/**
 * A controller which switches the Android {@link WebView} layer type
 * between {@link View#LAYER_TYPE_HARDWARE HARDWARE} and {@link View#LAYER_TYPE_SOFTWARE SOFTWARE} depending on
 * whether an interactive ad creative is playing
 */
public final class AdLayerTypeController implements
    AdvertisingEvents.OnAdBreakEndListener,
    AdvertisingEvents.OnAdCompleteListener,
    AdvertisingEvents.OnAdPlayListener,
    AdvertisingEvents.OnAdSkippedListener,
    VideoPlayerEvents.OnReadyListener {

    private final WebView webView;
    private final com.longtailvideo.jwplayer.core.r player;
    private final com.longtailvideo.jwplayer.core.b.a_2 playback;

    public AdLayerTypeController(
        WebView webView,
        com.longtailvideo.jwplayer.core.r player,
        com.longtailvideo.jwplayer.core.a.a.a_2 adEventBus,
        com.longtailvideo.jwplayer.core.a.a.i playerEventBus,
        com.longtailvideo.jwplayer.core.b.a_2 adPlayback) {
        this.player = player;
        this.playback = adPlayback;
        this.webView = webView;

        // The listeners are registered in the constructor, so the instance receives events as soon
        // as it is built; nothing here unregisters them.
        adEventBus.a(com.longtailvideo.jwplayer.core.a.b.a_2.AD_BREAK_END, this);
        adEventBus.a(com.longtailvideo.jwplayer.core.a.b.a_2.AD_COMPLETE, this);
        adEventBus.a(com.longtailvideo.jwplayer.core.a.b.a_2.AD_SKIPPED, this);
        adEventBus.a(com.longtailvideo.jwplayer.core.a.b.a_2.AD_PLAY, this);
        playerEventBus.a(com.longtailvideo.jwplayer.core.a.b.f.READY, this);
    }

    @Override
    public void onAdComplete(AdCompleteEvent event) {
        resetControls();
    }

    @Override
    public void onAdSkipped(AdSkippedEvent event) {
        resetControls();
        // Controls are reset for every skipped ad; the layer only changes when the skipped
        // creative was interactive.
        if (isInteractiveCreative(event.getCreativeType()))
            applyLayerType(true);
    }

    @Override
    public void onAdBreakEnd(AdBreakEndEvent event) {
        // Breaks from any client other than VAST leave the layer type unchanged.
        if (event.getClient() == AdSource.VAST)
            applyLayerType(true);
    }

    @Override
    public void onAdPlay(AdPlayEvent event) {
        if (isInteractiveCreative(event.getCreativeType())) {
            // Playback is stopped before the layer is switched to hardware.
            playback.stop();
            applyLayerType(false);
        }
    }

    /**
     * true selects a software layer and false selects a hardware layer; the null Paint applies no
     * layer paint.
     */
    private void applyLayerType(boolean condition) {
        final int layerType = condition ?
            View.LAYER_TYPE_SOFTWARE :
            View.LAYER_TYPE_HARDWARE;
        webView.setLayerType(layerType, null);
    }

    private void resetControls() {
        // Runs only when both the API level check and the controls setting hold, calling a(false)
        // and then a(true) in that order.
        if (Build.VERSION.SDK_INT <= 18 && player.n().getControls()) {
            player.a(false);
            player.a(true);
        }
    }

    private static boolean isInteractiveCreative(String creativeType) {
        // Comparing with the constant first makes a null creative type return false instead of
        // throwing.
        return "application/javascript".equals(creativeType) || "vpaid-js".equals(creativeType);
    }

    @Override
    public void onReady(ReadyEvent event) {
        if (Build.VERSION.SDK_INT <= 18 && player.n().getAutostart()) {
            // Reload the player on Android 4.3 and below
            player.g();
            // f is called after g, in that order.
            player.f();
        }
    }
}
