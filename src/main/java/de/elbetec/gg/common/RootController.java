package de.elbetec.gg.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import de.elbetec.gg.common.services.AppService;
import de.elbetec.gg.login.EnterNewPasswordController;
import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YPage;

/**
 * Base of every screen: a page laid out by Yoga holding the Navigator (title bar, content, bottom
 * bar, side menu, pop-up and fly-out). Activity and permission results go to the content and out
 * on AppService; links from outside are passed on; the launcher goes on to MainController.
 */
public class RootController extends Activity {

    public Navigator navigator;
    public g2.a_2 disposables = new g2.a_2();
    // the top Yoga node, holding the navigator
    public YLayout root;
    protected boolean isRestored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YPage page = new YPage(this);
        root = page.getLayout();
        navigator = new Navigator(this);
        navigator.setFlex(1);
        root.appendChild(navigator);
        setContentView(page);

        // The launcher (and a link opened from outside) only passes on to the main screen, which
        // opens the link: an invitation's pop-up needs a screen that stays.
        Intent intent = getIntent();
        // MainController is excluded, or it would start itself again and finish without end.
        if (!(this instanceof MainController)
                && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.getData() != null)) {
            startActivity(new Intent(this, MainController.class).setData(intent.getData()));
            // The forwarding screen closes, so Back does not return to it.
            finish();
        } else if (savedInstanceState == null) {
            // Only on first creation, so a recreated screen does not open the same link again.
            openLink(intent.getData());
        }
    }

    // A password-reset link opens the new-password screen with its token; an invitation link
    // hands its token to UserService through AppService.
    private void openLink(Uri link) {
        if (link == null) return;
        String resetToken = link.getQueryParameter("reset_password_token");
        String token = link.getQueryParameter("token");
        // The reset token is checked first, so a link carrying both parameters opens the password
        // screen.
        if (resetToken != null) {
            startActivity(new Intent(this, EnterNewPasswordController.class).putExtra("token", resetToken));
        } else if (token != null && link.getPath() != null && link.getPath().endsWith("invitation")) {
            // This parcel carries the same message and meta that MainController.onResume sends for
            // a stored token.
            Registry.getInstance().resolve(AppService.class).send(new RxParcel("child_token").setMeta("token", token));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The navigator's state is saved as a string and applied again in onRestoreInstanceState.
        outState.putString("navigator", navigator.getCurrentState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String state = savedInstanceState.getString("navigator");
        // A bundle without the key leaves the navigator as built.
        if (state != null) navigator.setState(state);
    }

    @Override
    protected void onDestroy() {
        navigator.onDestroy();
        // Ends every subscription the screen and its views added to disposables.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The content sees the result first, then every AppService subscriber gets it.
        navigator.content.onActivityResult(requestCode, resultCode, data);
        Registry.getInstance().resolve(AppService.class).send(new RxParcel("activity_result")
                .setMeta("requestCode", requestCode)
                .setMeta("resultCode", resultCode)
                .setMeta("data", data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as for an interrupted request, counts as refused. Any single refusal
        // also makes the whole answer false, so [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        Registry.getInstance().resolve(AppService.class).send(new RxParcel("permissions_result")
                .setMeta("requestCode", requestCode)
                .setMeta("granted", granted));
    }

    // Back closes an open fly-out, pop-up or side menu before it leaves the screen.
    @Override
    public void onBackPressed() {
        // One Back press closes only the topmost layer, in the order fly-out, pop-up, side menu.
        if (isShown(navigator.flyOutView)) {
            navigator.closeFlyOut();
        } else if (isShown(navigator.popUpView)) {
            navigator.closePopUp();
        } else if (isShown(navigator.menuPanel.shadow)) {
            // The side menu counts as open while its shadow is visible.
            navigator.menuPanel.close(true);
        } else {
            super.onBackPressed();
        }
    }

    private static boolean isShown(YLayout layout) {
        return layout.view.getVisibility() == View.VISIBLE;
    }
}
