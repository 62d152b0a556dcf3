// Stand-in for androidx.viewpager.widget.ViewPager (AndroidX viewpager, an AAR): a ViewGroup that
// shows its adapter's current page at full size, keeps the pages within the offscreen limit added
// beside it (pageMargin apart), and turns the page on a horizontal swipe of a quarter width.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final SparseArray<Object> items = new SparseArray<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private int current = 0;
    private int offscreenPageLimit = 1;
    private int pageMargin = 0;
    private float downX;

    public ViewPager(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        current = 0;
        populate();
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void setPageMargin(int margin) {
        pageMargin = margin;
        requestLayout();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private void selectPage(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;
        current = position;
        populate();
        // Only onPageSelected reaches the listeners in this stub; ViewPager also reports
        // onPageScrolled and onPageScrollStateChanged while a page moves.
        for (OnPageChangeListener listener : listeners) listener.onPageSelected(position);
    }

    // destroys the pages beyond the offscreen limit and instantiates the missing ones within it
    private void populate() {
        if (adapter == null) return;
        int first = Math.max(0, current - offscreenPageLimit);
        int last = Math.min(adapter.getCount() - 1, current + offscreenPageLimit);
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if (position < first || position > last) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (items.get(position) == null) items.put(position, adapter.instantiateItem(this, position));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = current;
            for (int j = 0; j < items.size(); j++) {
                if (adapter.isViewFromObject(child, items.valueAt(j))) position = items.keyAt(j);
            }
            int left = (position - current) * (width + pageMargin);
            child.layout(left, 0, left + width, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // The page turns at once on release and is judged by distance alone, unlike ViewPager,
            // which also weighs fling velocity and animates the scroll to the new page.
            if (Math.abs(dx) > getWidth() / 4f) selectPage(dx < 0 ? current + 1 : current - 1);
        }
        return true;
    }
}
