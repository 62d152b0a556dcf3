package de.elbetec.libs.layout.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A view background drawn from the stylesheet: a rounded rectangle filled with backgroundColor and
 * outlined with borderColor. Radius and width are in pixels; the border lies inside the bounds.
 */
public class Background extends Drawable {

    public int backgroundColor = Color.TRANSPARENT;
    public float borderRadius = 0;
    public float borderWidth = 0;
    public int borderColor = Color.TRANSPARENT;
    private int alpha = 255;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(backgroundColor));
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        // The stroke is centred on its path, so insetting by half the width keeps the whole border
        // inside the bounds. The radius shrinks by the same half so the outer edge follows the
        // fill's corner.
        if (borderWidth > 0) {
            float half = borderWidth / 2;
            rect.inset(half, half);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(withAlpha(borderColor));
            canvas.drawRoundRect(rect, Math.max(0, borderRadius - half), Math.max(0, borderRadius - half), paint);
        }
    }

    // The drawable's alpha scales each colour's own alpha.
    private int withAlpha(int color) {
        // The colour keeps its RGB, and its own alpha is scaled by the drawable's alpha. For
        // example, 128 * 128 / 255 gives 64.
        return (color & 0x00FFFFFF) | (Math.min(255, Color.alpha(color) * alpha / 255) << 24);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Colours may carry alpha and the corners are rounded, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
