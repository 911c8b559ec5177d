package com.daldalia.app;

/**
 * An inventory part as Db stores it. low() is true at or below the minimum, as the editor's "Low
 * stock at" label says.
 */
final class Item {
  long id;
  String name, sku, barcode, category, location, photo;
  int quantity, minimum, maximum;
  boolean low() { return quantity <= minimum; }
}
