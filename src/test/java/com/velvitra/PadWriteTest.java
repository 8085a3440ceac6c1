/*
 * Tests drive Adminpage the way a person would, mostly through the Pads helpers, and check the
 * results. They read back the text written to the tag in the pad format, the lock state of the tag
 * memory, the page shown in Adminpage's ViewFlipper and the dialogs and toasts on bad input. Each
 * test begins with Pads.located or Phone.introduced, which sets up NFC, the preferences, location
 * and scan results. The view ids and dialog texts used here are the ones Adminpage shows.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import com.velvitra.stubs.NfcPad;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

/** Writing a new pad through Adminpage. */
@RunWith(RobolectricTestRunner.class)
public class PadWriteTest {

    @Test
    public void blankPadIsWrittenInThePadFormatAndLockedAgain() throws Exception {
        Pads.located("Cafe Sonne", "Nachbar");
        // The password has a space in it, and it must come back unchanged after decryption.
        NfcPad pad = Pads.write(new NfcPad(215, "VELVITRA215"), "Cafe Sonne", "Sonne 2024", "123456", null, null);

        // The split gives the SSID in plain text first, then the encrypted password, then the id
        // group, whose parts are separated by ">x<".
        String[] fields = Pads.fields(pad);
        assertEquals("Cafe Sonne", fields[0]);
        assertEquals("Sonne 2024", Pads.decrypt(fields[1]));
        String[] id = fields[2].split(">x<");
        Tag tag = pad.touch().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        assertEquals("2", id[0]);
        // BigInteger drops leading zeros from the hex tag id, so the stored id is stripped of its
        // own leading zeros before comparing, and "04a1…" matches "4a1…".
        assertEquals(new java.math.BigInteger(1, tag.getId()).toString(16), id[2].replaceFirst("^0+", ""));
        assertEquals(Pads.ANDROID_ID, id[3]);
        // The location is stored shortened: 48.1371544 from Pads.located reads back as "48.1371"
        // and 11.5761248 as "11.576".
        assertEquals("48.1371", Pads.decrypt(fields[3]));
        assertEquals("11.576", Pads.decrypt(fields[4]));
        assertEquals("123456", Pads.decrypt(fields[7]));

        MifareUltralight memory = MifareUltralight.get(tag);
        memory.connect();
        // readPages returns four pages; byte 3 of page 0x83 must read 0 once the pad is locked,
        // and the write to page 4 below must then fail.
        assertEquals(0, memory.readPages(0x83)[3]);
        try {
            memory.writePage(4, new byte[]{1, 2, 3, 4});
            fail("a locked pad takes no write without its password");
        } catch (IOException expected) {
        }
    }

    @Test
    public void secondWaiterPadIsWrittenForItsOwnTagAndTable() throws Exception {
        Pads.located("Cafe Sonne");
        ActivityController<Adminpage> admin = Pads.adminpage("Cafe Sonne", "sonne2024");
        // The first pad is for shop-7, table 12, and it is written with the PIN.
        Pads.write(admin, new NfcPad(215, "WIFITOUCHGARCON"), "123456", "shop-7", "12");
        // The negative button of the DoItAgain dialog, then buttonNext, starts a second pad on the
        // same Adminpage.
        Phone.click(Phone.showing(Phone.context().getString(R.string.DoItAgain)), AlertDialog.BUTTON_NEGATIVE);
        admin.get().findViewById(R.id.buttonNext).performClick();
        NfcPad second = new NfcPad(215, "WIFITOUCHGARCON");

        Phone.touch(admin, second.touch());
        AlertDialog shop = Phone.showing("Restaurant-ID");
        // The second pad gets the same shop id but table 13.
        Phone.find(shop.getWindow().getDecorView(), "Restaurant-ID", EditText.class).setText("shop-7");
        Phone.find(shop.getWindow().getDecorView(), "Tischnummer", EditText.class).setText("13");
        Phone.click(shop, AlertDialog.BUTTON_POSITIVE);
        admin.get().findViewById(R.id.buttonNextCheck).performClick();
        // Unlike Pads.write, no PIN is typed before this writing touch.
        Phone.touch(admin, second.touch());

        String[] fields = Pads.fields(second);
        Tag tag = second.touch().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        assertEquals(new java.math.BigInteger(1, tag.getId()).toString(16), fields[2].split(">x<")[2].replaceFirst("^0+", ""));
        // Field 8 holds the table, and field 2 holds the second tag's own id, not the first one.
        assertEquals("13", fields[8]);
    }

    @Test
    public void padTakenAwayWhileItIsLockedIsNotReportedWritten() throws Exception {
        Pads.located("Cafe Sonne");
        ActivityController<Adminpage> admin = Pads.adminpage("Cafe Sonne", "sonne2024");
        Pads.TakenAway pad = new Pads.TakenAway();
        Phone.touch(admin, pad.touch());
        admin.get().findViewById(R.id.buttonNextCheck).performClick();
        Pads.pin("123456");
        ViewFlipper pages = admin.get().findViewById(R.id.simpleViewFlipper1);

        // One write to page 0x85 (frame A2 85) is reported as a lost tag, so locking fails at the
        // first try.
        pad.whileLocking = true;
        Phone.touch(admin, pad.touch());
        // After the lost write the flipper stays on page 3 instead of moving on.
        assertEquals(3, pages.getDisplayedChild());

        Phone.touch(admin, pad.touch());
        // Touching again completes the locking: the flipper moves to page 4 and the memory reads
        // as locked.
        assertEquals(4, pages.getDisplayedChild());
        MifareUltralight memory = MifareUltralight.get(pad.touch().getParcelableExtra(NfcAdapter.EXTRA_TAG));
        memory.connect();
        assertEquals(0, memory.readPages(0x83)[3]);
    }

    @Test
    public void onlyGenuineBlankPadsAreAccepted() {
        Pads.located("Cafe Sonne");
        ActivityController<Adminpage> admin = Pads.adminpage("Cafe Sonne", "sonne2024");
        // The false argument matches the unprotected pads that Pads.pad builds.
        NfcPad pad = new NfcPad(215, "VELVITRA215", false);
        Intent notUltralight = pad.touch();
        // The tag is replaced with a mock offering NFC-A only, so it is not an Ultralight tag.
        notUltralight.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0));

        Phone.touch(admin, notUltralight);
        Phone.touch(admin, pad.touch());

        // Neither touch is accepted: the flipper stays on page 2 and the pad still holds its blank
        // text.
        assertEquals(2, ((ViewFlipper) admin.get().findViewById(R.id.simpleViewFlipper1)).getDisplayedChild());
        assertEquals("VELVITRA215", Pads.text(pad.touch()));
    }

    @Test
    public void blankPasswordDoesNothingAndThePinNeedsSixDigits() {
        Pads.located("Cafe Sonne");
        ActivityController<Adminpage> admin = Pads.adminpage("Cafe Sonne", "");
        ((EditText) admin.get().findViewById(R.id.editTextPassword)).setText("   ");
        admin.get().findViewById(R.id.buttonNext).performClick();
        // The flipper stays on page 2 and the installationBeginning message is shown.
        assertEquals(2, ((ViewFlipper) admin.get().findViewById(R.id.simpleViewFlipper1)).getDisplayedChild());
        assertEquals(Phone.context().getString(R.string.installationBeginning),
                shadowOf(Phone.dialog()).getMessage().toString());

        ((EditText) admin.get().findViewById(R.id.editTextPassword)).setText("sonne2024");
        admin.get().findViewById(R.id.buttonNext).performClick();
        Phone.touch(admin, new NfcPad(215, "VELVITRA215").touch());
        admin.get().findViewById(R.id.buttonNextCheck).performClick();
        AlertDialog pinDialog = Phone.dialog();
        // A five-digit PIN is refused with pinToastMessage, and the dialog stays open with its OK
        // button visible.
        Pads.pin("12345");

        assertEquals(Phone.context().getString(R.string.pinToastMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(pinDialog.isShowing());
        assertEquals("OK", pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void locationSwitchedOffAsksForTheLocationSettings() {
        Phone.introduced();
        shadowOf((LocationManager) Phone.context().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Adminpage admin = Robolectric.buildActivity(Adminpage.class, Phone.nextStarted()).setup().get();

        admin.findViewById(R.id.buttonStart).performClick();
        AlertDialog prompt = Phone.showing(Phone.context().getString(R.string.LocationPlease));
        Phone.click(prompt, AlertDialog.BUTTON_POSITIVE);

        // Confirming the prompt opens the system location settings, and Adminpage stays on its
        // first page.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Phone.nextStarted().getAction());
        assertEquals(0, ((ViewFlipper) admin.findViewById(R.id.simpleViewFlipper1)).getDisplayedChild());
    }
}
