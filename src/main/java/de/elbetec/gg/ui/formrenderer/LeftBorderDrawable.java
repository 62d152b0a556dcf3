/*
 * Background drawable that fills its bounds with a colour and paints a solid strip along the left
 * edge. White counts as nothing to draw for both the fill and the strip, so a default instance
 * paints nothing.
 */
package de.elbetec.gg.ui.formrenderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class LeftBorderDrawable extends Drawable {

  private Paint paint;

  public float borderWidth = 0; // in pixel
  public int borderColor = Color.WHITE;
  public int backgroundColor = Color.WHITE;

  @Override
  public void draw(Canvas canvas) {
    if (backgroundColor != Color.WHITE) {
      Paint p = getPaint();
      p.setStyle(Paint.Style.FILL);
      p.setColor(backgroundColor);
      canvas.drawRect(getBounds(), p);
    }

    if (borderWidth > 0 && borderColor != Color.WHITE) {
      Paint p = getPaint();
      p.setStyle(Paint.Style.FILL);
      p.setColor(borderColor);
      // The strip starts at x = 0 and spans the whole canvas height, not just the bounds; for
      // example, borderWidth 4 paints x from 0 to 4.
      canvas.drawRect(0, 0, borderWidth, canvas.getHeight(), p);
    }
  }

  @Override
  public void setAlpha(int i) {}

  @Override
  public void setColorFilter(ColorFilter colorFilter) {

  }

  @Override
  public int getOpacity() {
    return PixelFormat.OPAQUE;
  }

  public Paint getPaint() {
    // One Paint is created lazily and reused by both fills.
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(true);
    }
    return paint;
  }
}
