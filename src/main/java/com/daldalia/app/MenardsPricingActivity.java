/*
 * Links inventory items to retailer product pages and fetches their prices through the Bright Data
 * dataset API, keeping all link and usage data in one JSON document written through AtomicFile.
 * onCreate loads that document into saved, and screen rebuilds the whole interface from it and the
 * item list after every change. Writes go through putLink or persist, which change a copy and
 * replace saved only once the file write succeeds. runChecks runs on a single worker thread. For
 * each linked item it counts a monthly request, triggers a collection, stores the snapshot id and
 * then polls it; the busy flag blocks new checks and back navigation until the worker posts its
 * summary to the UI thread.
 */
package com.daldalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenardsPricingActivity extends Activity {
    /**
     * Alias of the keystore AES key that encrypts the saved API key. If it changes, deviceKey
     * creates a new key, and decrypting the stored ciphertext then fails its GCM tag check.
     */
    private static final String ALIAS = "vanentory-lite-brightdata";
    private LinearLayout body;
    /**
     * In-memory copy of the pricing file, with top-level keys month, requests and links. links
     * maps item id strings to objects holding url, units, packages and matchNote, plus price,
     * regularPrice, checked and snapshot after checks.
     */
    private JSONObject saved;
    private AtomicFile file;
    /**
     * True from the start of runChecks until the worker's summary is posted back; button() reads
     * it to disable every action while a batch runs.
     */
    private boolean busy;
    /**
     * Becomes false when the file exists but cannot be parsed; persist then refuses all writes so
     * that file is left as it is, and button() disables every action.
     */
    private boolean readable = true;
    /**
     * Volatile because the Stop button sets it on the UI thread while the worker loop reads it
     * between items.
     */
    private volatile boolean stopRequested;
    /**
     * A single thread, so at most one batch of checks runs, and that batch's writes happen in item
     * order.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    private Db db;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        db = new Db(this);
        file = new AtomicFile(new File(getFilesDir(),
                "menards-pricing.json"));
        // FileNotFoundException means nothing has been stored yet, so storage starts empty and
        // stays writable; any other read or JSON error makes storage read-only.
        try {
            saved = new JSONObject(new String(file.readFully(),
                    StandardCharsets.UTF_8));
        } catch (FileNotFoundException ignored) {
            saved = new JSONObject();
        } catch (Exception quarantined) {
            saved = new JSONObject();
            readable = false;
            notice("Pricing storage could not be read. The original "
                    + "file was preserved.");
        }
        screen();
    }

    /**
     * Year-month key formatted in Locale.US, so the string compared in usage does not depend on
     * the device's locale.
     */
    private String month() {
        return new SimpleDateFormat("yyyy-MM", Locale.US)
                .format(new Date());
    }

    /**
     * The counter resets by comparison alone: a stored month that differs from the current one
     * reads as 0, and the next counted request in runChecks writes the new month with requests set
     * to 1.
     */
    private int usage() {
        return month().equals(saved.optString("month"))
                ? saved.optInt("requests") : 0;
    }

    /**
     * Never returns null, but the empty object given for a missing key is not attached to saved,
     * so changes must go through putLink.
     */
    private JSONObject links() {
        JSONObject value = saved.optJSONObject("links");
        return value == null ? new JSONObject() : value;
    }

    /**
     * Replaces the whole file with value. saved changes only after finishWrite succeeds, so a
     * failed write leaves memory and disk at the previous state, and failWrite discards the
     * partial file.
     */
    private void persist(JSONObject value) throws Exception {
        if (!readable) {
            throw new IOException("Pricing storage needs recovery.");
        }
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
            saved = value;
        } catch (Exception e) {
            if (out != null) {
                file.failWrite(out);
            }
            throw e;
        }
    }

    private void putLink(long id, JSONObject value) throws Exception {
        // Copies the document through toString, so saved is untouched unless persist succeeds.
        JSONObject updated = new JSONObject(saved.toString());
        JSONObject links = updated.optJSONObject("links");
        if (links == null) {
            links = new JSONObject();
            updated.put("links", links);
        }
        links.put(Long.toString(id), value);
        persist(updated);
    }

    /**
     * Returns the digits after "/p-" only for https URLs on the retailer host, with or without
     * www, no user info and no explicit port. For example, the path "/p-12345-widget.htm" or
     * "/p-12345.htm" gives "12345", while an http URL or one with a port gives null. Parse
     * failures also return null, which callers treat as invalid.
     */
    static String productId(String raw) {
        try {
            URI uri = new URI(raw);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null
                    || !(host.equalsIgnoreCase("menards.com")
                    || host.equalsIgnoreCase("www.menards.com"))
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1) {
                return null;
            }
            Matcher match = Pattern.compile("/p-([0-9]+)(?:-|\\.htm)")
                    .matcher(uri.getPath());
            return match.find() ? match.group(1) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Creates the key on first use. load(null) opens AndroidKeyStore without a password, and the
     * key is limited to GCM with no padding, matching the transformation in apiKey and saveKey.
     */
    private SecretKey deviceKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Reads the format written by saveKey: Base64 IV, a colon, then Base64 ciphertext with its
     * tag; 128 is the tag length in bits. An empty result means no key is saved, and runChecks
     * reports that as an error.
     */
    private String apiKey() throws Exception {
        String encoded = getPreferences(MODE_PRIVATE).getString("key", "");
        if (encoded.isEmpty()) {
            return "";
        }
        String[] parts = encoded.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deviceKey(), new GCMParameterSpec(
                128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1],
                Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * The key is trimmed both before the emptiness check and before encryption. Init in encrypt
     * mode gives the cipher a fresh IV, which getIV reads back for storage.
     */
    private void saveKey(String raw) throws Exception {
        if (raw.trim().isEmpty()) {
            throw new IOException("Enter your Bright Data API key.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey());
        String encoded = Base64.encodeToString(cipher.getIV(),
                Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher
                .doFinal(raw.trim().getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure, which becomes an exception so
        // the caller can show the message.
        if (!getPreferences(MODE_PRIVATE).edit()
                .putString("key", encoded).commit()) {
            throw new IOException("Key could not be saved.");
        }
    }

    private void text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(16);
        view.setPadding(0, 12, 0, 12);
        body.addView(view);
    }

    /**
     * Enabled only when no batch is running and storage is readable. The button is returned so
     * callers can add further conditions, as the refresh-all button does.
     */
    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setEnabled(!busy && readable);
        view.setOnClickListener(x -> action.run());
        body.addView(view);
        return view;
    }

    private EditText input(LinearLayout parent, String hint,
                           String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    /**
     * Discards and rebuilds the whole view tree on each call; every state change calls it instead
     * of updating single views.
     */
    private void screen() {
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(24, 24, 24, 24);
        scroll.addView(body);
        setContentView(scroll);
        text("Menards pricing");
        text("Manual checks only. Online prices; local pricing for ZIP "
                + "54115, tax, delivery and rebates are not verified.");
        text(usage() + " of 4,000 checks on this device this month. "
                + "Other devices share your Bright Data credits.");
        EditText key = input(body, "Bright Data API key", "");
        key.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("Save key", () -> {
            try {
                saveKey(key.getText().toString());
                key.setText("");
                notice("Key encrypted and saved on this device.");
            } catch (Exception e) {
                notice(e.getMessage());
            }
        });
        // The same list is used to count linked items, to feed the refresh-all action and to draw
        // one row per item.
        List<Item> items = db.items("");
        int count = 0;
        for (Item item : items) {
            if (links().has(Long.toString(item.id))) {
                count++;
            }
        }
        // Effectively final copy of count for use inside the dialog lambda.
        int linked = count;
        button("Refresh all linked prices (" + count + ")", () ->
                new AlertDialog.Builder(this)
                        .setTitle("Check " + linked + " linked parts?")
                        .setMessage("This sends linked product URLs to "
                                + "Bright Data and uses shared credits. "
                                + "No automatic refresh is enabled.")
                        .setPositiveButton("Refresh prices",
                                (a, b) -> runChecks(items))
                        .setNegativeButton("Cancel", null).show())
                .setEnabled(!busy && readable && count > 0);
        // Stop is built directly, not through button(), because button() disables everything while
        // busy. It only sets a flag, so the request in progress still completes.
        if (busy) {
            text("Checking prices…");
            Button stop = new Button(this);
            stop.setText("Stop after current check");
            stop.setOnClickListener(v -> stopRequested = true);
            body.addView(stop);
        }
        for (Item item : items) {
            text(item.name);
            JSONObject link = links().optJSONObject(Long.toString(item.id));
            if (link != null) {
                if (link.has("price")) {
                    try {
                        // Per-unit price = package price × packages ÷ units, rounded HALF_UP to 4
                        // places with trailing zeros stripped. Price "12.99" with 1 package and
                        // 100 units gives 0.1299; "0.50" with 10 packages and 1 unit gives 5.
                        // Malformed stored values leave the line out.
                        text("Current price: $" + new BigDecimal(
                                link.getString("price")).multiply(
                                BigDecimal.valueOf(link.optInt(
                                        "packages", 1)))
                                .divide(BigDecimal.valueOf(link.getInt(
                                        "units")), 4,
                                        RoundingMode.HALF_UP)
                                .stripTrailingZeros().toPlainString()
                                + " per inventory unit");
                    } catch (Exception ignored) {
                    }
                }
                if (!link.optString("matchNote").isEmpty()) {
                    text(link.optString("matchNote"));
                }
                if (link.has("regularPrice")) {
                    text("Regular package price: $"
                            + link.optString("regularPrice"));
                }
                if (link.has("checked")) {
                    text("Checked "
                            + DateFormat.getDateTimeInstance().format(
                            new Date(link.optLong("checked"))));
                }
                // With a pending snapshot, the same runChecks call polls that collection instead
                // of triggering a new one, because runChecks triggers only when no snapshot is
                // stored.
                button(link.has("snapshot")
                        ? "Check result" : "Refresh price",
                        () -> runChecks(Collections.singletonList(item)));
                if (link.has("snapshot")) {
                    // Removes only the snapshot id, from a copy of the link, so the last price,
                    // regularPrice and checked time remain.
                    button("Discard pending check", () -> {
                        try {
                            JSONObject next = new JSONObject(
                                    link.toString());
                            next.remove("snapshot");
                            putLink(item.id, next);
                            screen();
                        } catch (Exception e) {
                            notice(e.getMessage());
                        }
                    });
                    text("Discarding keeps your last price. The next "
                            + "refresh starts a new collection.");
                }
            }
            button(link == null ? "Link Menards product"
                    : "Edit product link", () -> edit(item));
        }
    }

    private void edit(Item item) {
        JSONObject old = links().optJSONObject(Long.toString(item.id));
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(24, 0, 24, 0);
        EditText url = input(form, "HTTPS Menards product URL",
                old == null ? "" : old.optString("url"));
        EditText units = input(form, "Inventory units per package",
                old == null ? "1" : old.optString("units", "1"));
        units.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText packages = input(form,
                "Menards packages per inventory unit",
                old == null ? "1" : old.optString("packages", "1"));
        packages.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText note = input(form, "Match note / replacement estimate",
                old == null ? "" : old.optString("matchNote"));
        // The Save button gets a null listener here and receives its real handler in the show
        // listener below.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
                item.name).setMessage("Match the brand, size and pack. "
                + "A box of 100 connectors tracked individually means "
                + "100 units. For a ten-piece bag estimated from "
                + "individual fittings, use 1 unit and 10 packages.").setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null).create();
        // Replace the positive button's handler so invalid input keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String value = url.getText().toString().trim();
                // An empty or non-numeric field throws NumberFormatException, whose message is
                // shown. The bounds of 1 to 100000 keep the divisor in screen non-zero.
                int count = Integer.parseInt(units.getText().toString());
                int packageCount = Integer.parseInt(
                        packages.getText().toString());
                if (productId(value) == null || count < 1
                        || count > 100000 || packageCount < 1
                        || packageCount > 100000) {
                    throw new IOException("Use a valid Menards product "
                            + "URL and pack quantity.");
                }
                // Writes only when a field changed, and then replaces the link with a new object.
                // That drops price, regularPrice, checked and snapshot, so a new URL never shows
                // the old product's price or polls its collection.
                if (old == null || !value.equals(old.optString("url"))
                        || count != old.optInt("units")
                        || packageCount != old.optInt("packages", 1)
                        || !note.getText().toString().equals(
                        old.optString("matchNote"))) {
                    putLink(item.id, new JSONObject()
                            .put("url", value).put("units", count)
                            .put("packages", packageCount)
                            .put("matchNote", note.getText().toString()));
                }
                dialog.dismiss();
                screen();
            } catch (Exception e) {
                notice(e.getMessage());
            }
        }));
        dialog.show();
    }

    private String request(String method, String path, JSONObject payload,
                           String key) throws Exception {
        // The brightdata.url system property can point this at another address.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("brightdata.url",
                "https://api.brightdata.com/datasets/v3/") + path)
                .openConnection();
        // Redirects are not followed, so a 3xx status falls into the non-2xx error below. Timeouts
        // are 20 s to connect and 40 s per read.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(40000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + key);
        try {
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(
                            StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status line.
            int status = connection.getResponseCode();
            // 202 on a snapshot fetch means the collection is still running.
            if (status == 202 && method.equals("GET")) {
                return "";
            }
            if (status < 200 || status >= 300) {
                throw new IOException("Bright Data returned HTTP "
                        + status + ". Check activation, credits and the "
                        + "API key.");
            }
            // Reads in 8 KB chunks and aborts once the body passes 2,000,000 bytes, so an
            // oversized response never loads in full.
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    if (output.size() > 2000000) {
                        throw new IOException("Response too large.");
                    }
                }
                return output.toString("UTF-8");
            }
        } finally {
            // Runs on success, error and early return alike.
            connection.disconnect();
        }
    }

    /**
     * Reads the API key on the UI thread before the worker starts, so a missing or unreadable key
     * is reported without changing busy.
     */
    private void runChecks(List<Item> items) {
        if (busy) {
            return;
        }
        String key;
        try {
            key = apiKey();
            if (key.isEmpty()) {
                throw new IOException("Save your Bright Data key first.");
            }
        } catch (Exception e) {
            notice(e.getMessage());
            return;
        }
        // Clears any stop left from an earlier batch before this one starts.
        stopRequested = false;
        busy = true;
        // Redraws with busy set, so every action is disabled and the Stop button appears.
        screen();
        worker.execute(() -> {
            int updated = 0;
            int pending = 0;
            String problem = "";
            for (Item item : items) {
                if (Thread.currentThread().isInterrupted()
                        || stopRequested) {
                    break;
                }
                try {
                    JSONObject link = links().optJSONObject(
                            Long.toString(item.id));
                    if (link == null) {
                        continue;
                    }
                    // Copy, so the changes below reach saved only through putLink.
                    link = new JSONObject(link.toString());
                    if (!link.has("snapshot")) {
                        // The counter is saved before the POST, so a trigger that fails still uses
                        // one of the 4,000 monthly requests for this device.
                        if (usage() >= 4000) {
                            throw new IOException("This device reached "
                                    + "its monthly limit.");
                        }
                        persist(new JSONObject(saved.toString())
                                .put("month", month())
                                .put("requests", usage() + 1));
                        JSONObject input = new JSONObject().put(
                                "url", link.getString("url"));
                        // Triggers a collection for this single URL with one result per input; the
                        // response carries the snapshot_id.
                        JSONObject trigger = new JSONObject(request("POST",
                                "trigger?dataset_id=gd_motp6b7s1n9zlq6lwj"
                                        + "&format=json&notify=false&"
                                        + "include_errors=true",
                                new JSONObject().put("input",
                                        new JSONArray().put(input))
                                        .put("limit_per_input", 1),
                                key));
                        String snapshot = trigger.getString("snapshot_id");
                        // The id is checked against a strict pattern before it is stored and
                        // placed in the polling path.
                        if (!snapshot.matches("sd_[A-Za-z0-9]+")) {
                            throw new IOException("Invalid collection ID.");
                        }
                        // Stored before polling, so a pending or failed poll leaves the id in
                        // place and a later press polls the same collection without another
                        // trigger.
                        link.put("snapshot", snapshot);
                        putLink(item.id, link);
                    }
                    // Polls at once. An empty string means status 202 (still collecting), so the
                    // item counts as pending and its snapshot is kept.
                    String raw = request("GET", "snapshot/" + link
                            .getString("snapshot") + "?format=json", null, key);
                    if (raw.isEmpty()) {
                        pending++;
                        continue;
                    }
                    JSONArray array = new JSONArray(raw);
                    // Exactly one record is required. More or fewer throws, and the stored price
                    // stays.
                    if (array.length() != 1) {
                        throw new IOException("Expected one exact product; "
                                + "previous price kept.");
                    }
                    JSONObject result = array.getJSONObject(0);
                    // The returned url must give the same product id as the linked URL, and no
                    // error field may be present.
                    String expected = productId(link.getString("url"));
                    if (result.has("error") || result.has("error_code")
                            || expected == null || !expected.equals(
                            productId(result.optString("url")))) {
                        throw new IOException("Product mismatch or "
                                + "collection error; previous price kept.");
                    }
                    Object value = result.opt("price");
                    if (!(value instanceof Number)
                            && !(value instanceof String)) {
                        throw new IOException("No regular price returned; "
                                + "previous price kept.");
                    }
                    // Removes "$" and "," before parsing, so "$1,299.00" becomes 1299.00. Valid
                    // prices are above 0 and below 100,000,000.
                    BigDecimal price = new BigDecimal(value.toString()
                            .replace("$", "").replace(",", ""));
                    if (price.signum() <= 0
                            || price.compareTo(new BigDecimal(
                            "100000000")) >= 0) {
                        throw new IOException("Invalid price.");
                    }
                    // regularPrice always holds the listed price. sale_price replaces price only
                    // when it is positive and lower: price 24.99 with sale 19.99 stores 19.99 and
                    // 24.99. An unparseable sale is ignored.
                    BigDecimal regular = price;
                    Object sale = result.opt("sale_price");
                    if (sale instanceof String || sale instanceof Number) {
                        try {
                            BigDecimal current = new BigDecimal(sale
                                    .toString().replace("$", "")
                                    .replace(",", ""));
                            if (current.signum() > 0
                                    && current.compareTo(price) < 0) {
                                price = current;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    link.put("regularPrice", regular.toPlainString());
                    link.put("price", price.toPlainString())
                            .put("checked", System.currentTimeMillis());
                    // Clearing the snapshot makes the next refresh trigger a new collection.
                    link.remove("snapshot");
                    putLink(item.id, link);
                    updated++;
                } catch (Exception e) {
                    // One item's failure does not stop the loop, and only the last message is kept
                    // for the summary. An exception without a message, such as a parse error on an
                    // empty price, is named by its type.
                    problem = e.getMessage() == null ? e.toString()
                            : e.getMessage();
                }
            }
            String result = "Updated " + updated + " prices. " + pending
                    + " collections pending; press Check result later "
                    + "without starting another scrape." + (problem.isEmpty()
                    ? "" : "\n" + problem);
            // Runs the reset on the UI thread, and skips it once the activity is destroyed.
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    busy = false;
                    screen();
                    notice(result);
                }
            });
        });
    }

    /**
     * Shows nothing while the activity is finishing.
     */
    private void notice(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Back is blocked while busy, so the user cannot leave during a running batch.
     */
    @Override public void onBackPressed() {
        if (busy) {
            notice("Wait for the current price check to finish.");
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the worker. The loop checks that flag between items, and the
        // closing UI update is skipped after destruction.
        worker.shutdownNow();
        db.close();
        super.onDestroy();
    }
}
