/*
 * Reads an inventory CSV into header-keyed rows, then turns those rows into Item objects ready to
 * store; fingerprint gives a text snapshot of a part list. parse only splits the text and checks
 * the header, and number and preview do all the value checks. A caller therefore runs parse, then
 * preview against the current parts, and writes only if neither throws. Error messages are worded
 * to be shown as they are.
 */
package com.daldalia.app;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Inventory CSV files: a header row naming the columns that Db stores for a part (name, sku,
 * barcode, category, location, quantity, minimum, maximum), then one row a part. Quoted fields may
 * hold commas, doubled quotes and line breaks.
 */
final class InventoryCsv {
  /**
   * Exporter.csv writes its values in this order under this header, so the order matters.
   */
  static final String[] COLUMNS = {"name", "sku", "barcode", "category", "location", "quantity", "minimum", "maximum"};

  /**
   * Each row maps the header's lower-case column names to its values; a short row gets "" for the
   * missing columns and blank lines are skipped.
   */
  static List<Map<String, String>> parse(InputStream input) throws IOException {
    String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
    List<List<String>> records = new ArrayList<>();
    List<String> record = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    // Inside quotes every character, commas and line breaks included, is field text, and a doubled
    // quote gives one quote. Outside quotes, a quote opens quoting even mid-field, so a"b"c reads
    // as abc.
    for (int index = 0; index < text.length(); index++) {
      char c = text.charAt(index);
      if (quoted) {
        if (c != '"') field.append(c);
        else if (index + 1 < text.length() && text.charAt(index + 1) == '"') { field.append('"'); index++; }
        else quoted = false;
      } else if (c == '"') quoted = true;
      else if (c == ',') { record.add(field.toString()); field.setLength(0); }
      else if (c == '\n' || c == '\r') {
        // CRLF counts as one break, and a lone CR or LF also ends the record.
        if (c == '\r' && index + 1 < text.length() && text.charAt(index + 1) == '\n') index++;
        record.add(field.toString()); field.setLength(0);
        records.add(record); record = new ArrayList<>();
      } else field.append(c);
    }
    if (quoted) throw new IOException("The CSV file has a quoted field that never ends.");
    // The last field and record are closed here because the text need not end in a break; when it
    // does, this adds a one-empty-field record that removeIf drops.
    record.add(field.toString());
    records.add(record);
    // Drops blank lines anywhere in the file; a line of only commas is kept and becomes a row of
    // empty values.
    records.removeIf(line -> line.size() == 1 && line.get(0).trim().isEmpty());
    if (records.isEmpty()) throw new IOException("The CSV file is empty.");
    List<String> header = new ArrayList<>();
    // Names are trimmed and lower-cased, so " Name" or SKU match; a repeated name lets the later
    // column overwrite the earlier one in each row map.
    for (String name : records.get(0)) header.add(name.trim().toLowerCase(Locale.ROOT));
    // These three columns are required, so in preview row.get for name, sku and quantity never
    // returns null.
    if (!header.contains("name") || !header.contains("sku") || !header.contains("quantity"))
      throw new IOException("The CSV file needs a header row with name, sku and quantity columns.");
    List<Map<String, String>> rows = new ArrayList<>();
    for (List<String> line : records.subList(1, records.size())) {
      Map<String, String> row = new LinkedHashMap<>();
      // Values beyond the header's width are dropped; a short row gets "" for its last columns.
      for (int column = 0; column < header.size(); column++) row.put(header.get(column), column < line.size() ? line.get(column) : "");
      rows.add(row);
    }
    return rows;
  }

  /** A whole number from 0 to 100000000, else NumberFormatException. */
  static int number(String text) {
    try {
      // parseInt accepts a sign, so -1 parses but fails the range check and gets the same message.
      int value = Integer.parseInt(text.trim());
      if (value >= 0 && value <= 100000000) return value;
    } catch (NumberFormatException ignored) {
    }
    // A parse failure and an out-of-range value both reach this one message, which preview
    // prefixes with the row.
    throw new NumberFormatException("Enter a whole number from 0 to 100000000, not \"" + text + "\".");
  }

  /**
   * The parts to write, checked before anything is written. A row whose SKU matches a part updates
   * it, keeping its id and photo, and adds to its stock when add is true or sets it otherwise;
   * other rows become new parts (id 0). A column the file lacks keeps the part's value; a new part
   * gets empty text, minimum 0 and maximum minimum + 1, as Db.itemValues sets it.
   */
  static List<Item> preview(List<Map<String, String>> rows, List<Item> current, boolean add) {
    Map<String, Item> bySku = new HashMap<>();
    // SKUs are matched trimmed, so " WN-1 " in a file finds the stored WN-1.
    for (Item item : current) bySku.put(item.sku.trim(), item);
    // A linked set keeps first-seen order and lists a part once when several rows share its SKU.
    Set<Item> result = new LinkedHashSet<>();
    for (int index = 0; index < rows.size(); index++) {
      Map<String, String> row = rows.get(index);
      // Index 0 is reported as Row 2 because the header is row 1; blank records that parse removed
      // are not counted.
      String where = "Row " + (index + 2) + ": ";
      String name = row.get("name").trim(), sku = row.get("sku").trim();
      if (name.isEmpty() || sku.isEmpty()) throw new IllegalArgumentException(where + "part name and SKU are required.");
      // Matched parts are the same objects as in current and are changed in place.
      Item item = bySku.get(sku);
      boolean fresh = item == null;
      if (fresh) {
        item = new Item();
        item.photo = ""; item.barcode = ""; item.category = ""; item.location = "";
        // A new part is registered under its SKU at once, so a later row with that SKU updates it:
        // rows F-1,4 then F-1,3 give 7 with add and 3 without.
        bySku.put(sku, item);
      }
      try {
        int quantity = number(row.get("quantity"));
        // Add applies only to a part that existed before this row: a stored 5 plus the file's 3
        // gives 8, while a new part takes the file's value as it is.
        item.quantity = add && !fresh ? item.quantity + quantity : quantity;
        if (row.containsKey("minimum")) item.minimum = number(row.get("minimum"));
        // A new part without a maximum column gets minimum + 1, capped at 100000000: minimum 1
        // gives 2, and no minimum column gives 0 + 1 = 1. An existing part keeps its maximum.
        item.maximum = row.containsKey("maximum") ? number(row.get("maximum")) : fresh ? Math.min(100000000, item.minimum + 1) : item.maximum;
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(where + e.getMessage());
      }
      // Checked once both numbers are final, so a new minimum above an existing part's kept
      // maximum is also refused.
      if (item.maximum < item.minimum) throw new IllegalArgumentException(where + "maximum must be at least the minimum.");
      // Name and SKU are set only after all the row's checks pass.
      item.name = name; item.sku = sku;
      if (row.containsKey("barcode")) item.barcode = row.get("barcode").trim();
      if (row.containsKey("category")) item.category = row.get("category").trim();
      if (row.containsKey("location")) item.location = row.get("location").trim();
      result.add(item);
    }
    return new ArrayList<>(result);
  }

  /** Changes whenever any stored field of any part changes. */
  static String fingerprint(List<Item> items) {
    // Every field, id and photo included, is added in list order, so the same parts in another
    // order give a different string.
    JSONArray all = new JSONArray();
    for (Item item : items)
      all.put(new JSONArray().put(item.id).put(item.name).put(item.sku).put(item.barcode).put(item.category).put(item.location)
          .put(item.quantity).put(item.minimum).put(item.maximum).put(item.photo));
    return all.toString();
  }
}
