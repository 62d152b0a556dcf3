/*
 * Shows one cached image attachment filling the screen. onCreate reads the image name and author
 * from the intent, decodes the file under the cache directory, and wires a pinch detector to the
 * view's touches so two fingers scale it around their focus point.
 */
package de.elbetec.gg.common;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import de.elbetec.libs.layout.YLayout;

/**
 * Shows an image attachment, cacheDir/attachments/<author>/<imagePath> (intent extras), filling
 * the screen; two fingers zoom it between 1x and 5x.
 */
public class ImageZoomController extends RootController {
    /**
     * Zoom factor kept across scale events; starts unzoomed and always stays between 1 and 5.
     */
    private float scale = 1f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String imagePath = getIntent().getStringExtra("imagePath");
        navigator.titleBar.setTitle(imagePath);

        ImageView imageView = new ImageView(this);
        // decodeFile returns null for a missing or undecodable file, which leaves the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(
                getCacheDir().getAbsolutePath() + "/attachments/" + getIntent().getStringExtra("author") + "/" + imagePath));

        ScaleGestureDetector zoom = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the running factor by this gesture step and clamps it: 4 × 1.5 = 6
                // becomes 5, and 1 × 0.8 = 0.8 becomes 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                imageView.setPivotX(detector.getFocusX());
                imageView.setPivotY(detector.getFocusY());
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
                return true;
            }
        });
        imageView.setOnTouchListener((view, event) -> zoom.onTouchEvent(event));

        YLayout image = new YLayout(imageView);
        image.setFlex(1);
        navigator.content.appendChild(image);
    }
}
