/*
 * Keeps a root layout node sized to the activity's content view. attachLayoutListeners registers a
 * global layout listener on the root's view. On each pass, that listener finds the nearest
 * ancestor with the content id and sends its width and height to the change listener, but only if
 * the size differs from the last one seen. By default the change listener calculates the root's
 * layout for that size and applies it.
 */
package de.elbetec.libs.layout;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

public class YogaHolder {
    public YLayout root;
    private static final String TAG = "yoga:";
    private LayoutChangedListener listener = new LayoutChangedListener() {
        @Override
        public void changed(int w, int h) {
            root.calculateLayout(w, h);
            root.apply();
        }
    };
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Last size sent on; starting at 0x0, a first pass with a zero-sized parent is skipped.
        private int oldH = 0;
        private int oldW = 0;
        @Override
        public void onGlobalLayout() {
            int w = 0, h = 0;
            View parent = findParent();
            if (parent == null) {
                return;
            }
            h = parent.getHeight();
            w = parent.getWidth();
            if (h == this.oldH && w == this.oldW) {
                return;
            }
            Log.d(TAG, "on global layout, new dimensions: " + w + "x" + h);
            this.oldH = h;
            this.oldW = w;

            listener.changed(w, h);
        }
    };

    public void attachLayoutListeners() {
        // With no root, nothing is registered, so no size changes arrive.
        if(this.root==null)return;
        this.root.view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        Log.d(TAG, "layout listener added");
    }

    public View findParent() {
        ViewParent parent = this.root.view.getParent();
        while (parent instanceof View) {
            final View p = (View) parent;
            // Stops at the first ancestor with the content id; returns null if the chain ends
            // first, for example when the view is detached.
            if (p.getId() == android.R.id.content) {
                return p;
            }
            // walk up the hierarchy until the content view is found
            parent = p.getParent();
        }
        return null;
    }

    /**
     * Replaces the default, so the root is only calculated and applied if the new listener does
     * it.
     */
    public void setLayoutChangedListener(LayoutChangedListener listener) {
        this.listener = listener;
    }

    public interface LayoutChangedListener {
        void changed(int w, int h);
    }

}
