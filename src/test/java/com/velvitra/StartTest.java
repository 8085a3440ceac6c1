/*
 * Robolectric tests of start-up in MainActivity and FirstStartActivity: the first-run consent
 * dialog and its three buttons, the three-slide introduction and its navigation, and NFC that is
 * switched off or missing. Each test prepares the phone through the Phone helper, builds the
 * activity and drives it by clicks. It then reads the result from shared preferences, the next
 * started intent, the latest toast or whether the activity is finishing.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Consent, introduction, NFC state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartAsksForConsentAndAgreeingOpensTheIntroduction() {
        Phone.nfc(true, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog consent = Phone.dialog();
        assertTrue(consent.isShowing());
        assertEquals("Zustimmen", consent.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        Phone.click(consent, AlertDialog.BUTTON_POSITIVE);

        // Agreeing must store firstrun as false; reading with a default of true would miss a flag
        // that was never written.
        assertFalse(Phone.prefs().getBoolean("firstrun", true));
        assertEquals(FirstStartActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
    }

    @Test
    public void consentOffersTheTermsAndRefusingCloses() {
        Phone.nfc(true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The neutral button opens Terms but must leave MainActivity running, so the user can come
        // back to the consent.
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Terms.class.getName(), Phone.nextStarted().getComponent().getClassName());
        assertFalse(main.isFinishing());

        // The consent is shown again so the negative button can be tried on the same activity.
        main.showFirstDialog();
        Phone.click(Phone.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // Refusing finishes the activity and leaves firstrun at true or unset, so the consent is
        // asked again on the next start.
        assertTrue(Phone.prefs().getBoolean("firstrun", true));
    }

    @Test
    public void introductionShowsThreeSlidesAndItsLastPageOpensTheApp() {
        FirstStartActivity intro = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.mSlideViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The dot indicator has one child per slide, so its count must match the adapter's three
        // pages.
        assertEquals(3, ((LinearLayout) intro.findViewById(R.id.dotsLayout)).getChildCount());
        assertEquals(intro.getString(R.string.Heador1),
                ((TextView) pager.getChildAt(0).findViewById(R.id.slideHeading)).getText().toString());
        Button weiter = intro.findViewById(R.id.goOnButton);
        Button zurueck = intro.findViewById(R.id.goBackButton);

        weiter.performClick();
        Phone.idle();
        assertEquals(1, pager.getCurrentItem());
        // Away from the first page, the back button reads "Zurück".
        assertEquals("Zurück", zurueck.getText().toString());
        zurueck.performClick();
        Phone.idle();
        assertEquals(0, pager.getCurrentItem());
        // Two forward clicks from page 0 reach page 2, the last one. There the forward button
        // shows the finish text, and nothing has been started yet.
        weiter.performClick();
        weiter.performClick();
        Phone.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(intro.getString(R.string.btnFinish), weiter.getText().toString());
        assertEquals(null, Phone.nextStarted());

        // Clicking finish on the last page records the introduction as seen and opens
        // MainActivity.
        weiter.performClick();

        assertFalse(Phone.context().getSharedPreferences("firstrunForIntroduction", Context.MODE_PRIVATE)
                .getBoolean("firstrunForIntroduction", true));
        assertEquals(MainActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
    }

    @Test
    public void nfcSwitchedOffAsksToOpenTheNfcSettings() {
        Phone.introduced();
        Phone.nfc(true, false);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(Phone.context().getString(R.string.NfcAktivieren), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = Phone.dialog();
        assertTrue(dialog.isShowing());
        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NFC_SETTINGS, Phone.nextStarted().getAction());
    }

    @Test
    public void phoneWithoutNfcIsToldSoAndTheAppCloses() {
        Phone.introduced();
        Phone.nfc(false, false);
        // Only create() runs, so the toast and the finishing state checked below come from the
        // creation step alone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).create().get();

        assertEquals(Phone.context().getString(R.string.NfcAdapterFalse), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
