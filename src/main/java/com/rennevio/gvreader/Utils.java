package com.rennevio.gvreader;

import android.view.View;
import android.view.animation.Animation;

public class Utils {

    /**
     * Plays the animation on the view and gives it the visibility once the animation ends.
     */
    public static void visibilityAnimation(final View view, Animation animation, final int visibility) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
