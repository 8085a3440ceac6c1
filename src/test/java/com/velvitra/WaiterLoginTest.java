/*
 * Robolectric tests of waiter login and logout through MainActivity's options menu, run against a
 * local SignInServer with one account in shop shop-7. Before each test the server starts on port
 * 0, so the system picks a free port, and its address is stored as apiUrl. After each test the
 * server stops. The login helper opens the menu item, touches a waiter pad, fills in and confirms
 * the dialog, then waits for the result toast.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import com.velvitra.stubs.NfcPad;
import com.velvitra.stubs.SignInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Waiter login and logout, against the sign-in stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WaiterLoginTest {
    private SignInServer signIn;

    @Before
    public void signInService() throws Exception {
        signIn = new SignInServer("kellner@cafe.example", "geheim", "shop-7", 0);
        Pads.located();
        // commit() writes synchronously, so apiUrl is in place before any activity reads it.
        Phone.prefs().edit().putString("apiUrl", signIn.url()).commit();
    }

    @After
    public void stop() {
        signIn.stop();
    }

    /**
     * Lets the activity fill a fresh RoboMenu through onPrepareOptionsMenu, then reports whether
     * the given item was added.
     */
    private static boolean menuHas(MainActivity main, int item) {
        RoboMenu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(item) != null;
    }

    /** Menu garconLogin, the waiter pad touched, the login typed and sent. */
    private static ActivityController<MainActivity> login(String password) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.garconLogin);
        NfcPad waiterPad = Pads.pad("5", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "12", "shop-7");
        Phone.touch(main, waiterPad.touch());
        AlertDialog login = Phone.dialog();
        ((EditText) login.findViewById(R.id.garconLoginMail)).setText("kellner@cafe.example");
        ((EditText) login.findViewById(R.id.garconLoginPassword)).setText(password);
        Phone.click(login, AlertDialog.BUTTON_POSITIVE);
        // Waits through Phone.until for a toast containing "Log". Both the accepted and the
        // refused password are expected to end in such a toast.
        Phone.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Log"));
        return main;
    }

    @Test
    public void waiterLogsInWithTheWaiterPadAndGetsTheShopAsWaiter() throws Exception {
        MainActivity main = login("geheim").get();

        String accessToken = Phone.prefs().getString("accessTokenString", "");
        // A compact JWS joins header, payload and signature with dots, so the stored token splits
        // into exactly three parts.
        assertEquals(3, accessToken.split("\\.").length);
        assertEquals("shop-7", Phone.prefs().getString("sid", ""));
        assertTrue(menuHas(main, R.id.garconLogout));
        Intent shop = Phone.nextStarted();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("loginAsGarcon", false));
        assertEquals(accessToken, shop.getStringExtra("accessToken"));
    }

    @Test
    public void foreignTagTouchedForTheLoginIsIgnored() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.garconLogin);

        // A non-genuine pad holding the text Hallo. After touching it, the login prompt must still
        // be showing.
        Phone.touch(main, new NfcPad(215, "Hallo", false).touch());

        assertNotNull(Phone.showing(Phone.context().getString(R.string.loginTouch)));
    }

    @Test
    public void wrongPasswordIsRefusedAndStoresNothing() throws Exception {
        MainActivity main = login("falsch").get();

        assertEquals("Falsche Login-Daten", ShadowToast.getTextOfLatestToast());
        assertFalse(Phone.prefs().contains("accessTokenString"));
        assertNull(Phone.nextStarted());
        assertTrue(menuHas(main, R.id.garconLogin));
    }

    @Test
    public void loggedInWaiterGoesStraightToTheShopAndLogsOut() throws Exception {
        MainActivity main = login("geheim").get();
        // Takes the shop intent that the login started, so the next call returns the one started
        // by the food button.
        Phone.nextStarted();

        main.findViewById(R.id.buttonFood).performClick();
        Intent shop = Phone.nextStarted();
        assertNotNull(shop);
        assertTrue(shop.getBooleanExtra("loginAsGarcon", false));

        shadowOf(main).clickMenuItem(R.id.garconLogout);
        // Logout leaves refreshTokenString as an empty string; the default null would be returned
        // only if the key were removed.
        assertEquals("", Phone.prefs().getString("refreshTokenString", null));
        assertTrue(menuHas(main, R.id.garconLogin));
    }
}
