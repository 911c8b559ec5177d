/*
 * Robolectric tests of the inventory screen and part editor, driven as a user would: tapping
 * labelled views, typing into fields, and answering the started camera, photo library and scanner
 * activities through helpers from Screens. Each test seeds parts with part(name, SKU, quantity,
 * minimum). It then checks both what the screen shows and what db stores.
 */
package com.daldalia.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class InventoryTest extends Screens {
  @Test public void metricsCountEveryPartWhileTheSearchFiltersTheList() {
    part("Wire nut", "WN-1", 10, 2);
    part("Pex elbow", "PX-2", 1, 3);
    resume();
    // 2 parts, 10 + 1 = 11 units, and 1 low part, since Pex elbow's 1 is at or below 3 while Wire
    // nut's 10 is above 2.
    assertTrue(texts(screen()).contains("2\nParts\n11\nUnits\n1\nLow"));
    // Lower-case px-2 finds SKU PX-2, so the search ignores case.
    type(screen(), "Name, SKU, or barcode", "px-2");
    assertTrue(texts(screen()).contains("Pex elbow"));
    assertFalse(texts(screen()).contains("Wire nut"));
    // Bin 1 is the location the part helper gives, so the search covers location as well.
    type(screen(), "Name, SKU, or barcode", "Bin 1");
    assertTrue(texts(screen()).contains("Wire nut"));
    type(screen(), "Name, SKU, or barcode", "hose");
    assertTrue(texts(screen()).contains("No matching inventory\n"));
  }

  @Test public void stockButtonsStayWithinZeroAnd999() {
    Item nut = part("Wire nut", "WN-1", 1, 0);
    part("Fuse", "F-1", 999, 0);
    resume();
    // 1 + 1 = 2; two removals then reach 0, where the remove button is disabled.
    tap(screen(), "Add one Wire nut");
    assertEquals(2, db.item(nut.id).quantity);
    tap(screen(), "Remove one Wire nut");
    tap(screen(), "Remove one Wire nut");
    assertEquals(0, db.item(nut.id).quantity);
    assertFalse(find(screen(), "Remove one Wire nut").isEnabled());
    // Fuse sits at 999, the upper end, so its add button is disabled.
    assertFalse(find(screen(), "Add one Fuse").isEnabled());
  }

  @Test public void decreaseToTheMinimumAlertsOnlyWithNotificationPermission() {
    part("Wire nut", "WN-1", 4, 2);
    resume();
    NotificationManager notifications = main.getSystemService(NotificationManager.class);
    // Going from 4 to 2 reaches the minimum, but without POST_NOTIFICATIONS no alert is posted.
    tap(screen(), "Remove one Wire nut");
    tap(screen(), "Remove one Wire nut");
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    // 3 is above the minimum 2, so no alert.
    tap(screen(), "Add one Wire nut");
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    // Back to 2, at the minimum and now with permission, one alert is posted on the low_stock
    // channel.
    tap(screen(), "Remove one Wire nut");
    Notification alert = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("low_stock", alert.getChannelId());
    assertEquals("Low stock: Wire nut", shadowOf(alert).getContentTitle());
    tap(screen(), "More actions");
    choose("Enable low-stock alerts");
    // The menu item requests the notification permission.
    assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
  }

  /**
   * Clicks the child at index 2 of the label's row; in the test below that raises the value by one
   * (Quantity 1 to 2, Low stock at 2 to 3).
   */
  static void counter(View form, String label) {
    ((ViewGroup) find(form, label).getParent()).getChildAt(2).performClick();
  }

  @Test public void addPartNeedsNameSkuAndAWholeMaximumFromTheMinimum() {
    tap(screen(), "Add part");
    ItemEditActivity editor = opened(ItemEditActivity.class);
    View form = screen(editor);
    type(form, "Part name", "Pex elbow");
    tap(form, "Add");
    // A name alone is refused before any maximum check.
    assertEquals("Part name and SKU are required", toast());
    type(form, "Enter SKU (required)", "PX-2");
    // 1 is below the minimum 2, ten is not a number and 100000001 is over the limit; all three
    // give the same error and store nothing.
    for (String maximum : new String[]{"1", "ten", "100000001"}) {
      type(form, "Maximum stock", maximum);
      tap(form, "Add");
      assertEquals("Enter a whole number from 2 to 100000000", String.valueOf(field(form, "Maximum stock").getError()));
    }
    assertFalse(editor.isFinishing());
    assertTrue(db.items("").isEmpty());
    counter(form, "Quantity: 1");
    counter(form, "Low stock at: 2");
    // With the minimum now 3, a maximum of 5 is accepted and the editor closes.
    type(form, "Maximum stock", "5");
    tap(form, "Add");
    assertTrue(editor.isFinishing());
    Item stored = db.items("").get(0);
    assertEquals("Pex elbow PX-2 2 3 5", stored.name + " " + stored.sku + " " + stored.quantity + " " + stored.minimum + " " + stored.maximum);
  }

  @Test public void editSavesAndDeleteKeepsTheJobsCopy() {
    Item nut = part("Wire nut", "WN-1", 5, 1);
    long job = db.addJob("Ann Lee", "J-1", "", "", "");
    db.assign(job, nut.id, 2);
    resume();
    tap(screen(), "Wire nut");
    ItemEditActivity editor = opened(ItemEditActivity.class);
    type(screen(editor), "Van location", "Shelf 2");
    tap(screen(editor), "Save");
    assertEquals("Shelf 2", db.item(nut.id).location);
    resume();
    tap(screen(), "Wire nut");
    editor = opened(ItemEditActivity.class);
    tap(screen(editor), "Delete item");
    tap(sheet(), "Delete item");
    assertNull(db.item(nut.id));
    // The job line keeps its own copy of the name and used amount after the part is deleted.
    assertEquals("Wire nut 2", db.lines(job).get(0).name + " " + db.lines(job).get(0).used);
  }

  @Test public void libraryPhotoBecomesTheThumbnailAndTheCameraWritesThroughTheFileProvider() throws Exception {
    Item nut = part("Wire nut", "WN-1", 5, 1);
    resume();
    tap(screen(), "Wire nut");
    ItemEditActivity editor = opened(ItemEditActivity.class);
    tap(screen(editor), "Choose from library");
    // A PNG chosen from the library is stored as a JPEG; 0xFFD8 is the JPEG start-of-image marker.
    answer(editor, Activity.RESULT_OK, new Intent().setData(picture("shelf.png", Color.RED)));
    tap(screen(editor), "Save");
    byte[] jpeg = Files.readAllBytes(new File(db.item(nut.id).photo).toPath());
    assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
    resume();
    ImageView thumbnail = (ImageView) ((LinearLayout) ((ViewGroup) find(screen(), "Wire nut").getParent()).getParent()).getChildAt(0);
    // A stored photo replaces the NavigationIcon placeholder as the list thumbnail.
    assertFalse(thumbnail.getDrawable() instanceof NavigationIcon);
    tap(screen(), "Wire nut");
    editor = opened(ItemEditActivity.class);
    tap(screen(editor), "Remove photo");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
    tap(screen(editor), "Take stock photo");
    // A cancelled capture after Remove photo leaves the photo empty, and the capture's output Uri
    // comes from the app's FileProvider authority.
    Intent capture = answer(editor, Activity.RESULT_CANCELED, null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    assertEquals("com.vanentory.lite.files", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
    tap(screen(editor), "Save");
    assertEquals("", db.item(nut.id).photo);
    // The editor is recreated (rotation, or the process ended) while the camera app is open.
    tap(screen(), "Wire nut");
    // Builds the editor from the intent the list just started, so the test can recreate it.
    ActivityController<ItemEditActivity> edit = Robolectric.buildActivity(ItemEditActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    type(screen(edit.get()), "Part name", "Tan wire nut");
    // This + raises the minimum from 1 to 2, which must survive recreation.
    tap(screen(edit.get()), "+");
    tap(screen(edit.get()), "Take stock photo");
    capture = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
    // Writes the earlier JPEG through the capture Uri before the activity is recreated.
    try (OutputStream output = edit.get().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { output.write(jpeg); }
    edit.recreate();
    // The result reaches the new instance, which must still hold the capture target and the
    // unsaved name and minimum.
    shadowOf(edit.get()).receiveResult(capture, Activity.RESULT_OK, null);
    idle();
    tap(screen(edit.get()), "Save");
    assertEquals("Tan wire nut", db.item(nut.id).name);
    assertEquals(2, db.item(nut.id).minimum);
    assertFalse(db.item(nut.id).photo.isEmpty());
  }

  @Test public void scannedOrTypedBarcodeFiltersInventoryAndFillsTheEditor() {
    part("Wire nut", "WN-1", 5, 1);
    part("Fuse", "F-1", 5, 1);
    resume();
    tap(screen(), "Scan barcode");
    choose("Use camera");
    // A camera scan puts the barcode into the search box, hiding parts it doesn't match.
    answer(main, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "B-WN-1"));
    assertEquals("B-WN-1", field(screen(), "Name, SKU, or barcode").getText().toString());
    assertFalse(texts(screen()).contains("Fuse"));
    tap(screen(), "Scan barcode");
    choose("Enter barcode manually");
    // The manual entry field has no label, hence null.
    type(sheet(), null, "B-F-1");
    tap(sheet(), "Use barcode");
    assertTrue(texts(screen()).contains("Fuse"));
    assertFalse(texts(screen()).contains("Wire nut"));
    tap(screen(), "Add part");
    ItemEditActivity editor = opened(ItemEditActivity.class);
    tap(screen(editor), "Scan barcode");
    // In the editor a scan fills the Barcode field instead of searching.
    answer(editor, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "0123456"));
    assertEquals("0123456", field(screen(editor), "Barcode").getText().toString());
  }
}
