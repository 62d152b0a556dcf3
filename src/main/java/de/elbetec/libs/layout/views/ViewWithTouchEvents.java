/*
 * Turns the raw touch stream into Event objects and hands each one to the subject that callers get
 * from getSubject. onTouchEvent keeps a copy of the DOWN event in down, and publish reads it for
 * startX and startY of every later event. It also posts longPress after the system long-press
 * timeout, and UP or CANCEL remove it again, so LONG is published only when the finger is still
 * down at that time. Returning true claims the whole gesture, so MOVE and UP keep arriving here.
 */
package de.elbetec.libs.layout.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import u2.d_2;

/**
 * A container view that publishes its touches: DOWN, MOVE, UP and CANCEL as they come, LONG once
 * the finger stayed down for the long-press timeout.
 */
public class ViewWithTouchEvents extends RelativeLayout {

    public enum Action { DOWN, UP, MOVE, CANCEL, LONG }

    public static class Event {
        public Action action;
        // whether the finger is within the view's bounds
        public boolean isInside;
        public MotionEvent event;
        // screen coordinates of the finger now and at DOWN
        public int posX;
        public int posY;
        public int startX;
        public int startY;
    }

    private final d_2<Event> subject = new d_2<>();
    private MotionEvent down;
    /**
     * Runs on the view's message queue after the timeout and republishes the stored DOWN, so a
     * LONG event's position equals its start position.
     */
    private final Runnable longPress = () -> publish(Action.LONG, down);

    public ViewWithTouchEvents(Context context) {
        super(context);
    }

    public d_2<Event> getSubject() {
        return subject;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A copy is kept because the framework may reuse the MotionEvent it passes in once
                // dispatch returns.
                down = MotionEvent.obtain(event);
                publish(Action.DOWN, event);
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                publish(Action.MOVE, event);
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                publish(Action.UP, event);
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                publish(Action.CANCEL, event);
                break;
        }
        return true;
    }

    private void publish(Action action, MotionEvent motionEvent) {
        Event e = new Event();
        e.action = action;
        // Each Event gets its own copy, so subscribers can read it after this touch has been
        // dispatched.
        e.event = MotionEvent.obtain(motionEvent);
        // getX and getY are relative to this view, and the right and bottom edges count as
        // outside: with a width of 100, x = 100 is outside.
        e.isInside = motionEvent.getX() >= 0 && motionEvent.getX() < getWidth() && motionEvent.getY() >= 0 && motionEvent.getY() < getHeight();
        e.posX = (int) motionEvent.getRawX();
        e.posY = (int) motionEvent.getRawY();
        e.startX = (int) down.getRawX();
        e.startY = (int) down.getRawY();
        subject.k(e);
    }
}
