/*
 * Builds export files as byte arrays, saves them under cache/exports through write, and returns
 * the File that share and print then hand to other apps. csv quotes fields in InventoryCsv.COLUMNS
 * order so that InventoryCsv.parse can read the file back. inventoryPdf and jobPdf turn parts into
 * text lines and pass them to pdf. pdf lays the lines out LINES_PER_PAGE to a page and assembles
 * the PDF objects, byte offsets and cross-reference table by hand.
 */
package com.daldalia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Files that leave the app: the inventory CSV, the stock list and parts used PDFs, all written to
 * the cache's exports folder that the ".files" FileProvider serves, and their share sheet and
 * printing.
 */
final class Exporter {
  static final int LINES_PER_PAGE = 48;

  static File csv(Context context, List<Item> items) throws IOException {
    // The header comes from InventoryCsv.COLUMNS, so the values below must stay in that same
    // order; id and photo are not exported. Rows end in CRLF, which parse reads as one break.
    StringBuilder text = new StringBuilder(String.join(",", InventoryCsv.COLUMNS)).append("\r\n");
    for (Item item : items) {
      String[] values = {item.name, item.sku, item.barcode, item.category, item.location, "" + item.quantity, "" + item.minimum, "" + item.maximum};
      for (int index = 0; index < values.length; index++) {
        // A null text field is written as an empty cell.
        String value = values[index] == null ? "" : values[index];
        if (index > 0) text.append(',');
        // A value holding a quote, comma, CR or LF is quoted, with inner quotes doubled; (?s) lets
        // . cross line breaks so a newline anywhere is found. Wire "nut" becomes "Wire ""nut""".
        text.append(value.matches("(?s).*[\",\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
      }
      text.append("\r\n");
    }
    // UTF-8 matches what InventoryCsv.parse decodes, so non-Latin text survives the round trip.
    return write(context, "vanentory-inventory.csv", text.toString().getBytes(StandardCharsets.UTF_8));
  }

  static File inventoryPdf(Context context, List<Item> items) throws IOException {
    List<String> lines = new ArrayList<>();
    lines.add("Vanentory Lite stock list");
    lines.add(DateFormat.getDateTimeInstance().format(new Date()) + " - " + items.size() + " parts");
    lines.add("");
    for (Item item : items)
      lines.add(item.name + " - SKU " + item.sku + " - " + item.location + " - Qty " + item.quantity + " - Low at " + item.minimum + (item.low() ? " - LOW" : ""));
    return write(context, "vanentory-stock-list.pdf", pdf(lines));
  }

  /** Each line used with its quantity and the units that bring the part back to its minimum. */
  static File jobPdf(Context context, Job job, List<JobLine> lines, List<Item> items) throws IOException {
    List<String> text = new ArrayList<>();
    text.add("Parts used report");
    text.add("Job " + job.number + " - " + job.customer);
    // Only contact details that are set get a line; null and empty ones are skipped.
    for (String contact : new String[]{job.address, job.phone, job.email}) if (contact != null && !contact.isEmpty()) text.add(contact);
    text.add("");
    for (JobLine line : lines) {
      String location = "";
      // Location is looked up by id; a part no longer in items prints without one, and if several
      // items share the id the last one wins.
      for (Item item : items) if (item.id == line.itemId) location = " - " + item.location;
      text.add(line.name + " - SKU " + line.sku + location + " - Used " + line.used + " - Restock " + line.restock());
    }
    if (lines.isEmpty()) text.add("No inventory parts used.");
    // Anything but letters, digits and hyphens becomes an underscore, so job number J 1/2 gives
    // parts-used-J_1_2.pdf and stays inside the exports folder.
    return write(context, "parts-used-" + job.number.replaceAll("[^A-Za-z0-9-]", "_") + ".pdf", pdf(text));
  }

  static void share(Context context, File file, String mime) {
    // The authority is the package name plus .files; the file has to lie under a path that
    // provider serves, which is why write uses cache/exports.
    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The read grant is set on the chooser as well as the inner intent, so the app picked from the
    // chooser receives it.
    context.startActivity(Intent.createChooser(send, file.getName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }

  static void print(Context context, File file, String jobName) {
    ((PrintManager) context.getSystemService(Context.PRINT_SERVICE)).print(jobName, new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
        // No page count is given, and every layout reports the content as changed.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
      }
      @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
        // The whole file is copied whatever pages were asked for, and ALL_PAGES is reported, so
        // the file must already be fully written.
        try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
          input.transferTo(output);
          callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
          callback.onWriteFailed(e.getMessage());
        }
      }
    }, null);
  }

  static File write(Context context, String name, byte[] bytes) throws IOException {
    File folder = new File(context.getCacheDir(), "exports");
    folder.mkdirs();
    File file = new File(folder, name);
    // FileOutputStream truncates an existing file, so a re-export under the same name replaces it
    // entirely.
    try (OutputStream output = new FileOutputStream(file)) { output.write(bytes); }
    return file;
  }

  /** A plain text PDF: US Letter pages of Helvetica lines, LINES_PER_PAGE a page. */
  static byte[] pdf(List<String> lines) throws IOException {
    List<String> pages = new ArrayList<>();
    // Math.max(1, ...) makes an empty list still give one blank page; 64 lines give pages starting
    // at 0 and 48, the second holding 16 lines.
    for (int start = 0; start < Math.max(1, lines.size()); start += LINES_PER_PAGE) {
      // Sets font F1 at 11 points and a 14-point leading, with the first baseline at (50, 750);
      // each T* below moves down by one leading.
      StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 50 750 Td\n");
      for (String line : lines.subList(start, Math.min(lines.size(), start + LINES_PER_PAGE)))
        content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
      pages.add(content.append("ET").toString());
    }
    // Object numbers are list index + 1: 1 catalog, 2 page tree, 3 font, then page p as 4 + 2p
    // with its content stream as 5 + 2p. Every reference built below depends on this order.
    List<String> objects = new ArrayList<>();
    objects.add("<< /Type /Catalog /Pages 2 0 R >>");
    StringBuilder kids = new StringBuilder();
    // Two pages give Kids [4 0 R 6 0 R ].
    for (int page = 0; page < pages.size(); page++) kids.append(4 + page * 2).append(" 0 R ");
    objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
    objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
    // windows-1252 matches the font's WinAnsiEncoding; getBytes writes characters it cannot map as
    // '?'.
    Charset latin = Charset.forName("windows-1252");
    for (int page = 0; page < pages.size(); page++) {
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + page * 2) + " 0 R >>");
      // Length is counted in the same charset the stream is written in, so it equals the stream's
      // byte count.
      objects.add("<< /Length " + pages.get(page).getBytes(latin).length + " >>\nstream\n" + pages.get(page) + "\nendstream");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("%PDF-1.4\n".getBytes(latin));
    List<Integer> offsets = new ArrayList<>();
    for (int index = 0; index < objects.size(); index++) {
      // Each object's offset is taken just before its bytes are written, and the xref table lists
      // these exactly.
      offsets.add(out.size());
      out.write(((index + 1) + " 0 obj\n" + objects.get(index) + "\nendobj\n").getBytes(latin));
    }
    int xref = out.size();
    // Entry 0 is the free head of the list, so the subsection count and Size are objects + 1.
    StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    // Each entry is exactly 20 bytes (ten-digit offset, generation, n, space, newline);
    // Locale.ROOT keeps the digits ASCII.
    for (int offset : offsets) table.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
    // startxref gives the table's own offset, recorded before the table was written.
    table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    out.write(table.toString().getBytes(latin));
    return out.toByteArray();
  }
}
