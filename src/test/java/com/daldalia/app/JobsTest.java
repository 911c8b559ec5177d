/*
 * Runs the job screens end to end, using the helpers in Screens. Each test creates jobs and
 * inventory items, taps and types on the main activity and its dialogs, and then checks toasts,
 * visible text and the rows in db. job() is the setup shared by most tests: it leaves the detail
 * screen of a new job open. stored() reads that job back, so tests that call it assume exactly one
 * job exists. Stock counts are read straight from db after each picker or line action, so every
 * test pins down the effect on inventory as well as on the screen.
 */
package com.daldalia.app;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JobsTest extends Screens {
  /** Creates a job through the Jobs tab and opens its detail screen. */
  void job(String customer, String number) {
    // Every tap idles the main looper, so the sheet that New job opens already exists when the
    // fields are typed into. The last tap, on the customer's name in the list, opens the detail
    // screen that later taps on screen() depend on.
    tap(screen(), "Jobs");
    tap(screen(), "New job");
    type(sheet(), "Customer name", customer);
    type(sheet(), "Job number", number);
    tap(sheet(), "Create");
    tap(screen(), customer);
  }

  /**
   * Only meaningful while exactly one job exists: with none, get(0) throws, and with several, the
   * order of db.jobs() decides which job is read.
   */
  Job stored() { return db.jobs().get(0); }

  /**
   * Validation runs in order: a missing customer is reported before any length check, and a
   * 201-character name is refused. Nothing is stored until both fields pass.
   */
  @Test public void newJobNeedsCustomerAndNumberWithinTheirLengths() {
    tap(screen(), "Jobs");
    tap(screen(), "New job");
    type(sheet(), "Job number", "J-100");
    tap(sheet(), "Create");
    assertEquals("Enter customer name and job number.", toast());
    type(sheet(), "Customer name", "A".repeat(201));
    tap(sheet(), "Create");
    assertEquals("Job details are too long.", toast());
    assertTrue(db.jobs().isEmpty());
    type(sheet(), "Customer name", "Ann Lee");
    // The spaces around the number check that the phone is trimmed before it is saved.
    type(sheet(), "Phone number (optional)", " 555-0100 ");
    tap(sheet(), "Create");
    assertFalse(dialog().isShowing());
    assertEquals("555-0100", stored().phone);
    assertTrue(texts(screen()).contains("Ann Lee\nJ-100 · 0 parts"));
    // A fragment of the phone number finds the job, so search covers more than the customer name.
    type(screen(), "Search jobs", "0100");
    assertTrue(texts(screen()).contains("Ann Lee"));
    type(screen(), "Search jobs", "Bob");
    assertTrue(texts(screen()).contains("No matching jobs"));
  }

  @Test public void detailSavesContactInformation() {
    job("Ann Lee", "J-100");
    type(screen(), "Address (optional)", "12 Elm St ");
    type(screen(), "Email (optional)", "ann@example.com");
    tap(screen(), "Save contact information");
    assertEquals("Contact information saved", toast());
    // The address was typed with a trailing space. The single space in this expected string only
    // matches if that space was trimmed on save; otherwise the result would contain two spaces.
    assertEquals("12 Elm St ann@example.com", stored().address + " " + stored().email);
  }

  /**
   * Stock starts at nut 5, fuse 3, elbow 0 and twin 2, with twin sharing fuse's barcode. The
   * picker must hide the zero-stock elbow, and the count on its button follows the selection.
   * Asking for 3 of twin when only 2 remain refuses the whole add, and nut stays at 5, which shows
   * the parts are taken together. With 2, nut goes from 5 to 3 (checked gives 1, then + makes 2),
   * twin goes from 2 to 0, and fuse, never chosen, keeps 3.
   */
  @Test public void pickerAddsCheckedAndScannedPartsInOneTransaction() {
    Item nut = part("Wire nut", "WN-1", 5, 1), fuse = part("Fuse", "F-1", 3, 0), empty = part("Elbow", "EL-1", 0, 0);
    Item twin = part("Fuse holder", "FH-1", 2, 0);
    twin.barcode = fuse.barcode;
    // part() already stored twin, so this second save writes the changed barcode.
    db.saveItem(twin);
    job("Ann Lee", "J-100");
    tap(screen(), "Add parts from inventory");
    View picker = sheet();
    assertFalse(texts(picker).contains("Elbow"));
    assertFalse(find(picker, "Add selected (0)").isEnabled());
    tap(picker, "Wire nut · SKU: WN-1");
    tap(picker, "+");
    tap(picker, "Scan barcode");
    choose("Use camera");
    // The scan result comes back through the activity result that answer() delivers. Because two
    // items share this barcode, the next dialog asks which one is meant.
    answer(main, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, fuse.barcode));
    choose("Fuse holder · FH-1");
    tap(picker, "Scan barcode");
    choose("Enter barcode manually");
    // The manual barcode field has no hint, so it is found with a null hint, which field() matches
    // as the string "null".
    type(sheet(), null, "nothing");
    tap(sheet(), "Use barcode");
    assertEquals("No exact barcode match in stock.", toast());
    type(picker, "Quantity for Fuse holder", "3");
    tap(picker, "Add selected (2)");
    assertEquals("Not enough stock available.", toast());
    assertEquals(5, db.item(nut.id).quantity);
    type(picker, "Quantity for Fuse holder", "2");
    tap(picker, "Add selected (2)");
    assertEquals(3, db.item(nut.id).quantity);
    assertEquals(0, db.item(twin.id).quantity);
    assertEquals(3, db.item(fuse.id).quantity);
    assertTrue(texts(screen()).contains("Wire nut\nWN-1"));
    // The elbow was never offered, so its stock is untouched.
    assertEquals(0, db.item(empty.id).quantity);
  }

  /**
   * Trace: 5 in stock with 3 assigned leaves 2. Returning 4 is refused as more than used.
   * Returning 2 gives stock 4 and used 1. Adding 5 is refused against 4 in stock. Adding 4 gives
   * stock 0 and used 5. Returning all 5 removes the line and restores stock to 5.
   */
  @Test public void lineButtonsReturnToAndTakeFromStock() {
    Item nut = part("Wire nut", "WN-1", 5, 1);
    job("Ann Lee", "J-100");
    db.assign(stored().id, nut.id, 3);
    // The assignment went straight into db, so the detail screen is left and reopened to show the
    // new line.
    tap(screen(), "Back");
    tap(screen(), "Ann Lee");
    assertTrue(texts(screen()).contains("×3"));
    type(screen(), "Quantity to add or remove", "4");
    tap(screen(), "Return quantity to inventory");
    assertEquals("Enter a positive quantity no greater than the parts used.", toast());
    type(screen(), "Quantity to add or remove", "2");
    tap(screen(), "Return quantity to inventory");
    assertEquals(4, db.item(nut.id).quantity);
    type(screen(), "Quantity to add or remove", "5");
    tap(screen(), "Add quantity to job");
    assertEquals("Not enough stock available.", toast());
    type(screen(), "Quantity to add or remove", "4");
    tap(screen(), "Add quantity to job");
    assertEquals(0, db.item(nut.id).quantity);
    assertEquals(5, db.lines(stored().id).get(0).used);
    type(screen(), "Quantity to add or remove", "5");
    tap(screen(), "Return quantity to inventory");
    assertTrue(db.lines(stored().id).isEmpty());
    assertEquals(5, db.item(nut.id).quantity);
  }

  /**
   * 4,001 characters is one over the limit. The trailing space of the saved note is trimmed. The
   * stored notes are then changed while the editor is open on the old text, so the editor's save
   * must be refused and the other write kept.
   */
  @Test public void notesSaveAndRefuseAChangeMadeMeanwhile() throws Exception {
    job("Ann Lee", "J-100");
    tap(screen(), "Add / edit job notes");
    type(sheet(), null, "N".repeat(4001));
    tap(sheet(), "Save");
    assertEquals("Keep job notes within 4,000 characters.", toast());
    type(sheet(), null, "Replace the valve ");
    tap(sheet(), "Save");
    assertTrue(texts(screen()).contains("Replace the valve\n"));
    tap(screen(), "Add / edit job notes");
    type(sheet(), null, "Mine");
    db.saveJobNotes(stored().id, "Theirs", "Replace the valve");
    tap(sheet(), "Save");
    assertEquals("Job notes changed during editing. Reopen and review them.", toast());
    assertEquals("Theirs", stored().jobNotes);
  }

  /** A 640x480 picture with fine grain in every pixel, as a dim or high-ISO camera photo has. */
  static Uri grainy(String name) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    // The fixed seed gives the same pixels on every run. The random colours leave PNG little to
    // compress, so this file is far larger than the flat ones that picture() makes.
    Random random = new Random(7);
    // OR with 0xFF000000 makes each pixel opaque; nextInt(0x1000000) supplies any 24-bit RGB
    // value.
    for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
    return png(name, bitmap);
  }

  @Test public void photosUpToTwelveShowOnTheJob() throws Exception {
    job("Ann Lee", "J-100");
    tap(screen(), "Upload photo");
    answer(main, Activity.RESULT_OK, new Intent().setData(grainy("a.png")));
    tap(screen(), "Upload photo");
    answer(main, Activity.RESULT_OK, new Intent().setData(picture("b.png", Color.GREEN)));
    assertTrue(texts(screen()).contains("JOB PHOTOS · 2/12"));
    find(screen(), "Job photo 2");
    File text = new File(main.getCacheDir(), "note.txt");
    Files.writeString(text.toPath(), "not a picture");
    tap(screen(), "Upload photo");
    answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
    assertEquals("This file is not a picture that can be used.", toast());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
    tap(screen(), "Take photo");
    Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
    Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera is given an output URI from the app's own FileProvider authority, which it writes
    // the photo into.
    assertEquals("com.vanentory.lite.files", target.getAuthority());
    // The first stored photo is kept as Base64 inside JSON. Decoding it yields bytes the app
    // itself stored, which the test writes as the camera's output.
    byte[] jpeg = android.util.Base64.decode(db.jobPhotos(stored().id).getJSONObject(0).getString("photoData"), 0);
    try (OutputStream output = main.getContentResolver().openOutputStream(target)) { output.write(jpeg); }
    // The screen is recreated (rotation, or the process ended) while the camera app is open.
    main = controller.recreate().get();
    // The result is delivered to the recreated activity, so the pending capture must survive
    // recreation for the count to reach 3.
    shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
    idle();
    assertTrue(texts(screen()).contains("JOB PHOTOS · 3/12"));
    // Nine more photos go straight into db, taking 3 to 12. Reopening the job re-reads them, and
    // at the limit both photo buttons must be disabled.
    for (int count = 3; count < 12; count++) db.addJobPhoto(stored().id, jpeg);
    tap(screen(), "Back");
    tap(screen(), "Ann Lee");
    assertFalse(find(screen(), "Take photo").isEnabled());
    assertFalse(find(screen(), "Upload photo").isEnabled());
    tap(screen(), "Back");
    // Photos are not counted as parts in the job list row.
    assertTrue(texts(screen()).contains("J-100 · 0 parts"));
  }

  @Test public void partsUsedReportSavesThroughTheDocumentPicker() throws Exception {
    Item nut = part("Wire nut", "WN-1", 5, 4), fuse = part("Fuse", "F-1", 3, 0);
    job("Ann Lee", "J-100");
    db.assign(stored().id, nut.id, 2);
    db.assign(stored().id, fuse.id, 1);
    tap(screen(), "Save parts used report");
    File saved = new File(main.getCacheDir(), "saved.pdf");
    // answer() returns the intent the app started, so the test can check it was a create-document
    // request. The app then writes the PDF to the file URI given back.
    Intent request = answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
    // pdfText needs the pdftotext program on the machine running the tests.
    String report = pdfText(saved);
    assertTrue(report, report.contains("Job J-100 - Ann Lee"));
    assertTrue(report, report.contains("Wire nut - SKU WN-1 - Bin 1 - Used 2 - Restock 1"));
    assertTrue(report, report.contains("Fuse - SKU F-1 - Bin 1 - Used 1 - Restock 0"));
    // The same report is also shared through a chooser; shared() unwraps the chooser's inner
    // intent to read its type.
    tap(screen(), "Parts used report");
    choose("Share parts used report");
    assertEquals("application/pdf", shared().getType());
  }
}
