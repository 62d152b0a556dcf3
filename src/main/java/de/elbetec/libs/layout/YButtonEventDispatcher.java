/*
 * Routes callbacks to a YButton. The integer given to the constructor picks which button method
 * apply forwards to, while b always passes the event to handleTouch and d always asks
 * isEnabledForTouch.
 */
package de.elbetec.libs.layout;

import de.elbetec.libs.layout.views.ViewWithTouchEvents;

import i2.c;
import i2.d_2;
import i2.e_2;

public final /* synthetic */ class YButtonEventDispatcher implements d_2, e_2, c {
    public final  int kind;
    public final  YButton button;

    public YButtonEventDispatcher(YButton button, int i) {
        this.kind = i;
        this.button = button;
    }

    @Override
    public  Object apply(Object  p0) {
        // Kind 0 goes to longClickTarget and 1 to clickTarget. Any other value, such as 2, treats
        // the argument as a YButton and calls checkBusyAndClick, so an argument of the wrong type
        // throws ClassCastException.
        switch (this.kind) {
            case 0: {
               return this.button.longClickTarget((ViewWithTouchEvents.Event) p0);
            }
            case 1: {
               return this.button.clickTarget((ViewWithTouchEvents.Event) p0);
            }
            default: {
               return this.button.checkBusyAndClick((YButton) p0);
            }
        }
    }

    @Override
    public  void b(Object  p0) {
        this.button.handleTouch((ViewWithTouchEvents.Event) p0);
    }

    @Override
    public  boolean d(Object  p0) {
        return this.button.isEnabledForTouch((ViewWithTouchEvents.Event) p0);
    }
}
