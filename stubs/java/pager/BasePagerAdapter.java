// Stand-in for androidx.viewpager.widget.PagerAdapter under the name pager.BasePagerAdapter that
// GroupsPagerAdapter extends: the PagerAdapter stand-in.
package pager;

import androidx.viewpager.widget.PagerAdapter;

public abstract class BasePagerAdapter extends PagerAdapter {
}
