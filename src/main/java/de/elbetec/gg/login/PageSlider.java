/*
 * Shows six fixed intro slides in a ViewPager that is wrapped as a YLayout. Every slide is built
 * once in the constructor and kept in the adapter's list. The pager asks the adapter to attach a
 * slide when its page is needed and to detach it when the page leaves the kept range, so the same
 * view objects are reused.
 */
package de.elbetec.gg.login;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.elbetec.gg.R;
import de.elbetec.gg.login.slides.PageSlide;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

public class PageSlider extends YLayout {
    private static final String TAG = "slider:";
    private SlidesPagerAdapter adapter = new SlidesPagerAdapter();

    public PageSlider(Context context) {
        super(new ViewPager(context));
        ((ViewGroup) view).setClipChildren(true);
        adapter.addSlide(new PageSlide(context,"", "login_offer_lag", R.drawable.image_connected_devices));
        adapter.addSlide(new PageSlide(context,"", "", R.drawable.image_logo));
        adapter.addSlide(new PageSlide(context,"login_calendar", "login_info_calendar", "icon_calendar"));
        adapter.addSlide(new PageSlide(context,"login_chat", "login_info_chat", "icon_chat"));
        adapter.addSlide(new PageSlide(context,"login_docs", "login_info_docs", "icon_docs"));
        adapter.addSlide(new PageSlide(context,"login_hints", "login_info_hints", "icon_info"));

        getViewPager().setAdapter(adapter);
        // Keeps one page on each side of the current one attached, so at most three slides are in
        // the pager at once.
        getViewPager().setOffscreenPageLimit(1);
				getViewPager().setPageMargin(LayoutUtils.dp(20));

    }

    public int getCount() {
        return adapter.getCount();
    }

    public static class SlidesPagerAdapter extends PagerAdapter {
        private List<PageSlide> slides = new ArrayList<>();

        private SlidesPagerAdapter() {}

        public void addSlide(PageSlide slide) {
            slides.add(slide);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Detaching here is needed because a slide is added again on a later instantiateItem,
            // and Android refuses to add a view that still has a parent.
            if (object instanceof PageSlide) {
                container.removeView((PageSlide) object);
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Log.d(TAG,"view requested: " + position);
            // The position indexes the list directly; the pager asks only for positions below
            // getCount.
            PageSlide pageSlide = slides.get(position);
            container.addView(pageSlide);
            return pageSlide;
        }
    }


    /**
     * The cast holds because the constructor passes a ViewPager to super.
     */
    public ViewPager getViewPager() {
        return (ViewPager) view;
    }
}
