/*
 * Shows a static text page read from an XML asset inside a centered scroll panel. loadFile turns
 * the root's title attribute into the title bar text and each h1, h2, b or p child into a styled
 * text view appended to cont. getState saves the file and scroll offset, and setState reads both
 * back, reloads the file and leaves onLayoutSet to scroll to the saved offset once layout is done.
 */
package de.elbetec.gg.home.slides;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.LinkMovementMethod;
import de.elbetec.libs.utils.Utils;

public class InfoView extends NavigatorContentView
{
    private static final String TAG = "lo:";
    private YLayout cont;
    private ScrollViewWithPanel scroll;
    /**
     * Saved vertical scroll offset in pixels; stays 0 unless setState supplies one, and is only
     * applied by restoreScrollPosition.
     */
    private int scrollPosition = 0;
    /**
     * Taken from the root node's title attribute; null until a file has been loaded.
     */
    private String title;
    private String file;

    public InfoView(Context ctx, String filename, Navigator.ContentViewType type)
    {
        // The other constructor builds the scroll panel and cont first, so loadFile has a
        // container to fill.
        this(ctx);

        this.type = type;
        this.file = filename;

        loadFile();
    }

    /**
     * Leaves the page empty; content appears only once setState provides a file name and loads it.
     */
    public InfoView(Context ctx)
    {
        super(ctx);
        setFlex(1);


        scroll = new ScrollViewWithPanel(ctx);
        appendChild(scroll);

        scroll.panel.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        scroll.panel.setAlignItems(YogaAlign.CENTER);

        cont = new YLayout();
        cont.configure(s -> applyContentLayout((YLayout)s));
        scroll.panel.appendChild(cont);
    }

    static void applyContentLayout(YLayout target)
    {
        // side margin will be added by the container

        target.setMaxWidth(LayoutUtils.dp(500));
        // Full width up to the 500 dp cap, so wide screens get a centered column.
        target.setWidthPercent(100);
        target.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(30));
    }

    void restoreScrollPosition()
    {
        // Scrolls vertically only; x is pinned to 0.
        scroll.getScrollView().scrollTo(0, scrollPosition);
    }

    private void loadFile()
    {
        // A file value of about reads data/about.xml; a null result skips parsing, leaving the
        // page and the title empty.
        String data = Filesystem.getAssetContent(getContext(), "data/" + file + ".xml");
        if(data != null) {
            Node n = Node.parse(data);
            title = n.getAttribute("title");
            for (Node child : n.children) {
                // Children are added in document order, and tags other than h1, h2, b and p are
                // skipped.
                switch (child.name) {
                    case "h1":
                        YTextView headerView = new YTextView(view.getContext());
                        headerView.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(20));
                        headerView.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
                        headerView.setText(child.value);
                        headerView.applyStyles("label.header_text");
                        cont.appendChild(headerView);
                        break;
                    case "h2":
                        YTextView headerView2 = new YTextView(view.getContext());
                        headerView2.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
                        headerView2.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
                        headerView2.setText(child.value);
                        headerView2.applyStyles("label.header_gray.bold");
                        cont.appendChild(headerView2);
                        break;
                    case "b":
                        YTextView labelView = new YTextView(view.getContext());
                        labelView.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
                        labelView.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
                        labelView.setText(child.value);
                        labelView.applyStyles("label.bold");
                        cont.appendChild(labelView);
                        break;
                    case "p":
                        YTextView pView = new YTextView(view.getContext());
                        pView.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
                        pView.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
                        Log.d(TAG, "got content: " + child.value);
                        // Only p bodies are parsed as HTML and given a link movement method, so
                        // their links respond to taps; header and bold rows show plain text.
                        pView.setText(Utils.htmlToSpanned(child.value));
                        LinkMovementMethod lkm_pInfo = LinkMovementMethod.newInstance();
                        lkm_pInfo.transparent = true;
                        pView.getTextView().setMovementMethod(lkm_pInfo);
                        pView.applyStyles("label");
                        cont.appendChild(pView);
                        break;
                }
            }
        }
    }

    @Override
    public JSON getState()
    {
        JSON state = super.getState();
        try {
            state.put("file", file);
            // The keys file and scroll written here are the ones setState reads back.
            state.put("scroll", scroll.getScrollView().getScrollY());
        } catch (Exception e) {
        }
        return state;
    }

    @Override
    public void onAttachToNavigator(Navigator navigator)
    {
        super.onAttachToNavigator(navigator);

        // Keeps the current title bar text when no title was loaded.
        if(title != null)
            this.navigator.titleBar.setTitle(title);
        navigator.titleBar.setRightButtonVisible(false);
        navigator.setBottomBarEnabled(false);
    }

    @Override
    public void onLayoutSet()
    {
        super.onLayoutSet();

        Log.d(TAG, "layout set, got scroll: " + scrollPosition);

        // restore the saved scroll position in a later pass of the message loop
        scroll.getScrollView().post(() -> restoreScrollPosition());
    }

    @Override
    public void setState(JSON state)
    {
        super.setState(state);

        // Both keys must be present, as written by getState, since their values are read directly.
        file = state.getChild("file").stringValue();
        scrollPosition = state.getChild("scroll").integerValue();

        loadFile();

        // Relies on navigator already being set when state is restored.
        navigator.titleBar.setTitle(title);
        navigator.setBottomBarEnabled(false);
    }
}
