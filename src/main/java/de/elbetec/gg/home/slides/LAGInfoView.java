/*
 * Lists information documents grouped under their categories. The constructor first requests a
 * backend document refresh whose result goes to refreshOnTrigger, which fires trigger again.
 * Trigger firings and document or message update notifications from AppService both lead to
 * loadDatabaseParcel, which reads every category and document from the local database into a
 * parcel. applyItems then rebuilds the adapter rows from that parcel: a general info row, then
 * each category header followed by its documents.
 */
package de.elbetec.gg.home.slides;

import android.content.Context;
import android.util.Log;
import android.widget.ListView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.common.services.BackendService;
import de.elbetec.gg.common.services.DatabaseService;
import de.elbetec.gg.home.slides.lagDocuments.CategoryPath;
import de.elbetec.gg.home.slides.lagDocuments.GeneralInfoPath;
import de.elbetec.gg.home.slides.lagDocuments.LAGInfoPath;
import de.elbetec.gg.model.Category;
import de.elbetec.gg.model.Document;
import de.elbetec.gg.ui.buttons.WideWhiteButton;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.json.JSON;
import de.elbetec.libs.common.list.ListAdapter;
import de.elbetec.libs.common.list.ListPath;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.ListHelper;

import java.util.ArrayList;
import java.util.List;

import u2.d_2;

public class LAGInfoView extends NavigatorContentView
{
    protected static final String TAG = "LAGInfo:";
    private YLayout childrenList;
    private WideWhiteButton createCodeButton;
    private YLayout partnersList;
    private ListAdapter adapter = new ListAdapter();
    private YLayout listContainer;
    private final ListView lv;
    /**
     * Fired with 0 by the constructor and with 1 by refreshOnTrigger; each firing leads to a
     * database reload.
     */
    private d_2 trigger = new d_2();
    private ArrayList<Document> docs = new ArrayList<>();
    private ArrayList<Category> cats = new ArrayList<>();

    public LAGInfoView(Context context)
    {
        super(context);
        setFlex(1);
        configure(s -> applyFillLayout((YLayout)s));
        type = Navigator.ContentViewType.information;
        YLayout searchHolder = new YLayout(context);
        searchHolder.configure(s -> applyListStyle((YLayout)s));
        appendChild(searchHolder);


        YTextView headerView = new YTextView(context);
        headerView.applyStyles("label.header_gray");
        headerView.setText(CommonUtils.i18n("Informationen"));
        headerView.configure(s -> applySectionMargins((YLayout)s));

        YTextView hintView = new YTextView(context);
        hintView.applyStyles("label");
        hintView.setText(CommonUtils.i18n("lag_info_subtitle"));
        hintView.configure(s -> applyItemMargins((YLayout)s));

        lv = new ListView(context);
        lv.setDividerHeight(0);
        lv.setDivider(null);

        lv.setAdapter(adapter);

        // Wraps lv so it can take part in the Yoga layout and stretch with flex 1.
        listContainer = new YLayout(lv);
        listContainer.setFlex(1);

        searchHolder.appendChild(listContainer);

        // initial load
        m2.c initialLoadObserver = new m2.c(s -> refreshOnTrigger((RxParcel)s), k2.b_2.e, k2.b_2.c);
        // Starts from an empty string only to kick off the backend refresh in refreshDocuments.
        f2.b_2.g("").i(t2.e_2.b)
                .c(s -> refreshDocuments((String)s))
                .l(initialLoadObserver);
        disposables.add(initialLoadObserver);

        // on refresh
        n2.p_2 documentUpdates = new n2.p_2(Registry.getInstance().resolve(AppService.class).subject, s -> isDocumentsUpdateParcel((RxParcel)s), 0);
        n2.k_2 refreshRequests = new n2.k_2(documentUpdates, s -> getRefreshKey((RxParcel)s), 1);
        // Errors and completion go to empty handlers, so only a successful load changes the list.
        m2.c refreshObserver = new m2.c(s -> applyItems((RxParcel)s), s -> ignoreErrorBody((Throwable)s), () -> noAction());
        f2.b_2.h(trigger, refreshRequests)
                .i(t2.e_2.b)
                .c(s -> loadDatabaseParcel((Integer)s))
                .i(e2.c.a())
                .l(refreshObserver);
        disposables.add(refreshObserver);

        // Fired only after refreshObserver is wired, so the first load from the database can reach
        // applyItems.
        trigger.k(0);
    }

    static void applyFillLayout(YLayout yl)
    {
        yl.setFlex(1);
    }

    /**
     * Centered full-size column capped at 500 dp, stretching children to its width.
     */
    static void applyListStyle(YLayout target)
    {
        target.setAlignSelf(YogaAlign.CENTER);
        target.setWidthPercent(100);
        target.setHeightPercent(100);
        target.setFlexDirection(YogaFlexDirection.COLUMN);
        target.setAlignItems(YogaAlign.STRETCH);
        target.setMaxWidth(LayoutUtils.dp(500));
    }

    static void applyItemMargins(YLayout target)
    {
        target.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        target.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
    }

    static void applySectionMargins(YLayout target)
    {
        target.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
        target.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(15));
        target.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
    }

    static f2.c refreshDocuments(String trigger)
    {
        return Registry.getInstance().resolve(BackendService.class).refreshDocumentsRX();
    }

    static Integer getRefreshKey(RxParcel trigger)
    {
        // Constant for every parcel, so all update notifications map to the same key.
        return 55;
    }

    static f2.c loadDatabaseParcel(Integer key)
    {
        RxParcel parcel = new RxParcel("refresh", RxParcel.Type.WAIT);
        List categories = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getCategoryDao().loadAll();
        List documents = Registry.getInstance().resolve(DatabaseService.class).getDefSession().getDocumentDao().loadAll();
        // These meta keys must match the ones applyItems reads back.
        parcel.setMeta("documents", documents);
        parcel.setMeta("categories", categories);
        Log.d(TAG, "amount of items on database: categories: " + categories.size() + " documents: " + documents.size());
        return f2.b_2.g(parcel);
    }

    void applyItems(RxParcel items)
    {
        // Both lists must be present, as set by loadDatabaseParcel.
        ArrayList<Category> cats = items.gettMeta("categories");
        ArrayList<Document> docs = items.gettMeta("documents");

        Log.d(TAG, "amount of items on database: categories: " + cats.size() + " documents: " + docs.size());

        ArrayList<ListPath> listItems = new ArrayList<>();
        ArrayList<CategorySection> sections = new ArrayList<>();

        // The general info row always comes first, before any category.
        GeneralInfoPath generalInfo = new GeneralInfoPath();
        generalInfo.text = CommonUtils.i18n("lag_info_subtitle");

        listItems.add(generalInfo);

        // One section per category, kept in the order loaded, so categories without documents
        // still get a header.
        for(Category cat : cats) {
            CategoryPath catView = new CategoryPath();
            catView.catName = cat.name;
            catView.catId = cat.id;

            sections.add(new CategorySection(cat.id, catView, new ArrayList<Document>()));
        }

        for(Document doc : docs) {
            // Example: categories 1 and 2 with documents d1 in 2, d2 in 1 and d3 in 7 give rows
            // info, header 1, d2, header 2, d1; d3 matches no section and is left out.
            CategorySection cs = ListHelper.find(sections, section -> matchesCategorySection(doc, section));
            if(cs != null)
                cs.documents.add(doc);
        }

        for(CategorySection cs : sections) {
            listItems.add(cs.view);

            for(Document doc : cs.documents) {
                LAGInfoPath llv = new LAGInfoPath(doc);
                listItems.add(llv);
            }
        }

        adapter.setItems(listItems);
        adapter.notifyDataSetChanged();
    }

    static void ignoreErrorBody(Throwable error)
    {
    }

    static void noAction()
    {

    }

    void refreshOnTrigger(RxParcel rxParcel)
    {
        // Runs when the initial backend refresh emits, so the list reloads from the database
        // afterwards.
        trigger.k(1);
    }

    @Override
    public JSON getState()
    {
        return super.getState();
    }

    @Override
    public void onAttachToNavigator(Navigator navigator)
    {
        super.onAttachToNavigator(navigator);

        // Uses a fixed localized title and hides the right button and bottom bar while this view
        // is shown.
        this.navigator.titleBar.setTitle(CommonUtils.i18n("lag_info_title"));
        navigator.titleBar.setRightButtonVisible(false);
        navigator.setBottomBarEnabled(false);
    }

    @Override
    public void onLayoutSet()
    {
        super.onLayoutSet();
    }

    @Override
    public void setState(JSON state)
    {
        super.setState(state);

        // Only the title is restored here; getState adds no list data of its own.
        navigator.titleBar.setTitle(CommonUtils.i18n("lag_info_title"));
    }

    static boolean isDocumentsUpdateParcel(RxParcel s)
    {
        // Comparing from the literal side keeps a null message from throwing; any other message is
        // ignored.
        return "updated_documents".equals(s.message) || "updated_messages".equals(s.message);
    }

    static boolean matchesCategorySection(Document doc, CategorySection cs)
    {
        // Long.equals compares values, so ids match even when boxed as different objects; a null
        // document category never matches.
        return cs.category.equals(doc.categoryId);
    }

    /**
     * Groups a category's header row with the documents assigned to it while applyItems builds the
     * list.
     */
    public static class CategorySection
    {
        public Long category;
        public CategoryPath view;
        public ArrayList<Document> documents;


        public CategorySection(Long cat, CategoryPath dj, ArrayList<Document> docs)
        {
            category = cat;
            view = dj;
            documents = docs;
        }
    }
}
