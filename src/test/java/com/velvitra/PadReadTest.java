/*
 * Tests touch MainActivity with NFC pads under Robolectric and check the app's reaction: the Wi-Fi
 * configuration it adds, the toast or dialog it shows and the alarm it schedules. Pads come from
 * Adminpage through Pads.write, or straight in the pad format through Pads.pad. Phone.touch hands
 * each touch over as a new intent, and Phone.until runs the main looper and background work until
 * a condition holds. padTouchedButConnectionFails prepares a connection attempt that never
 * succeeds, which two tests then follow to their failure messages.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import java.time.Duration;
import com.velvitra.stubs.NfcPad;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Wi-Fi by pad on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PadReadTest {
    /**
     * Robolectric's shadow of this manager records the configured networks and the last enabled
     * network, which the assertions read.
     */
    private final WifiManager wifi = (WifiManager) Phone.context().getSystemService(Context.WIFI_SERVICE);

    /** A pad touched on MainActivity; Robolectric's Wi-Fi connects at once on reconnect(): here the attempt fails instead. */
    private static void padTouchedButConnectionFails() throws Exception {
        Pads.located();
        // Type "2", this phone's ANDROID_ID and the current time give a pad with none of the
        // faults the fake and expiry tests build in; table and shop id stay empty.
        NfcPad pad = Pads.pad("2", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "", "");
        Phone.touch(Robolectric.buildActivity(MainActivity.class).setup(), pad.touch());
        ConnectivityManager connectivity = (ConnectivityManager) Phone.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waiting for the connect that reconnect() causes keeps it from undoing the disconnect set
        // on the next line.
        Phone.until(() -> connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
        Phone.wifi(false);
    }

    @Test
    public void writtenPadConnectsThePhoneToItsNetwork() throws Exception {
        // The SSID must be among the scan results, because Pads.adminpage picks it from
        // Adminpage's list of scanned networks.
        Pads.located("Cafe Sonne");
        // A null shop id skips the Restaurant-ID dialog, so this is a pad without shop or table.
        NfcPad pad = Pads.write(new NfcPad(215, "VELVITRA215"), "Cafe Sonne", "sonne2024", "123456", null, null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Phone.touch(main, pad.touch());
        // The network is added in the background 250 ms after the touch; Robolectric's Wi-Fi then
        // connects at once and the app hides the stored password on its next main-loop turn: look before it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Polls for at most 500 × 10 ms = 5 s until the background work has called enableNetwork.
        for (int i = 0; i < 500 && shadowOf(wifi).getLastEnabledNetwork() == null; i++) {
            Thread.sleep(10);
        }

        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // WifiConfiguration keeps the SSID and the key in double quotes, so the quoted forms are
        // compared.
        assertEquals("\"Cafe Sonne\"", networks.get(0).SSID);
        assertEquals("\"sonne2024\"", networks.get(0).preSharedKey);
        assertEquals(networks.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // The stored last SSID prints in list form, hence the brackets.
        assertEquals("[Cafe Sonne]", new DatabaseHelper(Phone.context()).getLastSSID().toString());
        AlarmManager alarms = (AlarmManager) Phone.context().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        // The next scheduled alarm must be addressed to WifiReceiver.
        assertEquals(WifiReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());

        // Reporting Wi-Fi as connected is what lets the success dialog appear.
        Phone.wifi(true);
        Phone.until(() -> Phone.showing(Phone.context().getString(R.string.WIFI_Success)) != null);
        assertNotNull(Phone.showing(Phone.context().getString(R.string.WIFI_Success)));
    }

    @Test
    public void padTouchedInPowerSaveModeSaysConnecting() throws Exception {
        Pads.located();
        // With power save mode on, the test expects the "Connecting..." toast after the touch.
        shadowOf((PowerManager) Phone.context().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        NfcPad pad = Pads.pad("2", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "", "");

        Phone.touch(Robolectric.buildActivity(MainActivity.class).setup(), pad.touch());
        Phone.until(() -> ShadowToast.showedToast("Connecting..."));

        assertTrue(ShadowToast.showedToast("Connecting..."));
    }

    @Test
    public void padOfAnotherTagIsFake() throws Exception {
        Pads.located();
        NfcPad original = Pads.pad("2", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "", "");
        // A second pad carries the original's text word for word, while the tag id inside that
        // text belongs to the original pad.
        NfcPad copy = new NfcPad(215, Pads.text(original.touch()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Phone.touch(main, copy.touch());

        assertEquals(Phone.context().getString(R.string.fakePad), ShadowToast.getTextOfLatestToast());
        // A fake pad adds no network.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void freePadExpiresAfter31Days() throws Exception {
        Pads.located();
        // One day is 86,400,000 ms; the two pads are written 30 and 32 days back, on either side
        // of the limit.
        long day = 24 * 60 * 60 * 1000L;
        NfcPad fresh = Pads.pad("4", "Gratis", "frei12345", Pads.ANDROID_ID, System.currentTimeMillis() - 30 * day, "123456", "", "");
        NfcPad old = Pads.pad("4", "Gratis", "frei12345", Pads.ANDROID_ID, System.currentTimeMillis() - 32 * day, "123456", "", "");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // The old pad goes first so that the latest toast is still the expiry message when it is
        // checked.
        Phone.touch(main, old.touch());
        assertEquals(Phone.context().getString(R.string.expiredPad), ShadowToast.getTextOfLatestToast());

        Phone.touch(main, fresh.touch());
        Phone.until(() -> !wifi.getConfiguredNetworks().isEmpty());
        assertEquals("\"Gratis\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void padOfAWifiSwitchedOffTableSaysSo() throws Exception {
        Pads.located();
        // Type "5" with this SSID, table "7" and shop id "shop-1" must bring a message and no
        // network.
        NfcPad pad = Pads.pad("5", "_NWAS_", "none", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "7", "shop-1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Phone.touch(main, pad.touch());

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Die WLAN-Funktion wurde"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void wrongPasswordOnThePadIsToldAfterTheWait() throws Exception {
        padTouchedButConnectionFails();

        // A supplicant state change carrying ERROR_AUTHENTICATING is how the platform reports a
        // rejected password.
        Intent authenticationError = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        authenticationError.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        Phone.context().sendBroadcast(authenticationError);
        String wrongPassword = Phone.context().getString(R.string.wifiPwPwrong);
        Phone.until(() -> Phone.showing(wrongPassword) != null);

        assertNotNull(Phone.showing(wrongPassword));
    }

    @Test
    public void noConnectionWithinTheWaitIsANoSuccess() throws Exception {
        padTouchedButConnectionFails();

        String noSuccess = Phone.context().getString(R.string.WIFI_NoSuccessMessage);
        Phone.until(() -> Phone.showing(noSuccess) != null);

        assertNotNull(Phone.showing(noSuccess));
        // Without an authentication error, only the no-success dialog may show and never the
        // wrong-password one.
        assertEquals(null, Phone.showing(Phone.context().getString(R.string.wifiPwPwrong)));
    }
}
