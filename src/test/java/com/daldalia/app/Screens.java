/*
 * Base class for the app's Robolectric tests, which drive the screens as a user would. launch()
 * runs before each test and leaves a resumed MainActivity together with its db. The static helpers
 * walk the visible view tree to find views by text, content description or hint, tap them or type
 * into them, and then run the main looper until it is empty, so each action's effects are on
 * screen when the next line runs. Other helpers make image files, read PDFs, answer
 * activity-for-result requests and unwrap shared intents, always working on the latest dialog,
 * toast or started intent that Robolectric's shadows record.
 */
package com.daldalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens as a user does: taps labelled views, types into hinted fields. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Screens {
  ActivityController<MainActivity> controller;
  MainActivity main;
  Db db;

  @Before public void launch() throws Exception {
    // The key store provider is put in place before the activity is built.
    stubs.AndroidKeyStore.install();
    // FileProvider keeps each authority's roots for the process; each test has new app folders.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // setup() takes the activity through create, start and resume.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    // db is the activity's own instance, so rows a test writes through it are the ones the screens
    // read.
    db = main.db;
  }

  /**
   * Runs every task posted to the main looper; work on other threads is not waited for.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Back on the main screen after another activity finished. */
  void resume() { controller.pause().resume(); idle(); }

  Item part(String name, String sku, int quantity, int minimum) {
    Item item = new Item();
    // The barcode is "B-" plus the SKU, so items with different SKUs get different barcodes; the
    // maximum is always one above the minimum.
    item.name = name; item.sku = sku; item.barcode = "B-" + sku; item.category = ""; item.location = "Bin 1"; item.photo = "";
    item.quantity = quantity; item.minimum = minimum; item.maximum = minimum + 1;
    db.saveItem(item);
    return item;
  }

  static View screen(Activity activity) { return activity.getWindow().getDecorView(); }
  View screen() { return screen(main); }
  static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
  static View sheet() { return dialog().getWindow().getDecorView(); }
  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  static List<View> views(View root) {
    List<View> all = new ArrayList<>();
    // A view that isn't VISIBLE is skipped together with all its children, so texts(), find() and
    // field() only see what is on screen.
    if (root.getVisibility() != View.VISIBLE) return all;
    all.add(root);
    if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) all.addAll(views(((ViewGroup) root).getChildAt(index)));
    return all;
  }

  static String texts(View root) {
    StringBuilder text = new StringBuilder();
    // Every TextView, buttons and EditTexts included, adds its text and a newline in tree order.
    // Tests therefore match "a\nb" to mean two views that follow each other.
    for (View view : views(root)) if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
    return text.toString();
  }

  /** The last view whose text or description is label, else the last whose text starts with it. */
  @SuppressWarnings("unchecked")
  static <T extends View> T find(View root, String label) {
    View exact = null, prefix = null;
    for (View view : views(root)) {
      // The content of an EditText is never used as a label, so typed values can't match a tap
      // target. A view whose content description equals the label counts as an exact match even
      // when it has no text.
      String text = view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText().toString() : "";
      // A later match replaces an earlier one, so the last view in tree order wins, and any exact
      // match beats every prefix match. For example, "Wire nut" finds "Wire nut, large" only when
      // no view reads exactly "Wire nut".
      if (text.equals(label) || label.equals(String.valueOf(view.getContentDescription()))) exact = view;
      else if (!text.isEmpty() && text.startsWith(label)) prefix = view;
    }
    if (exact == null && prefix == null) fail("No \"" + label + "\" in:\n" + texts(root));
    return (T) (exact != null ? exact : prefix);
  }

  /** Taps the labelled view, or the nearest ancestor that listens for taps. */
  static void tap(View root, String label) {
    View view = find(root, label);
    while (!view.hasOnClickListeners() && !(view instanceof android.widget.CompoundButton) && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    idle();
  }

  static EditText field(View root, String hint) {
    for (View view : views(root))
      if (view instanceof EditText && (String.valueOf(hint).equals(String.valueOf(((EditText) view).getHint())) || String.valueOf(hint).equals(String.valueOf(view.getContentDescription()))))
        return (EditText) view;
    throw new AssertionError("No field " + hint);
  }

  /**
   * setText fires the field's text watchers; idle() then lets any UI updates they post run.
   */
  static void type(View root, String hint, String text) { field(root, hint).setText(text); idle(); }

  /** Taps the entry labelled item in the latest dialog's list. */
  static void choose(String item) {
    for (View view : views(sheet()))
      if (view instanceof ListView) {
        ListView list = (ListView) view;
        for (int index = 0; index < list.getAdapter().getCount(); index++)
          if (item.equals(String.valueOf(list.getAdapter().getItem(index)))) {
            // performItemClick needs a row view, so a new one is taken from the adapter.
            list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
            idle();
            return;
          }
      }
    fail("No list entry " + item);
  }

  /** A 1600x900 PNG of one colour in the app's cache. */
  static Uri picture(String name, int color) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return png(name, bitmap);
  }

  /** The bitmap as a PNG file in the app's cache. */
  static Uri png(String name, Bitmap bitmap) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    // PNG is lossless, so the quality value of 100 has no effect.
    try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    return Uri.fromFile(file);
  }

  /** The PDF's text as pdftotext reads it. */
  static String pdfText(File pdf) throws Exception {
    // "-" sends the text to standard output and -layout keeps each line's fields together. The
    // output is read to the end before waitFor, so a full pipe can't stall the process.
    Process process = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").start();
    String text = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor());
    return text;
  }

  /** Answers the activity's latest request for a result. */
  static Intent answer(Activity activity, int result, Intent data) {
    // Each call consumes the oldest unread request. When none is pending, Robolectric gives null
    // and .intent throws.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, result, data);
    idle();
    return request;
  }

  /** The intent that the latest share sheet offers. */
  Intent shared() {
    Intent chooser;
    // Skips started intents until it reaches a chooser. If none is left, the null from
    // getNextStartedActivity makes getAction throw.
    do chooser = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  /** Opens the activity that the main screen last started. */
  <T extends Activity> T opened(Class<T> type) {
    // Takes the next intent started on the application and builds a second activity from it; main
    // stays as it was.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}
