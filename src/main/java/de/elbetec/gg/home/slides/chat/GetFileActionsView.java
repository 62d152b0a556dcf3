/*
 * Lays out a row of three icon buttons for photo, gallery and attachment, and getSubject turns
 * clicks on them into the string keys "photo", "gallery" and "pdf". Each button's onClick source
 * is paired with a key function that ignores the clicked button and returns its constant.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.ui.buttons.IconButton;
import de.elbetec.libs.common.Utils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YButton;
import de.elbetec.libs.layout.YLayout;

import n2.k_2;

public class GetFileActionsView extends YLayout {
    private final IconButton takePhoto;
    private final IconButton takeFromGallery;
    private final IconButton takePdf;

    public GetFileActionsView(Context context) {
        super(context);
        applyStyles("flyout.content");
        setFlexDirection(YogaFlexDirection.ROW);
        setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(17));
        setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(12));
        takePhoto = new IconButton(context);
        takePhoto.setCaption(Utils.toIcon("icon_photo"));
        appendChild(takePhoto);
        takeFromGallery = new IconButton(context);
        takeFromGallery.setCaption(Utils.toIcon("icon_gallery_filled"));
        appendChild(takeFromGallery);
        // Spacing between the buttons is 10dp before the gallery button and 5dp before the
        // attachment button.
        takeFromGallery.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        takePdf = new IconButton(context);
        takePdf.setCaption(Utils.toIcon("icon_attachment"));
        appendChild(takePdf);
        takePdf.setMargin(YogaEdge.LEFT, LayoutUtils.dp(5));
    }

    /**
     * Every call asks each button for its onClick source again and builds new wrappers around
     * them.
     */
    public f2.b_2 getSubject() {
        // Each button's clicks are mapped to the action key it stands for
        k_2 photo = new k_2(takePhoto.onClick(), button -> photoKey((YButton) button), 1);
        k_2 gallery = new k_2(takeFromGallery.onClick(), button -> galleryKey((YButton) button), 1);
        k_2 pdf = new k_2(takePdf.onClick(), button -> pdfKey((YButton) button), 1);
        return f2.b_2.h(f2.b_2.h(photo, gallery), pdf);
    }

    /**
     * The key functions never read their argument, so a button always yields the same key.
     */
    private static String photoKey(YButton button) {
        return "photo";
    }

    private static String galleryKey(YButton button) {
        return "gallery";
    }

    private static String pdfKey(YButton button) {
        return "pdf";
    }
}
