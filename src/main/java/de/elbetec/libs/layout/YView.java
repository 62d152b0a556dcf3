/*
 * RelativeLayout that clips its children and owns a layout node, created on the first getLayout
 * call. onAttachToLayout is an empty hook.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.widget.RelativeLayout;

public class YView extends RelativeLayout {

    public YLayout layout;

    public YView(Context ctx) {
        super(ctx);
        setClipChildren(true);
    }

    public void onAttachToLayout() {
    }

    public YLayout getLayout() {
        if (layout == null) {
            layout = new YLayout(this);
        }
        return layout;
    }
}
