/*
 * A mutable record of one part, read and changed directly through its package-private fields.
 */
package com.daldalia.app;

/**
 * An inventory part as Db stores it. low() is true at or below the minimum, as the editor's "Low
 * stock at" label says. It is Serializable so that the part editor keeps it in its saved state.
 */
final class Item implements java.io.Serializable {
  long id;
  String name, sku, barcode, category, location, photo;
  int quantity, minimum, maximum;
  boolean low() { return quantity <= minimum; }
}
