package com.zalrora.utils;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtil {

    public AnimationUtil(Context context) {
    }

    /**
     * Fades from one alpha to another in the given time and keeps the end alpha until cleared.
     */
    public Animation alphaAnimation(float from, float to, long duration) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }
}
