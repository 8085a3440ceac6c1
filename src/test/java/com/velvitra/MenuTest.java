/*
 * Tests two menu items of MainActivity. Buy starts BuyVelviTra, whose two tabs each start a pad
 * activity with its own text and a Buy button that opens the vendor page. The legal item starts
 * Terms, whose privacy button starts FirstLegal, which loads the privacy policy in its WebView.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/** Buying pads, legal texts. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void buyMenuShowsHomeAndBusinessPadTabsWithABuyButton() throws Exception {
        Phone.introduced();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_buy);
        Intent buy = Phone.nextStarted();
        assertEquals(BuyVelviTra.class.getName(), buy.getComponent().getClassName());

        // Robolectric's TabActivity keeps the tabs as specs; each tab's activity is started from its intent
        TabHost tabs = Robolectric.buildActivity(BuyVelviTra.class, buy).setup().get().getTabHost();
        String[] labels = {"Home-Pad", "Business-Pad"};
        String[] texts = {Phone.context().getString(R.string.homePadText), Phone.context().getString(R.string.businessPadText)};
        String[] tags = {"first", "second"};
        for (int i = 0; i < 2; i++) {
            // Each tab is looked up by its tag, and its label is checked before its activity is
            // built.
            ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(tabs).getSpecByTag(tags[i]));
            assertEquals(labels[i], tab.getIndicatorLabel());
            // The class named in the tab's intent is loaded by name; asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> padClass =
                    Class.forName(tab.getContentAsIntent().getComponent().getClassName()).asSubclass(Activity.class);
            Activity pad = Robolectric.buildActivity(padClass, tab.getContentAsIntent()).setup().get();
            assertEquals(texts[i], ((TextView) pad.findViewById(R.id.padText)).getText().toString());

            pad.findViewById(R.id.buttonBuy).performClick();
            Intent vendor = Phone.nextStarted();
            assertEquals(Intent.ACTION_VIEW, vendor.getAction());
            // Both tabs open the same address, because VelviTraBusinessPad keeps the inherited
            // click handler and changes only padText.
            assertEquals("https://www.pad-vendor.example/pad/", vendor.getDataString());
        }
        // Building the tab activities directly does not switch tabs, so the first tab stays
        // current.
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    public void legalMenuShowsTheTermsWhichLeadToThePrivacyPolicy() {
        Phone.introduced();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.rechtliches);
        Intent legal = Phone.nextStarted();
        assertEquals(Terms.class.getName(), legal.getComponent().getClassName());

        Terms terms = Robolectric.buildActivity(Terms.class, legal).setup().get();
        terms.findViewById(R.id.buttonPrivacy).performClick();
        Intent privacy = Phone.nextStarted();
        assertEquals(FirstLegal.class.getName(), privacy.getComponent().getClassName());

        FirstLegal policy = Robolectric.buildActivity(FirstLegal.class, privacy).setup().get();
        WebView web = policy.findViewById(R.id.webview01);
        // FirstLegal loads the policy page into its WebView, and the last loaded URL must be
        // exactly this one.
        assertEquals("https://www.iubenda.com/privacy-policy/8229259", shadowOf(web).getLastLoadedUrl());
    }
}
