// Stand-in for AndroidSVG's SVG (an AAR) under the name the code uses: getFromAsset reads an SVG
// asset's document size from its root element (width and height, else the viewBox) and the first fill
// colour in it; renderToPicture gives a picture of that size holding one placeholder shape in that
// colour. It renders no other SVG content.
package svg;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class ConditionFactory {

    public static class Size {
        public final float width;
        public final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    // the size of the root svg element; null for a document without one
    public Size rootElement;
    /**
     * With no '#' fill the shape is grey, though SVG's default fill is black.
     */
    private int fill = Color.GRAY;

    public static ConditionFactory getFromAsset(AssetManager assets, String filename) throws IOException, XmlPullParserException {
        ConditionFactory svg = new ConditionFactory();
        try (InputStream in = assets.open(filename)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            boolean filled = false;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if (svg.rootElement == null && parser.getName().equals("svg")) {
                    String[] viewBox = String.valueOf(parser.getAttributeValue(null, "viewBox")).trim().split("[\\s,]+");
                    svg.rootElement = new Size(length(parser.getAttributeValue(null, "width"), viewBox, 2),
                            length(parser.getAttributeValue(null, "height"), viewBox, 3));
                }
                String colour = parser.getAttributeValue(null, "fill");
                // Only '#' colours count; named or rgb() fills are skipped.
                if (!filled && colour != null && colour.startsWith("#")) {
                    svg.fill = Color.parseColor(colour);
                    filled = true;
                }
            }
        }
        return svg;
    }

    // a length attribute's number (units dropped), else the viewBox entry at index
    private static float length(String value, String[] viewBox, int index) {
        if (value != null && value.matches("\\s*[0-9.]+.*")) {
            return Float.parseFloat(value.trim().replaceAll("[^0-9.].*", ""));
        }
        return viewBox.length > index ? Float.parseFloat(viewBox[index]) : 0;
    }

    public Size getDocumentSize() {
        return rootElement;
    }

    public Picture renderToPicture() {
        Size size = rootElement != null ? rootElement : new Size(0, 0);
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(Math.round(size.width), Math.round(size.height));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fill);
        canvas.drawOval(0, 0, size.width, size.height, paint);
        picture.endRecording();
        return picture;
    }
}
