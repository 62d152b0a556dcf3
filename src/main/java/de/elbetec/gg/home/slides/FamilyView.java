/*
 * Builds the family screen: a scrollable column, capped at 500 dp, with a children header and
 * list, an add-child button, a partners header and list, and two code buttons. The layout is built
 * once in the constructor. After that only the two list containers change: updateChildren rebuilds
 * them each time the user service's subject delivers a User. Button handlers start other
 * activities through navigator.controller, so they rely on the navigator field inherited from
 * NavigatorContentView. onAttachToNavigator sets up the title bar and wires its right button to an
 * info fly-out.
 */
package de.elbetec.gg.home.slides;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.services.UserService;
import de.elbetec.gg.home.AddChildController;
import de.elbetec.gg.home.CreateCodeController;
import de.elbetec.gg.home.GotCodeController;
import de.elbetec.gg.home.ui.FamilyMemberView;
import de.elbetec.gg.model.Child;
import de.elbetec.gg.model.Partner;
import de.elbetec.gg.model.User;
import de.elbetec.gg.model.UserToChild;
import de.elbetec.gg.ui.buttons.WideWhiteButton;
import de.elbetec.gg.ui.diverse.InfoHeader;
import de.elbetec.gg.ui.diverse.ScrollViewWithPanel;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOut;
import de.elbetec.gg.ui.sideMenu.FlyOut.FlyOutType;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.NavigatorContentView;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.ListHelper;

import java.util.List;

public class FamilyView extends NavigatorContentView {

    /**
     * Emptied at the start of every updateChildren call, so repeated user updates replace the rows
     * rather than add to them.
     */
    private final YLayout childrenList;
    /**
     * Emptied and refilled by updateChildren in the same way as childrenList.
     */
    private final YLayout partnersList;
    /**
     * Kept as a field because updateChildren toggles its display depending on whether the user has
     * children that are not connected.
     */
    private final WideWhiteButton createCodeButton;

    public FamilyView(Context context) {
        super(context);

        setFlex(1);

        ScrollViewWithPanel scroll = new ScrollViewWithPanel(context);
        appendChild(scroll);
        {
            YLayout wrapper = new YLayout(context);
            // The wrapper is a centered column, full width up to 500 dp, that stretches its
            // children so rows and buttons share one width on wide screens.
            wrapper.configure(FamilyView::applyListLayout);
            scroll.panel.appendChild(wrapper);

            {
                InfoHeader infoHeader = new InfoHeader(context, CommonUtils.i18n("my_children"), null, null);
                wrapper.appendChild(infoHeader);
            }
            childrenList = new YLayout(context);
            wrapper.appendChild(childrenList);
            childrenList.setFlexDirection(YogaFlexDirection.COLUMN);
            {
                WideWhiteButton addButton = new WideWhiteButton(context, "button.wideWhite");
                wrapper.appendChild(addButton);

                addButton.setCaption(CommonUtils.i18n("add_child"));
                addButton.setIcon(CommonUtils.toIcon("icon_add_circled"));
                // The handler built around openAddChild is passed to l on the button's onClick()
                // result and also added to disposables.
                f2.b_2 addClicks = addButton.onClick();
                m2.c addObserver = new m2.c(v -> openAddChild((YButton) v), k2.b_2.e, k2.b_2.c);
                addClicks.l(addObserver);
                disposables.add(addObserver);
            }

            {
                InfoHeader infoHeader = new InfoHeader(context, CommonUtils.i18n("my_partners"), CommonUtils.i18n("my_partners_desc"), null);
                wrapper.appendChild(infoHeader);
            }
            partnersList = new YLayout(context);
            wrapper.appendChild(partnersList);
            partnersList.setFlexDirection(YogaFlexDirection.COLUMN);
            {
                createCodeButton = new WideWhiteButton(context, "button.wideWhite");
                wrapper.appendChild(createCodeButton);
                createCodeButton.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1));
                // Hidden until a user update reports at least one unconnected child.
                createCodeButton.setDisplay(YogaDisplay.NONE);

                createCodeButton.setCaption(CommonUtils.i18n("create_code"));
                createCodeButton.setIcon("");
                f2.b_2 createCodeClicks = createCodeButton.onClick();
                m2.c createCodeObserver = new m2.c(v -> openCreateCode((YButton) v), k2.b_2.e, k2.b_2.c);
                createCodeClicks.l(createCodeObserver);
                disposables.add(createCodeObserver);
            }
            {
                WideWhiteButton addButton = new WideWhiteButton(context, "button.wideWhite");
                wrapper.appendChild(addButton);
                addButton.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(1));

                addButton.setCaption(CommonUtils.i18n("got_code"));
                addButton.setIcon("");
                f2.b_2 gotCodeClicks = addButton.onClick();
                m2.c gotCodeObserver = new m2.c(v -> openGotCode((YButton) v), k2.b_2.e, k2.b_2.c);
                gotCodeClicks.l(gotCodeObserver);
                disposables.add(gotCodeObserver);
            }

            // User data comes from the UserService found in the Registry. The lambda below hands
            // each value it receives, cast to User, to updateChildren together with the
            // constructor's context.
            f2.b_2 userUpdates = Registry.getInstance().resolve(UserService.class).getSubject().i(e2.c.a());
            m2.c userObserver = new m2.c(user -> updateChildren(context, (User) user), k2.b_2.e, k2.b_2.c);
            userUpdates.l(userObserver);
            disposables.add(userObserver);
        }
    }

    /**
     * Shared layout for the outer wrapper: a centered column, full width up to 500 dp, whose
     * children stretch across it.
     */
    static void applyListLayout(YLayout layout) {
        layout.setAlignSelf(YogaAlign.CENTER);
        layout.setWidthPercent(100);
        layout.setMaxWidth(LayoutUtils.dp(500));
        layout.setFlexDirection(YogaFlexDirection.COLUMN);

        layout.setAlignItems(YogaAlign.STRETCH);
    }

    /**
     * Starts AddChildController with no extras; openEditChild starts the same controller but adds
     * childId.
     */
    void openAddChild(YButton v) {
        Log.d("fv:", "add child click!");
        Intent intent = new Intent(v.getContext(), AddChildController.class);
        navigator.controller.startActivity(intent);
    }

    void openGotCode(YButton button) {
        Intent intent = new Intent(button.getContext(), GotCodeController.class);
        navigator.controller.startActivity(intent);
    }

    void openCreateCode(YButton button) {
        Intent intent = new Intent(button.getContext(), CreateCodeController.class);
        navigator.controller.startActivity(intent);
    }

    /**
     * Reads memberId from the clicked view, so the button must be a FamilyMemberView whose
     * memberId was set in updateChildren; any other button type makes the cast throw.
     */
    void openEditChild(YButton button) {
        Intent intent = new Intent(navigator.controller, AddChildController.class);
        intent.putExtra("childId", ((FamilyMemberView) button).memberId);
        navigator.controller.startActivity(intent);
    }

    /**
     * Rebuilds both lists from one User snapshot: children first, then partners, then
     * navigator.applyToChildren is called. For each child it collects the relations carrying that
     * child's id, takes a partner name from relations owned by other users, and decides visibility
     * from deleted relations. Example: if partner 7's relation to a child is deleted but the
     * user's own is not, the child is shown grayed; if the user's own relation is deleted, the
     * child is left out.
     */
    public void updateChildren(
            Context context,
            User user) {

        childrenList.removeChildren();
        // The create-code button shows only when getNotConnectedChildren returns a non-empty list.
        if (user.getNotConnectedChildren().size() != 0) {
            createCodeButton.setDisplay(YogaDisplay.FLEX);
        } else {
            createCodeButton.setDisplay(YogaDisplay.NONE);
        }

        for (Child child : user.children) {
            List<UserToChild> relations = ListHelper.findAll(user.relations, rel -> hasSameChildId(child, rel));

            String childConnectedText = "";

            // Relations whose userId differs from the current user's id, meaning other users
            // linked to this child.
            List<UserToChild> allSUCs = ListHelper.findAll(
                    relations,
                    rel -> isOtherUsersChild(user, rel));

            if (allSUCs.size() > 0) {


                // Each such relation is matched against user.partners by id. When several match,
                // the last matching partner's full name is kept; with no match the text stays
                // empty.
                for (UserToChild suc : allSUCs) {

                    User partner = ListHelper.find(
                            user.partners,
                            p -> isPartnerOfChild(suc, p)
                    );

                    if (partner != null) {
                        childConnectedText = partner.getFullName();

                    }

                }
            }


            FamilyMemberView view;
            boolean showChild = true;
            boolean deleted = false;
            // Any deleted relation marks the child as deleted; a deleted relation owned by the
            // current user hides the child entirely.
            for (UserToChild rel : relations) {
                if (rel.deleted) {
                    deleted = true;
                    if (rel.userId == user.id) {
                        showChild = false;
                    }
                }
            }
            if (showChild) {
                view = new FamilyMemberView(getContext());
                view.setText(child.name);
                view.setChildConnected(childConnectedText);
                // For a deleted child a gray-panel view takes the place of the one just built,
                // showing a fixed suffix after the name and no connected text.
                if (deleted) {
                    view = new FamilyMemberView(context, "light_gray_panel");
                    view.setText(child.name + " (gelöscht)");
                    view.setChildConnected("");
                }
                // memberId is set on whichever view is kept, so openEditChild receives the child's
                // id.
                view.memberId = child.id;
                new n2.m_2(view.onClick(), v -> openEditChild((YButton) v), k2.b_2.d).j();

                childrenList.appendChild(view);
            }
        }

        // Each partner row starts with the connected icon; for a deleted partner a gray-panel view
        // is used instead and that icon is cleared.
        partnersList.removeChildren();
        for (Partner partner : user.partners) {
            boolean deleted = user.isPartnerDeleted(partner);

            FamilyMemberView view = new FamilyMemberView(context);
            view.setPartnerConnected(CommonUtils.toIcon("icon_connected"));

            if (deleted) {
                view = new FamilyMemberView(context, "light_gray_panel");
                if (partner.getFullName().equals("deleted deleted")) {
                 partner.first_name = "Dieser Nutzeraccount";
                 partner.last_name = "wurde gelöscht.";
                }
                view.setPartnerConnected("");
            }
            // Text, icon and memberId are set after the deleted check so they apply to whichever
            // view is kept.
            view.setText(partner.getFullName());
            view.setIcon(CommonUtils.toIcon("icon_user"));
            view.memberId = partner.id;
            partnersList.appendChild(view);
        }

        navigator.applyToChildren();
    }

    /**
     * The button argument is not used; it exists to fit the handler lambda in onAttachToNavigator.
     */
    public void displayFlyOut(FlyOut fo, YButton button) {
        navigator.showFlyOut(fo);
    }

    /**
     * On each attach this sets the title, shows the right title-bar button, builds a new info
     * fly-out holding the family info text, wires the right button to show it, and disables the
     * bottom bar.
     */
    @Override
    public void onAttachToNavigator(Navigator navigator) {
        super.onAttachToNavigator(navigator);

        navigator.titleBar.setTitle(CommonUtils.i18n("my_family_title"));
        navigator.titleBar.setRightButtonVisible(true);

        YLayout info = new YLayout(getContext());
        info.configure(FamilyView::applyFooterPosition);
        info.applyStyles("flyout.header");
        {
            YTextView message = new YTextView(getContext());
            message.setText(CommonUtils.i18n("family_info_text"));
            message.applyStyles("label");
            info.appendChild(message);
        }

        FlyOut fo = new FlyOut(FlyOutType.message, "", info);
        f2.b_2 infoClicks = navigator.titleBar.rightButton.onClick();
        m2.c infoObserver = new m2.c(v -> displayFlyOut(fo, (YButton) v), k2.b_2.e, k2.b_2.c);
        infoClicks.l(infoObserver);
        disposables.add(infoObserver);

        navigator.setBottomBarEnabled(false);
    }

    /**
     * Offsets the fly-out content 2 dp from the top and pads it 15 dp at the sides and top and 30
     * dp at the bottom.
     */
    private static void applyFooterPosition(YLayout yButton) {
        yButton.setPosition(YogaEdge.TOP, LayoutUtils.dp(2));
        yButton.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(15));
        yButton.setPadding(YogaEdge.TOP, LayoutUtils.dp(15));
        yButton.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(30));
    }

    /**
     * A relation belongs to a partner when the relation's userId equals that partner's id.
     */
    static boolean isPartnerOfChild(UserToChild childMember, Partner p) {
        return p.id == childMember.userId;
    }

    /**
     * True for relations owned by anyone other than the current user.
     */
    static boolean isOtherUsersChild(User currentUser, UserToChild cm) {
        return cm.userId != currentUser.id;
    }

    /**
     * Selects the relations that refer to the given child.
     */
    static boolean hasSameChildId(Child child, UserToChild m) {
        return m.childId == child.id;
    }
}
