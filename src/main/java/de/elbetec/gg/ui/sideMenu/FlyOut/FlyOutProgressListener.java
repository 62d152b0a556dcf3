/*
 * Forwards each animation progress value to a frame method chosen by a mode number, passing along
 * the margin parameters and the start and end values fixed at construction. Mode 0 drives a
 * fly-out close, mode 1 a fly-out open, and any other mode a menu panel step.
 */
package de.elbetec.gg.ui.sideMenu.FlyOut;

import android.view.ViewGroup;

import de.elbetec.gg.ui.sideMenu.MenuPanel;
import de.elbetec.libs.common.animation.PropertyAnimator;
import de.elbetec.libs.layout.YLayout;

public final class FlyOutProgressListener implements PropertyAnimator.OnProgress {
    public final int mode;
    public final YLayout target;
    public final ViewGroup.MarginLayoutParams params;
    public final int startValue;
    public final int endValue;
    public FlyOutProgressListener(YLayout target, ViewGroup.MarginLayoutParams params, int startValue, int endValue, int mode) {
        this.mode = mode;
        this.target = target;
        this.params = params;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    @Override
    public final void progress(float progress) {
        // The target is cast by mode, so modes 0 and 1 need a FlyOutView target and any other mode
        // a MenuPanel, or the cast throws ClassCastException.
        switch (mode) {
            case 0:
                ((FlyOutView) this.target).applyCloseFrame(this.params, this.startValue, this.endValue, progress);
                break;
            case 1:
                ((FlyOutView) this.target).applyOpenFrame(this.params, this.startValue, this.endValue, progress);
                break;
            default:
                // default mode is used to animate the menuPanel
                ((MenuPanel) this.target).applyCloseStep(this.params, this.startValue, this.endValue, progress);
        }
    }
}
