package de.elbetec.gg.ui.diverse;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import u2.DateSubject;

// tracks swipes to the right and publishes the touch x position (0 on down, -1 on up)
public class ScreenEdge extends View {
    private static final String TAG = "gesture:";
    private int initialX = 0;
    public DateSubject subject = new DateSubject();

    public ScreenEdge(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() with no mask means pointer-indexed actions from multi-touch do not match
        // these cases.
        int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {

                initialX = (int) event.getX();
                subject.emit(0);

            } else if (action == MotionEvent.ACTION_MOVE) {

                int x = (int)event.getX();
                // check if we got moving to the right
                if ((x - initialX) > 0 && x > 3) {
                    subject.emit(x);
                }

            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                subject.emit(-1);
            }

        // Always consuming the event keeps later MOVE and UP events coming to this view.
        return true;
    }
}
