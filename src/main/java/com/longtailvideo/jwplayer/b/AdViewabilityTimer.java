/*
 * Fires a callback once an ad has been playing while in view for two seconds without a break. Ad
 * play, pause and complete events and viewability events update two flags, isAdPlaying and
 * isViewable. The delayed runnable is posted only when both flags are true and is cancelled when
 * either turns false. The constructor passes this listener to the a methods for four event kinds,
 * and release passes it to the b methods for the same four.
 */
package com.longtailvideo.jwplayer.b;

import android.os.Handler;

import com.longtailvideo.jwplayer.core.a.a.g;
import com.longtailvideo.jwplayer.core.a.b.p;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.ViewableEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

public final class AdViewabilityTimer implements AdvertisingEvents.OnAdCompleteListener, AdvertisingEvents.OnAdPauseListener, AdvertisingEvents.OnAdPlayListener, VideoPlayerEvents.OnViewableListener {
   /**
    * The no-argument Handler binds to the Looper of the constructing thread, so the timer must be
    * built on a thread that has one, and the callback runs on that thread.
    */
   private Handler handler = new Handler();
   /**
    * Starts true, so a first event reporting viewable changes nothing; only a switch to false and
    * back re-arms the timer.
    */
   private boolean isViewable = true;
   /**
    * Set once the callback has run and cleared only by onAdComplete, so pauses and visibility
    * changes within one ad cannot trigger it again.
    */
   private boolean hasFired = false;
   private Runnable onViewableCallback = null;
   private boolean isAdPlaying = false;
   private g<com.longtailvideo.jwplayer.core.a.b.a_2> adEvents;
   private g<p> playerEvents;

   public AdViewabilityTimer(g<com.longtailvideo.jwplayer.core.a.b.a_2> adEvents, g<p> playerEvents, Runnable onViewableCallback) {
      this.adEvents = adEvents;
      this.playerEvents = playerEvents;
      this.playerEvents.a(p.VIEWABLE, this);
      this.adEvents.a(com.longtailvideo.jwplayer.core.a.b.a_2.AD_COMPLETE, this);
      this.adEvents.a(com.longtailvideo.jwplayer.core.a.b.a_2.AD_PAUSE, this);
      this.adEvents.a(com.longtailvideo.jwplayer.core.a.b.a_2.AD_PLAY, this);
      this.onViewableCallback = onViewableCallback;
   }

   @Override
   public final void onViewable(ViewableEvent event) {
      boolean viewability = event.getViewability();
      // Only transitions matter. For example, play while viewable arms the 2000 ms timer, going
      // out of view at 1500 ms cancels it, and coming back while still playing starts a fresh full
      // 2000 ms wait.
      if(viewability != this.isViewable) {
         if(!viewability) {
            this.cancelTimer();
         } else if(this.isAdPlaying) {
            this.startTimer();
         }
      }

      this.isViewable = viewability;
   }

   // Runs the callback once, after the ad has stayed in view for two seconds.
   private void startTimer() {
      if(!this.hasFired) {
         this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
               // Rechecked at run time so that if more than one delayed runnable is pending, only
               // the first one to run calls the callback.
               if(!AdViewabilityTimer.this.hasFired) {
                  AdViewabilityTimer.this.hasFired = true;
                  if(AdViewabilityTimer.this.onViewableCallback != null) {
                     AdViewabilityTimer.this.onViewableCallback.run();
                  }

               }
            }
         }, 2000L);
      }
   }

   private void cancelTimer() {
      // A null token removes every pending runnable and message on this handler, not just the
      // latest timer.
      this.handler.removeCallbacksAndMessages(null);
   }

   public final void release() {
      this.adEvents.b(com.longtailvideo.jwplayer.core.a.b.a_2.AD_COMPLETE, this);
      this.adEvents.b(com.longtailvideo.jwplayer.core.a.b.a_2.AD_PAUSE, this);
      this.adEvents.b(com.longtailvideo.jwplayer.core.a.b.a_2.AD_PLAY, this);
      this.playerEvents.b(p.VIEWABLE, this);
   }

   @Override
   public final void onAdPause(AdPauseEvent event) {
      this.isAdPlaying = false;
      this.cancelTimer();
   }

   @Override
   public final void onAdPlay(AdPlayEvent event) {
      this.isAdPlaying = true;
      // If the ad starts while out of view, the timer waits for onViewable to report a switch to
      // viewable.
      if(this.isViewable) {
         this.startTimer();
      }

   }

   @Override
   public final void onAdComplete(AdCompleteEvent event) {
      this.isAdPlaying = false;
      this.cancelTimer();
      // Cleared after cancelling so the next ad can fire the callback again.
      this.hasFired = false;
   }
}
