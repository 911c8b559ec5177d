/*
 * Decodes the input twice: first for its size only, to pick a power-of-two sample rate, then for
 * real. It then scales the picture to LONGEST_SIDE and writes it as a uniquely named JPEG,
 * lowering the quality until the file fits. The returned File is the new photo's path.
 */
package com.daldalia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Copies a picture into the app's files/photos folder as a JPEG whose longest side is at most 640
 * pixels and whose size is at most MOST_BYTES. Job photos are stored Base64 (4/3 the size) in the
 * job's row, and twelve of them must still fit SQLite's 2 MB cursor window when Db reads that row.
 */
final class ProductPhotos {
  static final int LONGEST_SIDE = 640, MOST_BYTES = 120_000;

  static File importImage(Context context, InputStream input) throws IOException {
    byte[] bytes = input.readAllBytes();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    options.inJustDecodeBounds = false;
    // Halve while the decoded picture would still be at least twice the target size.
    options.inSampleSize = 1;
    while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= LONGEST_SIDE) options.inSampleSize *= 2;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    // Data that is not an image leaves outWidth at -1, so the loop stays at 1 and this decode
    // returns null.
    if (bitmap == null) throw new IOException("This file is not a picture that can be used.");
    // The scale is capped at 1, so small pictures keep their size.
    float scale = Math.min(1f, (float) LONGEST_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    File folder = new File(context.getFilesDir(), "photos");
    folder.mkdirs();
    File file = new File(folder, "photo-" + UUID.randomUUID() + ".jpg");
    // A fine-grained picture can pass MOST_BYTES even at 640 pixels, so it is written again at a
    // lower quality until it fits.
    int quality = 75;
    do {
      try (FileOutputStream output = new FileOutputStream(file)) {
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw new IOException("The picture could not be saved.");
      }
    } while (file.length() > MOST_BYTES && (quality -= 10) > 0);
    return file;
  }
}
