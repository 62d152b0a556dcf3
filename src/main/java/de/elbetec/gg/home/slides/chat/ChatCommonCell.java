/*
 * Builds the shared layout of one chat message cell and fills it from message data. The layout is
 * a padded bubble holding a hidden image box and a hidden file-name row, plus text and date labels
 * that each subclass creates and appends itself. displayImage looks for the attachment in the app
 * cache under attachments/<author>/. A cached PDF appears as a file row and a cached image is
 * scaled by its aspect ratio; a missing file is requested from the backend. setText and setDate
 * need the subclass to have assigned textLbl and dateLbl first, because this class never creates
 * them.
 */
package de.elbetec.gg.home.slides.chat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.gg.common.services.BackendService;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.Registry;
import de.elbetec.libs.common.list.views.BasicCell;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.utils.DateHelper;
import de.elbetec.libs.utils.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public class ChatCommonCell extends BasicCell {
    /**
     * Left null here; ChatInfoCell, ChatMyCell and ChatPartnerCell assign it, ChatDeleted does
     * not.
     */
    protected YTextView dateLbl;
    /**
     * Assigned by every subclass shown; setText hides it when the text is null or empty.
     */
    protected YTextView textLbl;
    protected YLayout bubble;
    protected YLayout imageV;
    protected YLayout fileAttachmentV;
    protected YTextView fileNameTV;

    public ChatCommonCell(final Context context) {
        super(context);

        this.cont.view.setBackgroundColor(Color.TRANSPARENT);
        this.cont.setPadding(YogaEdge.TOP, LayoutUtils.dp(0));
        // Only bottom padding is set, 13dp, so consecutive cells are spaced apart while the top
        // edge stays flush.
        this.cont.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(13));

        bubble = new YLayout(context);
        this.cont.appendChild(bubble);
        bubble.configure(layout -> {
            layout.setWidthPercent(100);
            // The bubble takes the full row width but is capped at 400dp.
            layout.setMaxWidth(LayoutUtils.dp(400));
            layout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
            layout.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(8));
        });
        bubble.view.setElevation(LayoutUtils.dp(2));

        // Square placeholder until displayImage sets the image's own ratio; it stays hidden for
        // messages without an attachment.
        imageV = new YLayout(new ImageView(context));
        imageV.setAspectRatio(1);
        imageV.setDisplay(YogaDisplay.NONE);
        bubble.appendChild(imageV);

        fileAttachmentV = new YLayout(context);
        // Hidden until displayImage finds a cached PDF for this message.
        fileAttachmentV.setDisplay(YogaDisplay.NONE);
        fileAttachmentV.configure(layout -> {
            layout.setMinHeight(LayoutUtils.dp(50));
            layout.setFlexDirection(YogaFlexDirection.ROW);
        });
        bubble.appendChild(fileAttachmentV);

        YTextView attachmentIcon = new YTextView(context);
        fileAttachmentV.appendChild(attachmentIcon);
        attachmentIcon.applyStyles("label.icon.bigIcon.iconCamera.almostBlack");
        attachmentIcon.setText(CommonUtils.toIcon("icon_attachment"));
        attachmentIcon.setWidth(LayoutUtils.dp(30));
        attachmentIcon.setHeight(LayoutUtils.dp(30));
        attachmentIcon.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));

        fileNameTV = new YTextView(context);
        fileNameTV.applyStyles("label.almostBlack");
        // Flex 1 lets the file name take whatever row width is left beside the fixed 30dp icon.
        fileNameTV.setFlex(1);
        fileNameTV.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(4));
        fileAttachmentV.appendChild(fileNameTV);
    }

    public void displayImage(final String imageName, final String imageUrl, String author) {
        // Both attachment views are hidden first so a reused cell never keeps the previous
        // message's attachment; every early return below leaves them hidden.
        this.imageV.setDisplay(YogaDisplay.NONE);
        fileAttachmentV.setDisplay(YogaDisplay.NONE);
        if (imageName == null || imageName.equals("")) {
            return;
        }
        File downloadDir = getContext().getCacheDir();
        // Each author gets a separate cache folder, <cacheDir>/attachments/<author>/, and the file
        // keeps its message file name inside it.
        String destination = downloadDir.getAbsolutePath() + "/attachments/" + author + "/";
        String destinationFile = destination + imageName;
        File destinationFileF = new File(destinationFile);
        // A name that resolves outside the author's folder is ignored; for example "../43/a.jpg"
        // under folder 42 becomes attachments/43/a.jpg, which fails the prefix test.
        if (!isInsideDir(new File(destination), destinationFileF)) {
            return;
        }
        if (destinationFileF.exists()) {
            // The check ignores case, so "Scan.PDF" also takes the file-row path instead of being
            // decoded as an image.
            if (imageName.toLowerCase().endsWith(".pdf")) {
                fileNameTV.setText(imageName);
                fileAttachmentV.setDisplay(YogaDisplay.FLEX);
                return;
            }
            imageV.setDisplay(YogaDisplay.FLEX);
            ImageHelper.Dimensions dimensions = ImageHelper.getDimensions(destinationFileF.getAbsolutePath());
            // Wide or square images keep their full shape: 800x400 gives 2.0 and a box twice as
            // wide as tall. Tall images get a square box filled by cropping: 400x800 gives 0.5, so
            // ratio 1 with CENTER_CROP.
            float aspectRatio = (float) dimensions.width / (float) dimensions.height;
            ImageView imgView = (ImageView) imageV.view;
            if (aspectRatio >= 1.) {
                imageV.setAspectRatio(aspectRatio);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageV.setAspectRatio(1);
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            imgView.setImageBitmap(BitmapFactory.decodeFile(destinationFileF.getAbsolutePath()));
            return;
        }
        // With no cached file this call shows nothing and hands the name, URL and author to the
        // backend's download.
        Registry.getInstance().resolve(BackendService.class).downloadAttachment(imageName, imageUrl, author);
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideDir(final File dir, final File file) {
        try {
            // The trailing separator stops a sibling folder from matching: base
            // ".../attachments/4/" does not prefix ".../attachments/42/a.jpg".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // Any path that cannot be resolved counts as outside, so displayImage shows nothing
            // for it.
            return false;
        }
    }

    public void setDate(final Date date) {
        // Formats as day.month.year hours:minutes in 24-hour form, in the device's default time
        // zone.
        this.dateLbl.setText(DateHelper.format(date, "dd.MM.yyyy HH:mm", TimeZone.getDefault()));
    }

    public void setText(final String text) {
        if (text == null || text.equals("")) {
            this.textLbl.setDisplay(YogaDisplay.NONE);
        } else {
            this.textLbl.setDisplay(YogaDisplay.FLEX);
            this.textLbl.setText( text);
        }
        // dirty() runs after either branch, so the label is flagged whether it was hidden or given
        // new text.
        this.textLbl.dirty();
    }
}
