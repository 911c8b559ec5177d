/*
 * Tests the pricing screen against a local BrightData server that answers from a copy of a catalog
 * file. open() copies the catalog, starts the server, points the app at it through the
 * brightdata.url system property and opens the pricing activity from the main screen. stop() runs
 * after every test and undoes the server and the property, so neither leaks into the next test.
 * Checks finish asynchronously, so check() polls until a new dialog replaces the one that was
 * showing before the tap and returns that dialog's text.
 */
package com.daldalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

import stubs.BrightData;

public class PricingTest extends Screens {
  BrightData server;
  /**
   * Tests rewrite this copy to change what the server answers next, since the server reads it
   * again for every result.
   */
  Path catalog;
  MenardsPricingActivity pricing;

  /** Starts the Bright Data stand-in on a copy of the catalog and opens the pricing screen. */
  void open(long runMillis) throws Exception {
    // Files.copy without REPLACE_EXISTING throws if the copy already exists, so open() is meant to
    // run once per test.
    catalog = Files.copy(Path.of("stubs/menards-catalog.csv"), new File(main.getCacheDir(), "catalog.csv").toPath());
    // Port 0 lets the system pick a free port, which url() reports. runMillis is how long each
    // collection stays pending before its result is ready.
    server = new BrightData(0, "good-key", catalog, runMillis);
    System.setProperty("brightdata.url", server.url());
    tap(screen(), "Menards pricing");
    pricing = opened(MenardsPricingActivity.class);
  }

  @After public void stop() {
    // server is still null when a test fails before open() has run.
    if (server != null) server.stop();
    System.clearProperty("brightdata.url");
  }

  View page() { return screen(pricing); }

  void saveKey(String key) {
    type(page(), "Bright Data API key", key);
    tap(page(), "Save key");
  }

  void link(String button, String url, String units) {
    tap(page(), button);
    Dialog form = dialog();
    type(sheet(), "HTTPS Menards product URL", url);
    type(sheet(), "Inventory units per package", units);
    tap(sheet(), "Save");
    assertFalse(form.isShowing());
  }

  /** Taps a check button and waits for the message that ends the check. */
  String check(View root, String button) throws Exception {
    // The dialog showing before the tap is the baseline. The loop ends once a different dialog is
    // the latest one, after at most 1000 waits of 10 ms (about 10 s). It idles the looper on each
    // pass so that posted results reach the screen. On a timeout it reads the old dialog, and the
    // caller's text assertion fails.
    Dialog before = dialog();
    tap(root, button);
    for (int wait = 0; wait < 1000 && dialog() == before; wait++) { Thread.sleep(10); idle(); }
    return texts(sheet());
  }

  /**
   * A blank key is refused. The saved preference must contain ":" and must not contain the key
   * itself.
   */
  @Test public void saveKeyEncryptsItWithTheDeviceKeyStore() throws Exception {
    open(0);
    saveKey(" ");
    assertTrue(texts(sheet()).contains("Enter your Bright Data API key."));
    saveKey("good-key");
    assertTrue(texts(sheet()).contains("Key encrypted and saved on this device."));
    String stored = pricing.getPreferences(0).getString("key", "");
    assertTrue(stored.contains(":"));
    assertFalse(stored.contains("good-key"));
  }

  @Test public void linkNeedsAnHttpsMenardsProductPageAndAPackQuantity() throws Exception {
    part("Wire nut", "WN-1", 5, 1);
    open(0);
    tap(page(), "Link Menards product");
    Dialog form = dialog();
    // Each attempt breaks one rule: plain http, a host that only begins with the expected domain,
    // a page without a /p- product id, and a pack quantity of 0. The form stays open after each
    // one, so the last attempt's URL is reused with 100 units.
    for (String[] attempt : new String[][]{{"http://www.menards.com/main/p-5550123.htm", "1"}, {"https://www.menards.com.evil.io/main/p-5550123.htm", "1"},
        {"https://www.menards.com/main/plumbing.htm", "1"}, {"https://www.menards.com/main/p-5550123.htm", "0"}}) {
      type(form.getWindow().getDecorView(), "HTTPS Menards product URL", attempt[0]);
      type(form.getWindow().getDecorView(), "Inventory units per package", attempt[1]);
      tap(form.getWindow().getDecorView(), "Save");
      assertTrue(texts(sheet()).contains("Use a valid Menards product URL and pack quantity."));
    }
    type(form.getWindow().getDecorView(), "Inventory units per package", "100");
    tap(form.getWindow().getDecorView(), "Save");
    assertFalse(form.isShowing());
    assertTrue(texts(page()).contains("Refresh all linked prices (1)"));
    assertTrue(texts(page()).contains("Edit product link"));
  }

  /**
   * Outcomes come in order: no key, then a rejected key (401), then success. A $12.99 package of
   * 100 units shows as $0.1299 per unit. The count of 2 covers the rejected request and the
   * successful one, not the attempt stopped for lack of a key.
   */
  @Test public void refreshShowsTheUnitPriceAndKeepsItOnAMismatch() throws Exception {
    part("Wire nut", "WN-1", 5, 1);
    open(0);
    link("Link Menards product", "https://www.menards.com/main/plumbing/p-5550123.htm", "100");
    assertTrue(check(page(), "Refresh price").contains("Save your Bright Data key first."));
    saveKey("wrong-key");
    assertTrue(check(page(), "Refresh price").contains("Bright Data returned HTTP 401."));
    saveKey("good-key");
    assertTrue(check(page(), "Refresh price").contains("Updated 1 prices. 0 collections pending"));
    String shown = texts(page());
    assertTrue(shown, shown.contains("Current price: $0.1299 per inventory unit\nRegular package price: $12.99\nChecked "));
    assertTrue(shown.contains("2 of 4,000 checks on this device this month."));
    // The catalog now answers with another product's URL, so the result does not match the link
    // and the old price is kept.
    Files.writeString(catalog, "5550123,https://www.menards.com/main/plumbing/p-5559999.htm,15.99,\n");
    assertTrue(check(page(), "Refresh price").contains("Product mismatch or collection error; previous price kept."));
    assertTrue(texts(page()).contains("Current price: $0.1299 per inventory unit"));
    assertTrue(texts(page()).contains("Check result"));
    // A blank price cannot be parsed. The message still reports the pending count and names the
    // exception, and the earlier price stays.
    Files.writeString(catalog, "5550123,https://www.menards.com/main/plumbing/p-5550123.htm,\"\",\n");
    assertTrue(check(page(), "Check result").contains("Updated 0 prices. 0 collections pending; press Check result later without starting another scrape.\njava.lang.NumberFormatException"));
    assertTrue(texts(page()).contains("Current price: $0.1299 per inventory unit"));
  }

  /**
   * Each collection stays pending for 1.5 s. The batch refresh leaves 1 pending; discarding it and
   * refreshing starts another, which brings the count to 2. After the wait, Check result fetches
   * that collection without a new trigger, so the count stays at 2.
   */
  @Test public void pendingCollectionIsCheckedLaterOrDiscarded() throws Exception {
    part("Wire nut", "WN-1", 5, 1);
    open(1500);
    saveKey("good-key");
    link("Link Menards product", "https://www.menards.com/main/electrical/p-5550124-wire-nuts.htm", "10");
    tap(page(), "Refresh all linked prices (1)");
    assertTrue(check(sheet(), "Refresh prices").contains("Updated 0 prices. 1 collections pending"));
    tap(page(), "Discard pending check");
    assertTrue(check(page(), "Refresh price").contains("1 collections pending"));
    assertTrue(texts(page()).contains("2 of 4,000 checks"));
    Thread.sleep(1500);
    assertTrue(check(page(), "Check result").contains("Updated 1 prices."));
    assertTrue(texts(page()).contains("2 of 4,000 checks"));
    // $1.997 per unit times a 10-unit pack is $19.97, not the regular $24.98, so the current price
    // is not taken from the regular price.
    assertTrue(texts(page()).contains("Current price: $1.997 per inventory unit\nRegular package price: $24.98\n"));
    check(page(), "Refresh price");
    // Discarding a new pending check keeps the last price and its Checked time, and brings back
    // the Refresh price button.
    tap(page(), "Discard pending check");
    assertTrue(texts(page()).contains("Current price: $1.997 per inventory unit\nRegular package price: $24.98\nChecked "));
    assertTrue(texts(page()).contains("Refresh price"));
  }

  @Test public void stopEndsTheBatchAfterTheCurrentCheck() throws Exception {
    part("Wire nut", "WN-1", 5, 1);
    part("Wire nut, large", "WN-2", 5, 1);
    open(0);
    saveKey("good-key");
    link("Link Menards product", "https://www.menards.com/main/electrical/p-5550124-wire-nuts.htm", "10");
    link("Link Menards product", "https://www.menards.com/main/plumbing/p-5550123.htm", "1");
    tap(page(), "Refresh all linked prices (2)");
    tap(sheet(), "Refresh prices");
    // Timing decides how far the batch got, so the pattern accepts 0 or 1 updates and rejects 2,
    // which would mean the stop was ignored.
    assertTrue(check(page(), "Stop after current check").matches("(?s).*Updated [01] prices.*"));
  }
}
