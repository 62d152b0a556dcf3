/*
 * onTouchEvent sends each touch either to the framework's link handling or to the parent view.
 * isOnLink maps the touch point through the text layout to a character offset and looks for a
 * ClickableSpan there. The only state is the transparent flag, which is false by default and then
 * keeps the plain link behaviour.
 */
package de.elbetec.libs.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Link movement method that, when transparent, hands touches outside a link on to the parent
 * view, so a row around the text stays tappable while its links stay clickable.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

    public boolean transparent = false;

    public static LinkMovementMethod newInstance() {
        return new LinkMovementMethod();
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Normal handling applies when the method is not transparent, when the parent is not a
        // View, or when a link is hit.
        if (!transparent || !(widget.getParent() instanceof View) || isOnLink(widget, buffer, event))
            return super.onTouchEvent(widget, buffer, event);
        MotionEvent parentEvent = MotionEvent.obtain(event);
        // Moves the point from the TextView's coordinates into the parent's: x = 5 in a view whose
        // left is 20 becomes 25.
        parentEvent.offsetLocation(widget.getLeft(), widget.getTop());
        boolean handled = ((View) widget.getParent()).onTouchEvent(parentEvent);
        // The copy belongs to this method, so it is recycled once the parent has returned.
        parentEvent.recycle();
        return handled;
    }

    private static boolean isOnLink(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null)
            return false;
        // Text-layout coordinates are found by removing the padding and adding the current scroll.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        // The offset snaps to the nearest character, so a touch past a line's end maps to that
        // line's last offset.
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        return buffer.getSpans(offset, offset, ClickableSpan.class).length != 0;
    }
}
