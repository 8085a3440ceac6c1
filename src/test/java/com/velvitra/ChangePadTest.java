/*
 * Robolectric tests of changing a pad in ChangePasswordActivity, started from MainActivity's menu
 * and driven by simulated NFC touches. touchForChange and newNetwork hold the shared steps: open
 * the activity, confirm its start dialog, touch the pad, then scan, pick a network and type its
 * password. The tests check the fields read back from a rewritten pad, the limit on wrong PINs,
 * that a pad carrying another device id is left alone, and that a tag without the pad fields is
 * refused.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;
import com.velvitra.stubs.NfcPad;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Changing a pad made on this phone. */
@RunWith(RobolectricTestRunner.class)
public class ChangePadTest {

    /** ChangePasswordActivity from MainActivity's menu, its start dialog confirmed, the pad touched. */
    private static ActivityController<ChangePasswordActivity> touchForChange(NfcPad pad) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_pwaendern);
        // Built from the intent MainActivity started, so the activity gets the extras the menu
        // item passed.
        ActivityController<ChangePasswordActivity> change = Robolectric.buildActivity(ChangePasswordActivity.class, Phone.nextStarted()).setup();
        Phone.idle();
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
        Phone.touch(change, pad.touch());
        return change;
    }

    /** Scan, pick the network at that row, type its password, go on to the pad. */
    private static ChangePasswordActivity newNetwork(ChangePasswordActivity activity, int row, String password) {
        activity.findViewById(R.id.buttonStart).performClick();
        // The scan is completed by sending the scan-results broadcast by hand; idling lets the
        // receivers run before the list is read.
        Phone.context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Phone.idle();
        ListView list = activity.findViewById(R.id.listView1);
        // The row's view comes from the adapter, so the click carries a real view; position and id
        // are both the row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonNext).performClick();
        return activity;
    }

    @Test
    public void padMadeOnThisPhoneIsRewrittenAfterItsPin() throws Exception {
        Pads.located("Cafe Sonne", "Cafe Mond");
        NfcPad pad = Pads.write(new NfcPad(215, "VELVITRA215"), "Cafe Sonne", "sonne2024", "123456", null, null);
        // The fields before the change; indexes 2 and 5 must come back unchanged.
        String[] before = Pads.fields(pad);
        ActivityController<ChangePasswordActivity> change = touchForChange(pad);

        Pads.pin("123456");
        // The correct PIN is answered with the PinCodeAccepted toast.
        assertEquals(Phone.context().getString(R.string.PinCodeAccepted), ShadowToast.getTextOfLatestToast());
        change.get().findViewById(R.id.fragezeichen_view).performClick();
        // The question mark opens the dialog with advertisementText, which is confirmed before
        // picking the new network.
        Phone.click(Phone.showing(Phone.context().getString(R.string.advertisementText)), AlertDialog.BUTTON_POSITIVE);
        ChangePasswordActivity activity = newNetwork(change.get(), 1, "mond 2025");
        // The first touch follows the new network; buttonNextCheck, the new PIN 654321 and a
        // second touch complete the rewrite.
        Phone.touch(change, pad.touch());
        activity.findViewById(R.id.buttonNextCheck).performClick();
        Pads.pin("654321");
        Phone.touch(change, pad.touch());

        // Afterwards field 0 is the new network name, fields 1 and 7 decrypt to the new password
        // and PIN, and fields 2 and 5 keep their old values.
        String[] after = Pads.fields(pad);
        assertEquals("Cafe Mond", after[0]);
        assertEquals("mond 2025", Pads.decrypt(after[1]));
        assertEquals("654321", Pads.decrypt(after[7]));
        assertEquals(before[2], after[2]);
        assertEquals(before[5], after[5]);
        Tag tag = pad.touch().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        MifareUltralight memory = MifareUltralight.get(tag);
        memory.connect();
        // The fourth byte of page 0x83, read straight from the tag memory, must be zero once the
        // change is done.
        assertEquals(0, memory.readPages(0x83)[3]);
    }

    @Test
    public void padTakenAwayWhileItIsLockedIsNotReportedChangedAndAPadWithoutTextIsNone() throws Exception {
        Pads.located("Cafe Sonne", "Cafe Mond");
        Pads.TakenAway pad = (Pads.TakenAway) Pads.write(new Pads.TakenAway(), "Cafe Sonne", "sonne2024", "123456", null, null);
        ActivityController<ChangePasswordActivity> change = touchForChange(pad);
        Pads.pin("123456");
        ChangePasswordActivity activity = newNetwork(change.get(), 1, "mond2025");
        Phone.touch(change, pad.touch());
        activity.findViewById(R.id.buttonNextCheck).performClick();
        Pads.pin("654321");
        ViewFlipper pages = activity.findViewById(R.id.simpleViewFlipper1);

        // With whileLocking set, the first touch leaves the flipper on page 3 and the second
        // reaches page 4; even so, the byte checked below must be zero.
        pad.whileLocking = true;
        Phone.touch(change, pad.touch());
        assertEquals(3, pages.getDisplayedChild());
        Phone.touch(change, pad.touch());
        assertEquals(4, pages.getDisplayedChild());
        MifareUltralight memory = MifareUltralight.get(pad.touch().getParcelableExtra(NfcAdapter.EXTRA_TAG));
        memory.connect();
        assertEquals(0, memory.readPages(0x83)[3]);

        // After declining DoItAgain and pressing Next, a touch whose intent has no NDEF messages
        // must give the fakePad toast.
        Phone.click(Phone.showing(Phone.context().getString(R.string.DoItAgain)), AlertDialog.BUTTON_NEGATIVE);
        activity.findViewById(R.id.buttonNext).performClick();
        Intent noText = new NfcPad(215, "", false).touch();
        // Only the tag stays in the intent, so the activity sees a pad without any text.
        noText.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        Phone.touch(change, noText);
        assertEquals(Phone.context().getString(R.string.fakePad), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fourthWrongPinEndsTheChange() throws Exception {
        Pads.located();
        NfcPad pad = Pads.pad("2", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "", "");
        ChangePasswordActivity activity = touchForChange(pad).get();

        // Three wrong PINs each show WrongPin and keep the activity open; the fourth shows
        // WrongPinTooOften and finishes it.
        for (int wrong = 1; wrong <= 3; wrong++) {
            Pads.pin("111111");
            assertEquals(Phone.context().getString(R.string.WrongPin), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
        Pads.pin("111111");
        assertEquals(Phone.context().getString(R.string.WrongPinTooOften), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void padOfAnotherPhoneIsNotChanged() throws Exception {
        Pads.located("Cafe Sonne");
        NfcPad mine = Pads.pad("2", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "", "");
        // Same fields as mine except the device id, so only that field can make the activity treat
        // the pad as someone else's.
        NfcPad other = Pads.pad("2", "Cafe Sonne", "sonne2024", "0a1b2c3d4e5f6071", System.currentTimeMillis(), "123456", "", "");
        ActivityController<ChangePasswordActivity> change = touchForChange(mine);
        Pads.pin("123456");
        newNetwork(change.get(), 0, "neu2025");

        Phone.touch(change, other.touch());

        // The touched pad is answered with the newPad toast, and its password field still decrypts
        // to the old password.
        assertEquals(Phone.context().getString(R.string.newPad), ShadowToast.getTextOfLatestToast());
        assertEquals("sonne2024", Pads.decrypt(Pads.fields(other)[1]));
    }

    @Test
    public void padWithoutThePadFieldsCannotBeChanged() {
        Pads.located();
        // A tag made only with NfcPad's constructor has none of the fields Pads.write adds; the
        // first touch is refused with the toast below, and the activity finishes.
        ChangePasswordActivity activity = touchForChange(new NfcPad(215, "VELVITRA215")).get();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("kann nicht geändert werden"));
        assertTrue(activity.isFinishing());
    }
}
