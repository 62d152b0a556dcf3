/*
 * Animation that changes no transformation itself but reports interpolated progress to a callback
 * on each frame, and calls a finish callback once when progress reaches 1. initialize resets the
 * once-only flag, so a reused instance can finish again. The defaults are 500 ms and an
 * accelerating interpolator.
 */
package de.elbetec.libs.common.animation;

import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class PropertyAnimator extends Animation {


    private OnFinish onFinish;
    private OnProgress onProgress;
    /**
     * Stops onFinish from firing again on repeated frames at progress 1; it is cleared in
     * initialize.
     */
    private boolean finishFired = false;


    public PropertyAnimator() {
        this(500, new AccelerateInterpolator());
    }


    public PropertyAnimator(long duration) {
        this(duration, new AccelerateInterpolator());
    }


    public PropertyAnimator(long duration, Interpolator interpolator) {
        this.setDuration(duration);
        this.setInterpolator(interpolator);


    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        if (this.onProgress != null) {
            this.onProgress.progress(interpolatedTime);
        }
        // A frame at progress 1 with no onFinish set leaves finishFired false, so a callback that
        // is set later can still fire.
        if (interpolatedTime == 1) {
            if (this.onFinish != null) {
                if (!finishFired) {
                    finishFired = true;
                    this.onFinish.finish();
                }
            }
        }
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework that the view bounds may change during the animation.
        return true;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        finishFired = false;
        Log.d("Anim:", "initialize ! ");
    }


    public PropertyAnimator setOnFinish(OnFinish onFinish) {
        this.onFinish = onFinish;
        return this;
    }

    public PropertyAnimator setOnProgress(OnProgress onProgress) {
        this.onProgress = onProgress;
        return this;
    }


    public interface OnFinish {
        public void finish();
    }

    public interface OnProgress {
        public void progress(float state);
    }

}
