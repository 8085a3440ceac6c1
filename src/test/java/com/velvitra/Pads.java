package com.velvitra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import com.velvitra.stubs.NfcPad;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Pads as the app writes and reads them: the pad format, and Adminpage driven as a person does. */
class Pads {
    static final String KEY = "SECRET_KEY_PLACEHOLDER";
    static final String IV = "1337733113377331";
    static final String ANDROID_ID = "5e1f00a1c0ffee42";

    static String text(Intent touch) {
        NdefMessage message = (NdefMessage) touch.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
        byte[] payload = message.getRecords()[0].getPayload();
        int languageLength = payload[0] & 0x3F;
        return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, java.nio.charset.StandardCharsets.UTF_8);
    }

    static String[] fields(NfcPad pad) {
        return text(pad.touch()).split("l1K!i-");
    }

    static String decrypt(String field) throws Exception {
        return new CryptLib().decryptSimple(field, KEY, IV);
    }

    static String encrypt(String text) throws Exception {
        return new CryptLib().encryptSimple(text, KEY, IV);
    }

    /**
     * A pad (NTAG215, unprotected) holding a text in the pad format, written with the pad's own tag id:
     * type digit, SSID, password, ANDROID_ID of the writing phone, write time, PIN, table, shop id.
     */
    static NfcPad pad(String type, String ssid, String password, String androidId, long writtenAt, String pin,
                      String table, String shopId) throws Exception {
        NfcPad pad = new NfcPad(215, "", false);
        Tag tag = pad.touch().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            id.append(String.format("%02x", b));
        }
        String text = String.join("l1K!i-", ssid, encrypt(password), type + ">x<beef>x<" + id + ">x<" + androidId,
                encrypt("48.1371"), encrypt("11.576"), "" + writtenAt * 3, "https://www.example.com/", encrypt(pin), table, shopId);
        Ndef ndef = Ndef.get(tag);
        ndef.connect();
        ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord("en", text)));
        ndef.close();
        return pad;
    }

    /** A phone whose GPS knows where it is, with Wi-Fi networks around. */
    static void located(String... networks) {
        Phone.introduced();
        Settings.Secure.putString(Phone.context().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) Phone.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1371544);
        here.setLongitude(11.5761248);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : networks) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.level = -50;
            results.add(result);
        }
        shadowOf((WifiManager) Phone.context().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** Adminpage opened from MainActivity's menu Einstellungen, networks scanned and one picked, password typed. */
    static ActivityController<Adminpage> adminpage(String ssid, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivityController<Adminpage> controller = Robolectric.buildActivity(Adminpage.class, Phone.nextStarted()).setup();
        Adminpage admin = controller.get();
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
        admin.findViewById(R.id.buttonStart).performClick();
        Phone.context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ListView list = admin.findViewById(R.id.listView1);
        Phone.idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        ((EditText) admin.findViewById(R.id.editTextPassword)).setText(password);
        admin.findViewById(R.id.buttonNext).performClick();
        Phone.idle();
        return controller;
    }

    /** Writes a genuine blank pad through Adminpage: touch, PIN, touch again; waiter pads get shop and table. */
    static NfcPad write(NfcPad pad, String ssid, String password, String pin, String shopId, String table) {
        return write(adminpage(ssid, password), pad, pin, shopId, table);
    }

    /** The same on an Adminpage whose network and password are already chosen. */
    static NfcPad write(ActivityController<Adminpage> controller, NfcPad pad, String pin, String shopId, String table) {
        Phone.touch(controller, pad.touch());
        if (shopId != null) {
            AlertDialog shop = Phone.showing("Restaurant-ID");
            Phone.find(shop.getWindow().getDecorView(), "Restaurant-ID", EditText.class).setText(shopId);
            Phone.find(shop.getWindow().getDecorView(), "Tischnummer", EditText.class).setText(table);
            Phone.click(shop, AlertDialog.BUTTON_POSITIVE);
        }
        controller.get().findViewById(R.id.buttonNextCheck).performClick();
        Phone.idle();
        pin(pin);
        Phone.touch(controller, pad.touch());
        return pad;
    }

    /** Types the PIN into the PIN dialog showing and confirms it. */
    static void pin(String pin) {
        Phone.idle();
        AlertDialog dialog = Phone.dialog();
        Phone.find(dialog.getWindow().getDecorView(), null, EditText.class).setText(pin);
        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** A genuine blank NTAG215 that can be taken away while the phone locks it: the write of its password page is lost once. */
    static class TakenAway extends NfcPad {
        boolean whileLocking;

        TakenAway() {
            super(215, "VELVITRA215");
        }

        @Override
        public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
            if (whileLocking && frame.length == 6 && frame[0] == (byte) 0xA2 && frame[1] == (byte) 0x85) {
                whileLocking = false;
                return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
            }
            return super.transceive(handle, frame, raw);
        }
    }
}
