/*
 * Renders one document card: a title above a row that holds an optional image on the left and an
 * HTML description with clickable links on the right. setValues is the entry point: it first
 * resolves the image through displayImage, then sets the title and description and re-applies the
 * layout of the whole cell. The image box starts hidden and is shown only when the named file
 * already exists in the app cache. Otherwise it stays hidden and a download is requested from the
 * backend, which this cell does not wait for.
 */
package de.elbetec.gg.home.slides.lagDocuments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.ImageHelper;
import de.elbetec.libs.utils.LinkMovementMethod;
import de.elbetec.libs.utils.Utils;

import java.io.File;

public class LAGInfoCell extends BasicCell {
    private final YTextView descriptionLbl;
    private final YLayout imageV;
    private final YTextView title;
    private YTextView caption;

    public LAGInfoCell(Context context) {
        super(context);
        cont.view.setBackgroundColor(Color.TRANSPARENT);
        cont.applyStyles(".shadowed");

        cont.configure((lc) -> {
            lc.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(7));
            lc.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(7));
        });

        YLayout container = new YLayout(context);
        cont.appendChild(container);

        container.applyStyles("event_card");
        container.view.setElevation(LayoutUtils.dp(2));
        container.configure((lc) -> {
            lc.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(30));
            lc.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(25));
        });


        title = new YTextView(context);
        title.applyStyles("label.table_cell");
        title.configure((t) -> {
            t.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        });
        container.appendChild(title);


        YLayout inner_container = new YLayout(context);
        inner_container.configure((lc) -> {
            lc.setFlexDirection(YogaFlexDirection.ROW);
            lc.setAlignItems(YogaAlign.FLEX_START);
        });
        container.appendChild(inner_container);


        // The ImageView is wrapped in a layout node so its width (30% of the row) and aspect ratio
        // can be set. It stays hidden until displayImage finds a cached file.
        this.imageV = new YLayout(new ImageView(context));
        this.imageV.setDisplay(YogaDisplay.NONE);
        this.imageV.configure((imgL) -> {
            imgL.setWidthPercent(30f);
            imgL.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
            imgL.setMinHeight(LayoutUtils.dp(1));
        });
        inner_container.appendChild(this.imageV);

        descriptionLbl = new YTextView(context);
        descriptionLbl.applyStyles("label.table_cell.light");
        descriptionLbl.getTextView().setLinkTextColor(Color.parseColor("#ABC900"));
        descriptionLbl.configure((descL) -> {
            descL.setFlexGrow(1f);
            descL.setFlexShrink(1f);
        });

        LinkMovementMethod linkMovementMethod = LinkMovementMethod.newInstance();
        linkMovementMethod.transparent = true;
        // enable a transparent LinkMovementMethod with clickable links
        descriptionLbl.getTextView().setMovementMethod(linkMovementMethod);

        inner_container.appendChild(descriptionLbl);
    }

    /**
     * Shows the cached image if present; otherwise asks the backend to download it and hides the
     * image until then.
     */
    public void displayImage(String imagePicName, String originLink) {
        if(imagePicName != null && !imagePicName.equals("")) {
            File cacheDir = getContext().getCacheDir();
            // Files are looked up under cacheDir/attachments/lagDoc, so the name plan.png maps to
            // cacheDir/attachments/lagDoc/plan.png. The same lagDoc folder name is passed to the
            // download request below.
            File imgFile = new File(cacheDir.getAbsolutePath() + "/attachments/lagDoc/" + imagePicName);
            if (imgFile.exists()) {
                this.imageV.setDisplay(YogaDisplay.FLEX);
                ImageHelper.Dimensions imageDimensions = ImageHelper.getDimensions(imgFile.getAbsolutePath());
                // Both sides are cast to float so the division keeps its fraction: an 800x400
                // image gives 2.0 and a 300x600 image gives 0.5.
                float aspectRatio = ((float)imageDimensions.width) / ((float)imageDimensions.height);
                YLayout imgL = this.imageV;
                ImageView imgV = (ImageView) imgL.view;
                // Landscape or square images keep their own ratio and are scaled to fit without
                // cropping, so 2.0 makes the box half as tall as it is wide. Portrait images get a
                // square box and are cropped to fill it, which caps the box height at its width.
                if(aspectRatio >= 1) {
                    imgL.setAspectRatio(aspectRatio);
                    imgV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }else {
                    imgL.setAspectRatio(1.f);
                    imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                imgV.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
            } else {
                // The existence check runs only when displayImage is called. A file that arrives
                // after the download therefore shows only when the cell is bound again.
                this.imageV.setDisplay(YogaDisplay.NONE);
                // A download is requested only when a link is present; with a name but no link the
                // image simply stays hidden.
                if (originLink != null && !originLink.equals("")) {
                    Registry.getInstance().resolve(BackendService.class).downloadAttachment(imagePicName, originLink, "lagDoc");
                }
            }
        }else {
            this.imageV.setDisplay(YogaDisplay.NONE);
        }
    }

    public void setValues(String imageName, String imageLink, String pTitle, String pDesc) {
        // The image is resolved before the text so its visibility is already settled when
        // applyToChildren runs at the end.
        displayImage(imageName, imageLink);

        title.setText(pTitle);
        title.dirty();

        descriptionLbl.applyStyles("label.table_cell.light");
        // The description is converted from HTML to spanned text, which lets the link movement
        // method set in the constructor make its links clickable.
        descriptionLbl.setText(Utils.htmlToSpanned(pDesc));
        descriptionLbl.dirty();

        cont.applyToChildren();
    }
}
