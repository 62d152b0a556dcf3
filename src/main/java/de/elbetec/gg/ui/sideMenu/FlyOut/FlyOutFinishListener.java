/*
 * Adapts a fly-out view to two callbacks: an animation's finish hides the view, and a consumed
 * click, cast to YButton, starts the view's animated close.
 */
package de.elbetec.gg.ui.sideMenu.FlyOut;

import de.elbetec.libs.common.animation.PropertyAnimator;
import de.elbetec.libs.layout.YButton;

import consumers.RxConsumer;

public final class FlyOutFinishListener implements PropertyAnimator.OnFinish, RxConsumer{
    public final FlyOutView view;

    public FlyOutFinishListener(FlyOutView view) {
        this.view = view;
    }

    @Override
    public void finish() {
        view.hideAfterClose();
    }

    @Override
    public void accept(Object obj) {
        view.closeOnLeftButton((YButton) obj);
    }
}
