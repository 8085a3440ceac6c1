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
        wifi(false);
        prefs().edit().putBoolean("firstrun", false).putBoolean("secondWinow", false).commit();
        context().getSharedPreferences("firstrunForIntroduction", Context.MODE_PRIVATE).edit()
                .putBoolean("firstrunForIntroduction", false).commit();
    }

    /** Wi-Fi connected to a network, or on and not connected. */
    static void wifi(boolean connected) {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads and the main looper run until done() holds, at most 100 s of clock. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            if (done.getAsBoolean()) {
                return; // seen before the main looper moves on
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** The latest dialog still showing that holds a view with this text or hint. */
    static AlertDialog showing(String text) {
        java.util.List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && find(dialogs.get(i).getWindow().getDecorView(), text, android.widget.TextView.class) != null) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** The first view of that class below root, with this text or hint when text isn't null. */
    static <V extends android.view.View> V find(android.view.View root, String text, Class<V> type) {
        if (type.isInstance(root) && (text == null || (root instanceof android.widget.TextView
                && (text.equals(String.valueOf(((android.widget.TextView) root).getText()))
                || text.equals(String.valueOf(((android.widget.TextView) root).getHint())))))) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) root).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
