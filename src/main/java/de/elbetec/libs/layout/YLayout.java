package de.elbetec.libs.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaNodeJNIFinalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A Yoga node mirrored into the view tree: each node's view sits in the nearest ancestor view that
 * can hold views, and apply() writes the computed frames into the views' layout params. A node may
 * have no view; its children's views then sit in its ancestor's view, offset by its position.
 */
public class YLayout extends YogaNodeJNIFinalizer {

    public View view;
    /**
     * Kept in the same order as the Yoga children, so an index here is also the Yoga index.
     */
    public List<YLayout> children = new ArrayList<>();
    public boolean applied = false;
    // the size the tree was last calculated in, reused by applyToChildren
    private float ownerWidth = Float.NaN;
    private float ownerHeight = Float.NaN;

    public interface YLayoutConfigurator {
        void configure(YLayout l);
    }

    /**
     * A node without a view.
     */
    public YLayout() {
    }

    /**
     * A node with its own container view.
     */
    public YLayout(Context ctx) {
        // RelativeLayout's params are margin params, so place() can position the child views by
        // their margins.
        this(new RelativeLayout(ctx));
    }

    /**
     * A node for the given view; a YView is linked back to this node. A text view (the EditText of
     * a form field) is measured by its content, as a YTextView is.
     */
    public YLayout(View view) {
        this.view = view;
        // Text has a size that Yoga cannot work out itself, so the view measures it.
        if (view instanceof TextView) canBeDirty();
        if (view instanceof YView) {
            ((YView) view).layout = this;
            ((YView) view).onAttachToLayout();
        }
    }

    public void configure(YLayoutConfigurator configurator) {
        configurator.configure(this);
    }

    public void applyStyles(String style) {
        Theme.getInstance().apply(view, style);
    }

    public Context getContext() {
        return view != null ? view.getContext() : null;
    }

    public void appendChild(YLayout child) {
        // The child joins the Yoga tree before attach(), because attach() may walk up from the
        // child through getOwner() to find a host.
        addChildAt(child, children.size());
        children.add(child);
        attach(child);
    }

    public void appendChild(List<YLayout> list) {
        for (YLayout child : list) {
            appendChild(child);
        }
    }

    public void removeChild(YLayout child) {
        // Removing by index keeps the Yoga children in step with this list.
        int i = children.indexOf(child);
        if (i < 0) return;
        children.remove(i);
        removeChildAt(i);
        child.detach();
    }

    public void removeChildren() {
        while (!children.isEmpty()) {
            // Removes from the end, so each removal leaves the remaining indices unchanged.
            removeChild(children.get(children.size() - 1));
        }
    }

    // The nearest view that holds child views: this node's own, else an ancestor's.
    private ViewGroup host() {
        if (view instanceof ViewGroup) return (ViewGroup) view;
        YLayout parent = (YLayout) getOwner();
        return parent != null ? parent.host() : null;
    }

    // Adds the child's view, and the views under a child that holds none, to the host view. Without
    // a host yet, this happens when this node joins a tree with views.
    private void attach(YLayout child) {
        ViewGroup host = host();
        if (host == null) return;
        // A view that already has a parent is not added again; addView would throw for it.
        if (child.view != null && child.view.getParent() == null) host.addView(child.view);
        // A child with its own ViewGroup holds its children's views itself. Only a viewless or
        // leaf child passes them on to this host.
        if (!(child.view instanceof ViewGroup)) {
            for (YLayout c : child.children) child.attach(c);
        }
    }

    private void detach() {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        // A node that holds its own views takes them along when its view is removed.
        if (!(view instanceof ViewGroup)) {
            for (YLayout c : children) c.detach();
        }
    }

    public YLayout getTopmostYLayout() {
        YLayout top = this;
        while (top.getOwner() != null) top = (YLayout) top.getOwner();
        return top;
    }

    @Override
    public void calculateLayout(float width, float height) {
        // Stored so applyToChildren can lay the tree out again at the same size.
        ownerWidth = width;
        ownerHeight = height;
        super.calculateLayout(width, height);
    }

    /**
     * Writes the computed frames of this node and its subtree into the views' layout params.
     */
    public void apply() {
        float x = getLayoutX(), y = getLayoutY();
        // Margins are relative to the nearest view that holds this view, so the offsets of
        // viewless ancestors are added. E.g. a node at x 10 inside a viewless parent at x 20 gets
        // a margin of 30.
        for (YLayout p = (YLayout) getOwner(); p != null && !(p.view instanceof ViewGroup); p = (YLayout) p.getOwner()) {
            x += p.getLayoutX();
            y += p.getLayoutY();
        }
        place(x, y);
    }

    /**
     * Applies the layout with the root's view forced to the given height in pixels (list cells).
     */
    public void applyWithHeight(int height) {
        apply();
        // Only the root view's params change; the Yoga frame keeps its computed height.
        view.getLayoutParams().height = height;
    }

    /**
     * Lays the whole tree out again in the size it was last calculated in (or its root view's size)
     * and applies it below the root, e.g. after a text or a node's display changed.
     */
    public void applyToChildren() {
        YLayout top = getTopmostYLayout();
        float width = top.ownerWidth, height = top.ownerHeight;
        // Before any calculateLayout the stored size is NaN. The root view's size is used once the
        // view has been measured; otherwise Yoga lays out with the size left undefined.
        if (Float.isNaN(width) && top.view != null && top.view.getWidth() > 0) {
            width = top.view.getWidth();
            height = top.view.getHeight();
        }
        top.calculateLayout(width, height);
        // The root itself is not placed again; only the nodes under it get new frames.
        for (YLayout child : top.children) {
            child.apply();
        }
    }

    // x and y: this node's position in the view holding its view
    private void place(float x, float y) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A view without params gets margin params, so its position can be set.
            if (params == null) params = new ViewGroup.MarginLayoutParams(0, 0);
            // Truncates, e.g. a width of 10.7 becomes 10.
            params.width = (int) getLayoutWidth();
            params.height = (int) getLayoutHeight();
            // With params of another kind only the size is set, not the position.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).leftMargin = (int) x;
                ((ViewGroup.MarginLayoutParams) params).topMargin = (int) y;
            }
            view.setLayoutParams(params);
        }
        boolean holdsViews = view instanceof ViewGroup;
        for (YLayout child : children) {
            // Inside a view that holds views, children start from 0. Otherwise they carry this
            // node's offset.
            child.place((holdsViews ? 0 : x) + child.getLayoutX(), (holdsViews ? 0 : y) + child.getLayoutY());
        }
        // Set after the subtree is placed, so onLayoutSet already sees the children positioned.
        applied = true;
        onLayoutSet();
    }

    /**
     * Called after apply() wrote this node's frame.
     */
    public void onLayoutSet() {
    }

    public ViewGroup.MarginLayoutParams getLayoutParams() {
        return view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) view.getLayoutParams() : null;
    }

    /**
     * Lets the view measure this leaf, so that dirty() after a change of its content resizes it.
     */
    public void canBeDirty() {
        // Only for leaves: Yoga does not allow a measure function on a node that has children.
        setMeasureFunction(this::measureView);
    }

    private long measureView(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
        // A node without a view takes no space.
        if (view == null) return YogaMeasureOutput.make(0, 0);
        view.measure(measureSpec(width, widthMode), measureSpec(height, heightMode));
        return YogaMeasureOutput.make(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static int measureSpec(float size, YogaMeasureMode mode) {
        // UNDEFINED lets the view take its natural size.
        if (mode == YogaMeasureMode.UNDEFINED) return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Truncates the size. AT_MOST lets the view come out smaller.
        return View.MeasureSpec.makeMeasureSpec((int) size, mode == YogaMeasureMode.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }

    /**
     * Shows the view in the place the layout keeps for it, without laying out again.
     */
    public void show() {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the view; the layout still keeps its place, so show() needs no new layout.
     */
    public void hide() {
        if (view != null) view.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        // Needs a view, since both the context and the window token come from it.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
