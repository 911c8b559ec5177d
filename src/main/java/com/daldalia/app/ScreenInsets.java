/*
 * Installs an insets listener that turns the system bars' sizes into the view's padding whenever
 * insets are applied.
 */
package com.daldalia.app;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a screen's root view by the system bars' insets, so content stays clear of the status and
 * navigation bars.
 */
final class ScreenInsets {
  static void apply(View view) {
    ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      target.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // Returned unconsumed, so child views still receive them.
      return insets;
    });
  }
}
