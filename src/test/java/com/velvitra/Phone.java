package com.velvitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The phone the tests run the app on: NFC, preferences, the main looper, dialogs. */
class Phone {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void nfc(boolean present, boolean on) {
        ShadowNfcAdapter.setNfcHardwareExists(present);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        if (present) {
            shadowOf(NfcAdapter.getDefaultAdapter(context())).setEnabled(on);
        }
    }

    /** A phone with NFC on, where the consent and the introduction are done. */
    static void introduced() {
        nfc(true, true);
        prefs().edit().putBoolean("firstrun", false).putBoolean("secondWinow", false).commit();
        context().getSharedPreferences("firstrunForIntroduction", Context.MODE_PRIVATE).edit()
                .putBoolean("firstrunForIntroduction", false).commit();
    }

    static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads and the main looper run until done() holds, at most 30 s of clock. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T touch(ActivityController<T> controller, Intent padTouch) {
        controller.newIntent(padTouch);
        idle();
        return controller.get();
    }
}
