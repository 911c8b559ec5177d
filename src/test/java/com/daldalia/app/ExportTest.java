/*
 * UI-level tests of CSV import and export and the stock list PDF, driven through the More actions
 * menu, with picker results answered by hand and files kept in the cache directory.
 */
package com.daldalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExportTest extends Screens {
  /**
   * The text is written exactly as given, so each test controls line endings and quoting.
   */
  Uri csv(String text) throws Exception {
    File file = new File(main.getCacheDir(), "import.csv");
    Files.writeString(file.toPath(), text);
    return Uri.fromFile(file);
  }

  void importCsv(Uri file) {
    tap(screen(), "More actions");
    choose("Import CSV");
    // Answers the file picker's request with the given Uri.
    answer(main, Activity.RESULT_OK, new Intent().setData(file));
  }

  @Test public void importPreviewsThenAddsOrSetsStockBySku() throws Exception {
    Item nut = part("Wire nut", "WN-1", 5, 1);
    nut.photo = "/photos/nut.jpg";
    db.saveItem(nut);
    // The header ends in CRLF and the rows in LF; the Fuse row has a quoted comma, and its
    // location has doubled quotes and a line break inside quotes.
    Uri file = csv("name,sku,quantity,minimum,location\r\n\"Fuse, 20 A\",F-1,4,1,\"Bin \"\"B\"\"\nlower\"\nWire nut,WN-1,3,2,Bin 1\n");
    importCsv(file);
    assertTrue(texts(sheet()).contains("2 products\n"));
    assertTrue(texts(sheet()).contains("Fuse, 20 A · 4 units\nWire nut · 3 units\n"));
    tap(sheet(), "Import");
    assertEquals("Imported 2 products", toast());
    Item updated = db.item(nut.id);
    // Default add mode: 5 + 3 = 8 with the minimum from the file; the photo is kept because the
    // CSV has no photo column.
    assertEquals("8 2 /photos/nut.jpg", updated.quantity + " " + updated.minimum + " " + updated.photo);
    Item fuse = db.items("F-1").get(0);
    // Fuse is new, so its maximum is its minimum 1 + 1 = 2.
    assertEquals("Fuse, 20 A|Bin \"B\"\nlower|4|2", fuse.name + "|" + fuse.location + "|" + fuse.quantity + "|" + fuse.maximum);
    importCsv(file);
    // Set mode replaces the quantity with 3, and both SKUs match so no duplicates appear.
    tap(sheet(), "Set stock quantities");
    tap(sheet(), "Import");
    assertEquals(2, db.items("").size());
    assertEquals(3, db.item(nut.id).quantity);
    importCsv(file);
    // A change between preview and Import makes the import refuse, leaving 3 + 1 = 4.
    db.adjust(nut.id, 1);
    tap(sheet(), "Import");
    assertEquals("Inventory changed during preview. Choose the CSV again.", toast());
    assertEquals(4, db.item(nut.id).quantity);
  }

  @Test public void importRefusesAFileWithABadRowAndWritesNothing() throws Exception {
    // WN-1 is on the file's third line, so the message names Row 3, and Fuse on row 2 is not
    // stored either.
    importCsv(csv("name,sku,quantity\nFuse,F-1,4\nWire nut,WN-1,lots\n"));
    assertEquals("Row 3: Enter a whole number from 0 to 100000000, not \"lots\".", toast());
    importCsv(csv("name,sku,quantity,minimum,maximum\nFuse,F-1,4,3,2\n"));
    assertEquals("Row 2: maximum must be at least the minimum.", toast());
    importCsv(csv("name,sku\nFuse,F-1\n"));
    assertEquals("The CSV file needs a header row with name, sku and quantity columns.", toast());
    importCsv(csv("name,sku,quantity\n\"Fuse,F-1,4\n"));
    assertEquals("The CSV file has a quoted field that never ends.", toast());
    assertTrue(db.items("").isEmpty());
  }

  @Test public void exportedCsvImportsBackUnchanged() throws Exception {
    part("Fuse, 20 A", "F-1", 4, 1);
    Item nut = part("Wire \"nut\"", "WN-1", 5, 1);
    nut.category = "Electrical\nsmall";
    db.saveItem(nut);
    String before = InventoryCsv.fingerprint(db.items(""));
    tap(screen(), "More actions");
    choose("Export CSV");
    Intent send = shared();
    assertEquals("text/csv", send.getType());
    // The shared stream Uri is fed straight back into import.
    importCsv(send.getParcelableExtra(Intent.EXTRA_STREAM));
    tap(sheet(), "Set stock quantities");
    tap(sheet(), "Import");
    // The fingerprint includes ids and photos, so a match shows that every stored field survived
    // the quotes, comma and line break.
    assertEquals(before, InventoryCsv.fingerprint(db.items("")));
  }

  @Test public void stockListPdfSavesAndShares() throws Exception {
    part("Wire nut", "WN-1", 1, 2);
    // 61 parts plus three heading lines make 64 lines, more than LINES_PER_PAGE, so the form feed
    // check expects a second page.
    for (int index = 0; index < 60; index++) part("Fuse " + index, "F-" + index, 9, 1);
    tap(screen(), "More actions");
    choose("Export stock list PDF");
    File saved = new File(main.getCacheDir(), "stock.pdf");
    answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
    String text = pdfText(saved);
    assertTrue(text, text.contains("Wire nut - SKU WN-1 - Bin 1 - Qty 1 - Low at 2 - LOW"));
    assertTrue(text, text.contains("Fuse 59 - SKU F-59 - Bin 1 - Qty 9 - Low at 1\n"));
    assertTrue(text, text.contains("\f"));
    tap(screen(), "More actions");
    choose("Share stock list PDF");
    assertEquals("application/pdf", shared().getType());
    tap(screen(), "More actions");
    choose("Print stock list");
    assertEquals("File saved", toast());
  }
}
