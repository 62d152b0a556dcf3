/*
 * Builds a small tree of YLayout nodes, calculates a 300 × 400 layout and applies it. assertFrame
 * then checks the frame each node stores in its MarginLayoutParams: margins for position, width
 * and height for size. Next, Android's measure and layout pass runs to confirm the views take
 * those frames. Finally the test hides one node and reads the frames again.
 */
package de.elbetec.libs.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLayoutTest {

    @Test
    public void treeIsLaidOutByItsFlexRulesIntoItsViews() {
        Context ctx = RuntimeEnvironment.getApplication();
        YLayout root = new YLayout(ctx);
        root.setPadding(YogaEdge.ALL, 10);
        YLayout header = new YLayout(ctx);
        header.setFlexDirection(YogaFlexDirection.ROW);
        header.setHeight(40);
        root.appendChild(header);
        YLayout left = new YLayout(ctx);
        left.setWidth(50);
        header.appendChild(left);
        YTextView title = new YTextView(ctx);
        title.setText("Kalender");
        title.setFlex(1);
        header.appendChild(title);
        YLayout right = new YLayout(ctx);
        right.setWidth(30);
        right.setMargin(YogaEdge.LEFT, 5);
        header.appendChild(right);
        YLayout body = new YLayout(ctx);
        body.setFlex(1);
        root.appendChild(body);
        // a node without a view, given its child before it joins the tree
        YLayout group = new YLayout();
        group.setPadding(YogaEdge.ALL, 5);
        YLayout item = new YLayout(ctx);
        item.setHeight(20);
        group.appendChild(item);
        body.appendChild(group);
        YLayout overlay = new YLayout(ctx);
        overlay.setPositionType(YogaPositionType.ABSOLUTE);
        overlay.setPosition(YogaEdge.RIGHT, 0);
        overlay.setPosition(YogaEdge.BOTTOM, 0);
        overlay.setWidth(100);
        overlay.setHeight(50);
        root.appendChild(overlay);

        root.calculateLayout(300, 400);
        root.apply();

        // Root padding 10 puts the header at (10, 10) with width 300 − 2 × 10 = 280 and the set
        // height 40.
        assertFrame(header, 10, 10, 280, 40);
        // the title grows into what left and right leave
        assertFrame(title, 50, 0, 195, 40);
        // Right starts at 50 + 195 + 5 = 250, where 195 is what the title gets: 280 − 50 − 5 − 30.
        assertFrame(right, 250, 0, 30, 40);
        // Body flexes to 400 − 2 × 10 − 40 = 340 below the header at 10 + 40 = 50; the absolute
        // overlay takes no room in the column.
        assertFrame(body, 10, 50, 280, 340);
        // Group has no view, so item's view must hang directly in body's view. Group's padding 5
        // appears as item's offset (5, 5) and width 280 − 2 × 5 = 270.
        assertSame(body.view, item.view.getParent());
        assertFrame(item, 5, 5, 270, 20);
        // Pinned to the root's right and bottom: 300 − 100 = 200 and 400 − 50 = 350.
        assertFrame(overlay, 200, 350, 100, 50);

        // the views take these frames in Android's layout pass
        root.view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.view.layout(0, 0, 300, 400);
        assertEquals(Arrays.asList(50, 195, 40), Arrays.asList(title.view.getLeft(), title.view.getWidth(), title.view.getHeight()));
        assertEquals(Arrays.asList(5, 5), Arrays.asList(item.view.getLeft(), item.view.getTop()));

        // a node set to display none gives its space to the others
        left.setDisplay(YogaDisplay.NONE);
        // With left hidden, the title starts at 0 and grows to 280 − 5 − 30 = 245, while left's
        // frame reads all zeros.
        title.applyToChildren();
        assertFrame(title, 0, 0, 245, 40);
        assertFrame(left, 0, 0, 0, 0);
    }

    private static void assertFrame(YLayout node, int left, int top, int width, int height) {
        ViewGroup.MarginLayoutParams p = node.getLayoutParams();
        assertEquals(Arrays.asList(left, top, width, height), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height));
    }
}
