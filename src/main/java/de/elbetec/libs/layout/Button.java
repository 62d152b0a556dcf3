/*
 * Touch handling for a YView container: it takes every touch sequence and calls the press hooks.
 * When a finger lifts inside the view, it passes itself to clicks.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.view.MotionEvent;

import u2.d_2;

/**
 * A container view that reports presses through onDown()/onUp() and emits itself from onClick()
 * when released within its bounds.
 */
public class Button extends YView {

    private final d_2<Button> clicks = new d_2<>();

    public Button(Context ctx) {
        super(ctx);
    }

    public d_2<Button> onClick() {
        return clicks;
    }

    /**
     * Empty hooks, meant to be overridden to show a pressed state.
     */
    public void onDown() {
    }

    public void onUp() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown();
                break;
            case MotionEvent.ACTION_UP:
                onUp();
                // Coordinates are view-local: with width 100, a release at x 99 counts, but one at
                // 100 or -1 does not.
                if (event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight()) {
                    clicks.k(this);
                }
                break;
            // A cancelled gesture ends the press without a click.
            case MotionEvent.ACTION_CANCEL:
                onUp();
                break;
        }
        // Returning true keeps the gesture's UP event coming to this view.
        return true;
    }
}
