/*
 * Starts the app once as a runnable entry point. start() installs the key store provider before
 * building the activity, then idles the main looper so that posted layout and UI work finish
 * before the screen is drawn and read.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, doing the host's part and no more: installs the device key store stand-in, launches
 * the activity that the manifest's launcher entry names, takes it to resumed on a phone-sized
 * screen, writes a PNG of the screen to target/screen.png and prints the texts on it.
 * Run it with: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test public void start() throws Exception {
    stubs.AndroidKeyStore.install();
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // With no launcher entry, launch is null and this line throws. asSubclass throws
    // ClassCastException if the named class is not an Activity.
    Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    View screen = activity.getWindow().getDecorView();
    // Width and height are the laid-out pixel size; at xxhdpi (3 pixels per dp) a 411 dp width
    // becomes 1233 pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    File png = new File("target/screen.png");
    try (FileOutputStream output = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    // The cast assumes the launcher activity is a LifecycleOwner, as AndroidX activities are; a
    // plain Activity would throw ClassCastException here.
    System.out.println(type.getName() + " " + ((androidx.lifecycle.LifecycleOwner) activity).getLifecycle().getCurrentState() + ", " + screen.getWidth() + "x" + screen.getHeight() + " screen in " + png.getAbsolutePath());
    print(screen);
  }

  static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    // A TextView with text prints that text; any other view, or an empty TextView, prints its
    // content description in brackets when it has one. Children are visited depth first, and a
    // hidden view hides its whole subtree.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
    else if (view.getContentDescription() != null) System.out.println("[" + view.getContentDescription() + "]");
    if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
  }
}
