/*
 * Launches one activity under Robolectric with native graphics, after making the package manager
 * and default NFC adapter report NFC present and enabled. It draws the activity's decor view into
 * a bitmap and saves it as a PNG. If the latest dialog is still showing, it dims that bitmap,
 * draws the dialog centred over it and saves a second PNG.
 */
package com.velvitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Starts the app under Robolectric as the launcher does, on a phone with NFC switched on, and
 * saves its screen as target/screen-ACTIVITY.png, and with the dialog it shows over it as
 * target/screen-ACTIVITY-dialog.png. Not part of the test run: mvn -q test -Dtest=StartApp [-Dactivity=Terms]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // All three switches are set before the activity is built, so its creation already sees an
        // adapter that exists and is enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);

        String name = System.getProperty("activity", "MainActivity");
        // An unknown name throws ClassNotFoundException, and a class that is not an Activity
        // throws ClassCastException, so the run fails before anything is drawn.
        Class<? extends Activity> activityClass = Class.forName("com.velvitra." + name).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activityClass);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        save(bitmap, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Alpha 120 of 255 lays a translucent black over the screen already drawn, so the
            // activity stays visible beneath the dialog.
            canvas.drawARGB(120, 0, 0, 0);
            // Centres the dialog: for a 1080-pixel-wide screen and a 900-pixel-wide dialog, the x
            // offset is (1080 - 900) / 2 = 90.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            save(bitmap, name + "-dialog");
        }
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if no target directory exists there.
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
