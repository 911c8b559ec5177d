package com.daldalia.app;

/**
 * restock() example: minimum 5 and remaining 2 gives 3. Remaining 7 gives 0, never a negative
 * count.
 */
final class JobLine {
  long id, itemId;
  String name, sku;
  int used, remaining, minimum;
  String priceBookId;
  Double unitPrice;
  // Units needed to bring the remaining count back up to minimum.
  int restock() { return Math.max(0, minimum - remaining); }
}
