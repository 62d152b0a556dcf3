/*
 * ViewPager adapter over a fixed list of YPage views. Each page is both the view added to the
 * container and the key object returned, so isViewFromObject compares by identity.
 */
package de.elbetec.gg.ui.formrenderer;

import androidx.viewpager.widget.PagerAdapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.elbetec.libs.layout.YPage;

import java.util.ArrayList;
import java.util.List;

public class GroupsPagerAdapter extends PagerAdapter {

  private static final String TAG = "frm:";
  private List<YPage> pages = new ArrayList<YPage>();

  public GroupsPagerAdapter(List<YPage> _pages) {
    // Copies the caller's list, so later changes to that list do not reach the pager.
    pages.addAll(_pages);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  public YPage getPage(int slidoIndex) {
    // Throws IndexOutOfBoundsException for an index outside 0..getCount()-1.
    return pages.get(slidoIndex);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Log.d(TAG, "view requested: " + position);
    YPage currentPage = pages.get(position);
    container.addView(currentPage);
    return currentPage;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
