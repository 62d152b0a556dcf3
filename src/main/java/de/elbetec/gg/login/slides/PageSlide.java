/*
 * Builds one slide as a Yoga column of a header label, a centered subtext and an image, packed
 * toward the bottom. Both constructors store the translated texts and an image source, then call
 * createUI, which reads those fields. The image comes either from a drawable resource, sized at
 * 0.7 of its decoded bounds, or from an SVG asset rendered to a Picture and sized from its
 * document size. onLayout runs the Yoga layout whenever the bounds change and queues a further
 * layout pass.
 */
package de.elbetec.gg.login.slides;

import svg.ConditionFactory;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.layout.LayoutUtils;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.YTextView;
import de.elbetec.libs.layout.YView;

public class PageSlide extends YView {

    private final static String TAG = "slider:";

    /**
     * Stays -1 for the SVG constructor; createUI takes the resource branch only when this is above
     * zero, so any value of zero or below falls through to the SVG branch.
     */
    private int imageResourceId = -1;
    /**
     * A bare name: createUI turns "intro" into the asset path "data/intro.svg".
     */
    private String assetFilename;
    private final String headerText;
    private final String subText;

    /**
     * The texts and the asset name must be assigned before createUI runs, because createUI reads
     * these fields.
     */
    public PageSlide(Context context, String headerText, String subText, String svgAssetFilename) {
        super(context);
        this.headerText = CommonUtils.i18n(headerText);
        this.subText = CommonUtils.i18n(subText);
        assetFilename = svgAssetFilename;

        createUI();
    }

    public PageSlide(Context context, String headerText, String subText, int imageResourceId) {
        super(context);
        this.headerText = CommonUtils.i18n(headerText);
        this.subText = CommonUtils.i18n(subText);
        this.imageResourceId = imageResourceId;

        createUI();
    }

    private void createUI() {
        YLayout pageLayout = getLayout();
        pageLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        pageLayout.setAlignItems(YogaAlign.STRETCH);
        // FLEX_END pushes the whole stack to the bottom of the slide, so any spare height collects
        // above the header.
        pageLayout.setJustifyContent(YogaJustify.FLEX_END);

        YTextView tvHeader = new YTextView(getContext());
        tvHeader.setText(headerText);
        tvHeader.applyStyles("label.header");
        // Order of appendChild is the top-to-bottom order: header, subtext, then image.
        pageLayout.appendChild(tvHeader);

        YTextView tvSubtext = new YTextView(getContext());
        tvSubtext.setText(subText);
        tvSubtext.applyStyles("label.center");
        tvSubtext.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(20));
        pageLayout.appendChild(tvSubtext);

        ImageView imgView = new ImageView(getContext());
        YLayout imgLayout = new YLayout(imgView);
        imgLayout.setAlignSelf(YogaAlign.CENTER);
        if(imageResourceId > 0) {
            imgView.setImageResource(imageResourceId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeResource allocates no bitmap and only fills outWidth
            // and outHeight, which the next lines read.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), imageResourceId, options);
            int imageHeigh = options.outHeight;
            int imageWidth = options.outWidth;
            // Example: bounds of 400 by 300 give 280 by 210, which are then passed through
            // LayoutUtils.dp.
            float factor = 0.7f;
            imgLayout.setWidth(LayoutUtils.dp(imageWidth*factor));
            imgLayout.setHeight(LayoutUtils.dp(imageHeigh*factor));
        } else {
            // Draws this view in software so the PictureDrawable set below is played back on a
            // software canvas.
            imgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            try {
                ConditionFactory s = ConditionFactory.getFromAsset(
                        imgView.getContext().getAssets(),
                        "data/" + assetFilename + ".svg");
                imgView.setImageDrawable(new PictureDrawable(s.renderToPicture()));
                // The root element is checked before getDocumentSize is read; an empty document
                // throws here and is caught below, leaving the image view without an explicit
                // size.
                if (s.rootElement == null) {
                    throw new IllegalArgumentException("SVG document is empty");
                }
                imgLayout.setWidth(LayoutUtils.dp(s.getDocumentSize().width));
                if (s.rootElement == null) {
                    throw new IllegalArgumentException("SVG document is empty");
                }
                imgLayout.setHeight(LayoutUtils.dp(s.getDocumentSize().height));
                // Only SVG slides get this extra gap above the image.
                imgLayout.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));
            } catch (Exception e) {
                // A missing asset, a parse error or an empty document is only printed; the slide
                // is still built with whatever size was set before the failure.
                e.printStackTrace();
            }
        }
        // Appended in every case, including after a failed SVG load.
        pageLayout.appendChild(imgLayout);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skipped when the bounds are unchanged; otherwise Yoga gets this view's own size, e.g.
        // l=0, r=1080 gives a width of 1080.
        if (changed) {
            int width = r - l;
            int height = b - t;
            getLayout().calculateLayout(width, height);
            getLayout().applyToChildren();
            // The children were measured before this layout; the next pass gives them their frames.
            post(this::requestLayout);
        }
    }
}
