/*
 * A Drawable that paints a coloured rounded square with a centred white label; the constructor
 * fixes the label and pixel size, and draw scales both to whatever bounds it is given.
 */
package com.daldalia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Placeholder art for the header, tab and thumbnail icons: one solid rounded square in the given
 * colour, sizeDp square, carrying a short white word for the icon's name, since the icon buttons
 * have no text of their own.
 */
final class NavigationIcon extends Drawable {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int color, size;
  private final String word;

  NavigationIcon(Context context, String name, int color, int sizeDp) {
    this.color = color;
    // Converts dp to pixels: 24 dp at density 3 gives 72 px.
    size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
    // plus, report and inventory get fixed labels, and any other name is shown with its first
    // letter capitalised, so scan gives Scan; an empty name would throw at charAt(0).
    word = name.equals("plus") ? "+" : name.equals("report") ? "PDF" : name.equals("inventory") ? "Parts"
        : Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  @Override public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    paint.setColor(color);
    // The corner radius is a fifth of each side, 14.4 px on a 72 px square.
    canvas.drawRoundRect(new RectF(bounds), bounds.width() / 5f, bounds.height() / 5f, paint);
    paint.setColor(Color.WHITE);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    // A single character such as + is drawn at 80% of the height, longer words at 40%.
    paint.setTextSize(bounds.height() * (word.length() == 1 ? 0.8f : 0.4f));
    float width = paint.measureText(word);
    // A word that is too wide is shrunk in proportion until it takes 90% of the width.
    if (width > bounds.width() * 0.9f) paint.setTextSize(paint.getTextSize() * bounds.width() * 0.9f / width);
    // ascent is negative, so subtracting half of ascent + descent puts the text's vertical middle
    // on the centre.
    canvas.drawText(word, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
  }

  @Override public int getIntrinsicWidth() { return size; }
  @Override public int getIntrinsicHeight() { return size; }
  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
