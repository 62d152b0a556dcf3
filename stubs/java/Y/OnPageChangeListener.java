// Stand-in for ViewPager.OnPageChangeListener under the name Y.OnPageChangeListener that DotBar
// imports: the ViewPager stand-in's listener, so a DotBar can be added to a pager.
package Y;

import androidx.viewpager.widget.ViewPager;

public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
}
