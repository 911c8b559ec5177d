/*
 * Builds, in code, a form for adding or editing one inventory part and writes it back through Db.
 * onCreate picks the Item (fresh defaults, a loaded row or the saved-state copy), and draw builds
 * every view from it. The counters, photo buttons and result launchers change that same Item while
 * the user works, but text fields are copied into it only by save. The Item and the pending
 * capture Uri go into saved state, so a recreated editor, or a camera result that reaches one,
 * still has both. Saving checks name, SKU and maximum before writing and closing.
 */
package com.daldalia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class ItemEditActivity extends AppCompatActivity {
  static final int BG = 0xFF000000, BLUE = 0xFF0B65D8;
  Db db;
  Item item;
  EditText name, sku, barcode, category, location;
  EditText maximum;
  TextView quantityLabel, minimumLabel;
  ImageView photo;
  Uri photoUri;
  /**
   * The launchers are registered as field initializers because the activity result API needs
   * registration before the activity starts. A cancelled scan yields null contents and leaves the
   * barcode field untouched.
   */
  final ActivityResultLauncher<ScanOptions> scan = registerForActivityResult(new ScanContract(), result -> {
    if (result.getContents() != null) barcode.setText(result.getContents());
  });
  /**
   * Reads the capture through photoUri, which take set, and imports it through ProductPhotos.
   * item.photo then holds the imported file's absolute path, not the capture Uri. Any read or
   * import failure shows a toast and keeps the previous photo.
   */
  final ActivityResultLauncher<Uri> camera = registerForActivityResult(new ActivityResultContracts.TakePicture(), taken -> {
    if (taken) try (InputStream in = getContentResolver().openInputStream(photoUri)) {
      item.photo = ProductPhotos.importImage(this, in).getAbsolutePath();
      photo.setImageURI(Uri.fromFile(new File(item.photo)));
    } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
  });
  /**
   * GetContent passes null when the picker is dismissed. A chosen image follows the same import
   * path as a camera capture.
   */
  final ActivityResultLauncher<String> library = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
    if (uri != null) try (InputStream in = getContentResolver().openInputStream(uri)) {
      item.photo = ProductPhotos.importImage(this, in).getAbsolutePath();
      photo.setImageURI(Uri.fromFile(new File(item.photo)));
    } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
  });

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    db = new Db(this);
    // An id of 0 means a new part. Any other id is loaded, and null means the row no longer
    // exists. A recreated editor (rotation, or the process ended while the camera was open) takes
    // the part as edited and the capture target from its saved state.
    long id = getIntent().getLongExtra("id", 0);
    item = state != null ? (Item) state.getSerializable("item") : id == 0 ? fresh() : db.item(id);
    if (state != null) photoUri = state.getParcelable("photoUri");
    // Finishing before draw means no views or listeners are built for a part that no longer
    // exists.
    if (item == null) { Toast.makeText(this, "This part was removed. Refresh inventory.", Toast.LENGTH_LONG).show(); finish(); return; }
    draw();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saving the whole Item keeps counter and photo changes that so far live only in memory.
    // photoUri is needed when the camera result reaches a recreated editor.
    state.putSerializable("item", item);
    state.putParcelable("photoUri", photoUri);
  }

  /**
   * Every string starts empty rather than null, because draw calls isEmpty on photo and setText on
   * the others. The defaults keep maximum (3) at or above minimum (2), so an unchanged form passes
   * save's check.
   */
  Item fresh() {
    Item value = new Item();
    value.photo = "";
    value.location = "";
    value.category = "";
    value.barcode = "";
    value.sku = "";
    value.name = "";
    value.quantity = 1;
    value.minimum = 2;
    value.maximum = 3;
    return value;
  }

  void draw() {
    LinearLayout root = col();
    root.setBackgroundColor(MainActivity.BACKGROUND_COLOR);
    LinearLayout top = row();
    Button cancel = button("Cancel");
    // An id of 0 marks an unsaved part. It switches the labels to Add and hides the delete button
    // further down.
    Button save = button(item.id == 0 ? "Add" : "Save");
    TextView title = text(item.id == 0 ? "Add part" : "Edit part", 22, true);
    top.addView(cancel);
    top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    top.addView(save);
    root.addView(top);

    ScrollView scroll = new ScrollView(this);
    LinearLayout form = col();
    form.setPadding(dp(16), dp(8), dp(16), dp(24));
    scroll.addView(form);
    // Height 0 with weight 1 lets the scroll area take whatever height the top bar leaves.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    form.addView(section("PRODUCT PHOTO"));
    LinearLayout imageBox = group();
    LinearLayout photoRow = row();
    photo = new ImageView(this);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // item.photo is an absolute file path, so it is wrapped as a file Uri. An empty path shows the
    // stock camera icon.
    if (!item.photo.isEmpty()) photo.setImageURI(Uri.fromFile(new File(item.photo)));
    else photo.setImageResource(android.R.drawable.ic_menu_camera);
    photoRow.addView(photo, new LinearLayout.LayoutParams(dp(76), dp(76)));
    LinearLayout photoButtons = col();
    Button take = button("Take stock photo");
    Button remove = button("Remove photo"); remove.setTextColor(Color.RED);
    photoButtons.addView(take);
    Button libraryPhoto = button("Choose from library");
    photoButtons.addView(libraryPhoto);
    libraryPhoto.setOnClickListener(view -> library.launch("image/*"));
    photoButtons.addView(remove);
    photoRow.addView(photoButtons);
    imageBox.addView(photoRow);
    form.addView(imageBox);

    form.addView(section("PART DETAILS"));
    LinearLayout details = group();
    name = field(details, "Part name", item.name);
    details.addView(text("SKU · Required", 14, true));
    sku = field(details, "Enter SKU (required)", item.sku);
    LinearLayout scanRow = row();
    barcode = field(scanRow, "Barcode", item.barcode);
    Button scanButton = button("▣");
    scanButton.setContentDescription("Scan barcode");
    scanRow.addView(scanButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    details.addView(scanRow);
    category = field(details, "Category", item.category);
    location = field(details, "Van location", item.location);
    form.addView(details);

    form.addView(section("STOCK"));
    LinearLayout stock = group();
    quantityLabel = counter(stock, "Quantity", item.quantity, true);
    minimumLabel = counter(stock, "Low stock at", item.minimum, false);
    stock.addView(text("Maximum stock", 14, true));
    // The maximum is typed rather than stepped, and it is parsed and checked only in save.
    maximum = field(stock, "Maximum stock", String.valueOf(item.maximum));
    maximum.setInputType(InputType.TYPE_CLASS_NUMBER);
    stock.addView(text("Restock target. Must be at least the low-stock quantity.", 14, false));
    form.addView(stock);

    if (item.id != 0) {
      Button delete = button("Delete item"); delete.setTextColor(Color.RED);
      form.addView(delete);
      // Deletion runs only from the dialog's positive button, and it closes the editor without
      // calling save.
      delete.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle("Delete this inventory item?").setMessage("This removes the whole inventory item. Existing job records are preserved.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Delete item", (dialog, ignored) -> { db.deleteItem(item.id); finish(); }).show());
    }

    cancel.setOnClickListener(view -> finish());
    save.setOnClickListener(view -> save());
    scanButton.setOnClickListener(view -> scan.launch(new ScanOptions().setPrompt("Scan barcode").setOrientationLocked(false)));
    take.setOnClickListener(view -> take());
    // Removing clears the path in memory only. The change reaches the database only when save
    // runs.
    remove.setOnClickListener(view -> { item.photo = ""; photo.setImageResource(android.R.drawable.ic_menu_camera); });
    setContentView(root);
    ScreenInsets.apply(root);
  }

  void take() {
    File folder = new File(getFilesDir(), "photos");
    folder.mkdirs();
    File picture = new File(folder, "capture-" + UUID.randomUUID() + ".jpg");
    // Each capture gets a unique file under files/photos, exposed through the FileProvider whose
    // authority is the package name plus .files. photoUri is set before the permission check
    // because the permission callback launches the camera with it.
    photoUri = FileProvider.getUriForFile(this, getPackageName() + ".files", picture);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(photoUri);
    else requestPermissions(new String[]{Manifest.permission.CAMERA}, 9);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Request code 9 matches the one in take. A denial, or an empty result array as from a
    // cancelled request, does nothing.
    if (request == 9 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) camera.launch(photoUri);
  }

  void save() {
    // Name and SKU are both checked after trimming, but only the SKU field shows an inline error.
    if (name.getText().toString().trim().isEmpty() || sku.getText().toString().trim().isEmpty()) {
      if (sku.getText().toString().trim().isEmpty()) sku.setError("SKU is required");
      Toast.makeText(this, "Part name and SKU are required", Toast.LENGTH_LONG).show(); return;
    }
    int targetStock;
    try {
      targetStock = InventoryCsv.number(maximum.getText().toString().trim());
      // The catch covers both a parse failure in InventoryCsv.number and this explicit throw. For
      // example, with minimum 2, typing 1 fails and the field reads "Enter a whole number from 2
      // to 100000000".
      if (targetStock < item.minimum) throw new Exception();
    } catch (Exception ignored) {
      maximum.setError("Enter a whole number from " + item.minimum + " to 100000000");
      maximum.requestFocus(); return;
    }
    // Values are copied only after every check passes, so a failed save leaves the Item's text
    // unchanged. Stored text keeps any surrounding spaces.
    item.maximum = targetStock;
    item.name = name.getText().toString(); item.sku = sku.getText().toString(); item.barcode = barcode.getText().toString();
    item.category = category.getText().toString(); item.location = location.getText().toString();
    db.saveItem(item); finish();
  }

  /**
   * The quantity flag picks whether the row edits item.quantity or item.minimum. Each press
   * changes the Item directly and then rewrites the label from it.
   */
  TextView counter(LinearLayout parent, String label, int value, boolean quantity) {
    LinearLayout row = row();
    TextView text = text(label + ": " + value, 16, false);
    row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    Button minus = button("−"); Button plus = button("+");
    row.addView(minus, new LinearLayout.LayoutParams(dp(48), dp(48)));
    row.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
    minus.setOnClickListener(view -> { if (quantity) item.quantity = Math.max(0, item.quantity - 1); else item.minimum = Math.max(0, item.minimum - 1); text.setText(label + ": " + (quantity ? item.quantity : item.minimum)); });
    // Plus caps the value at 9999 for a saved part and at 999 for a new one, and minus floors it
    // at 0. For example, a new part at 999 stays at 999 when plus is pressed.
    plus.setOnClickListener(view -> { int max = item.id != 0 ? 9999 : 999; if (quantity) item.quantity = Math.min(max, item.quantity + 1); else item.minimum = Math.min(max, item.minimum + 1); text.setText(label + ": " + (quantity ? item.quantity : item.minimum)); });
    parent.addView(row);
    return text;
  }

  EditText field(LinearLayout parent, String hint, String value) {
    // The id, fixed per field, lets the framework keep typed text when the editor is recreated.
    EditText edit = new EditText(this); edit.setId(hint.hashCode()); edit.setHint(hint); edit.setHintTextColor(MainActivity.MUTED_TEXT_COLOR);
    edit.setTextColor(MainActivity.TEXT_COLOR); edit.setTextSize(16); edit.setText(value); edit.setSingleLine(); edit.setMinHeight(dp(48));
    // Inside a horizontal row the field takes the leftover width by weight, as the barcode field
    // does beside its scan button. In a column it spans the full width.
    parent.addView(edit, parent.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1) : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return edit;
  }

  Button button(String value) {
    Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextColor(BLUE); button.setTextSize(16);
    button.setBackgroundColor(Color.TRANSPARENT);
    // Both minimum-width setters are cleared so that short labels such as − and + fit inside 48 dp
    // squares.
    button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(48)); button.setPadding(dp(8), dp(4), dp(8), dp(4));
    return button;
  }
  LinearLayout col() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
  LinearLayout group() { LinearLayout view = col(); GradientDrawable box = new GradientDrawable(); box.setColor(MainActivity.CARD); box.setCornerRadius(dp(14)); view.setBackground(box); view.setPadding(dp(12), dp(10), dp(12), dp(10)); return view; }
  LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.HORIZONTAL); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
  TextView section(String value) { TextView view = text(value, 15, true); view.setTextColor(MainActivity.MUTED_TEXT_COLOR); view.setPadding(dp(12), dp(20), 0, dp(8)); return view; }
  TextView text(String value, int sizing, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sizing); view.setTextColor(MainActivity.TEXT_COLOR); if (bold) view.setTypeface(null, Typeface.BOLD); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
  /**
   * Converts density-independent pixels to pixels with rounding. At density 2.0, dp(48) gives 96
   * pixels.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
