/*
 * Tests the guest menu card, the shop screen and the Garcon screen. foodButton presses
 * MainActivity's food button and types a guest name, then a touch of waiterPad starts ShopActivity
 * with that pad's table and shop id as extras. A business pad or a foreign tag leads to the
 * notAvailableText dialog. ShopActivity is checked to load the shop URL with a guest JWT, or with
 * a waiter's access token. The Garcon screen opens the shop, or ShopActivity_Dev when started
 * through callGarconPageDev.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import com.auth0.android.jwt.JWT;
import com.velvitra.stubs.NfcPad;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Menu card as guest, shop screen, Garcon screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuCardTest {

    private static NfcPad waiterPad() throws Exception {
        // Its last two arguments, 12 and shop-7, are the table and shop id that the tests then
        // find in the started intents and the shop URL.
        return Pads.pad("5", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "12", "shop-7");
    }

    /** The food button on MainActivity, the guest's name typed into the name dialog. */
    private static ActivityController<MainActivity> foodButton(String name) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonFood).performClick();
        AlertDialog nameDialog = Phone.dialog();
        // The name field is found by its class in the dialog's decor view.
        Phone.find(nameDialog.getWindow().getDecorView(), null, EditText.class).setText(name);
        Phone.click(nameDialog, AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    @Test
    public void guestTouchesTheWaiterPadAndGetsTheShopForTheTable() throws Exception {
        Pads.located();
        ActivityController<MainActivity> main = foodButton("Anna");
        // The guest name is stored as garconUsername before any pad is touched.
        assertEquals("Anna", Phone.prefs().getString("garconUsername", null));

        Phone.touch(main, waiterPad().touch());

        Intent shop = Phone.nextStarted();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("12", shop.getStringExtra("tischNummer"));
        assertEquals("shop-7", shop.getStringExtra("shopId"));
        assertEquals("Anna", shop.getStringExtra("name"));
    }

    @Test
    public void businessPadHasNoMenuCard() throws Exception {
        Pads.located();
        ActivityController<MainActivity> main = foodButton("Anna");

        // This pad's table and shop fields are empty, so no shop starts.
        Phone.touch(main, Pads.pad("2", "Cafe Sonne", "sonne2024", Pads.ANDROID_ID, System.currentTimeMillis(), "123456", "", "").touch());

        assertNull(Phone.nextStarted());
        assertNotNull(Phone.showing(Phone.context().getString(R.string.notAvailableText)));
    }

    @Test
    public void foreignTagHasNoMenuCard() {
        Pads.located();
        ActivityController<MainActivity> main = foodButton("Anna");

        Phone.touch(main, new NfcPad(215, "Hallo", false).touch());

        assertNull(Phone.nextStarted());
        assertNotNull(Phone.showing(Phone.context().getString(R.string.notAvailableText)));
    }

    @Test
    public void shopOpensForShopAndTableWithTheGuestsToken() throws Exception {
        Pads.located();
        Phone.touch(foodButton("Anna"), waiterPad().touch());

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, Phone.nextStarted()).setup().get();

        WebView web = shop.findViewById(R.id.webview01);
        // shopUrl's %1$s becomes shop-7 and %2$s becomes 12.
        assertEquals("https://api.example/shop/shop-7?table=12", shadowOf(web).getLastLoadedUrl());
        String token = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
        assertTrue(token.startsWith("JWT "));
        // substring(4) drops the JWT prefix and its space before the claims are parsed.
        JWT jwt = new JWT(token.substring(4));
        assertEquals("shop-7", jwt.getClaim("sid").asString());
        assertEquals("12", jwt.getClaim("tableNumber").asString());
        assertEquals("Anna", jwt.getClaim("name").asString());
        // ShopActivity passed the device's ANDROID_ID to JWTEncoder, so it comes back as the
        // deviceId claim.
        assertEquals(Pads.ANDROID_ID, jwt.getClaim("deviceId").asString());
    }

    @Test
    public void shopOpensWithTheWaitersAccessToken() {
        // With loginAsGarcon set, the access token is used after the JWT prefix and JWTEncoder is
        // not called, so the name, padId and birthtime extras are not needed.
        Intent waiter = new Intent(Phone.context(), ShopActivity.class)
                .putExtra("tischNummer", "").putExtra("shopId", "shop-7")
                .putExtra("loginAsGarcon", true).putExtra("accessToken", "aaa.bbb.ccc");

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, waiter).setup().get();

        WebView web = shop.findViewById(R.id.webview01);
        assertEquals("JWT aaa.bbb.ccc", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void garconScreenOpensTheShopOfTheTouchedWaiterPad() throws Exception {
        Pads.located();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.callGarconPage();
        ActivityController<Garcon> garcon = Robolectric.buildActivity(Garcon.class, Phone.nextStarted()).setup();

        Phone.touch(garcon, waiterPad().touch());

        // The Garcon screen shows the table and shop id it read, in German, before starting the
        // shop.
        assertEquals("Tischnummer lautet: 12 shopId lautet: shop-7", ShadowToast.getTextOfLatestToast());
        Intent shop = Phone.nextStarted();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("12", shop.getStringExtra("tischNummer"));
        assertEquals("shop-7", shop.getStringExtra("shopId"));
    }

    @Test
    public void garconScreenInDevModeOpensTheDevelopmentShopOnThisMachine() throws Exception {
        Pads.located();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.callGarconPageDev();
        ActivityController<Garcon> garcon = Robolectric.buildActivity(Garcon.class, Phone.nextStarted()).setup();

        Phone.touch(garcon, waiterPad().touch());

        Intent shop = Phone.nextStarted();
        assertEquals(ShopActivity_Dev.class.getName(), shop.getComponent().getClassName());
        ShopActivity_Dev dev = Robolectric.buildActivity(ShopActivity_Dev.class, shop).setup().get();
        // No devShopUrl preference is set, so ShopActivity_Dev uses its default base and appends
        // /shop/%1$s?table=%2$s.
        assertEquals("http://127.0.0.1:3001/shop/shop-7?table=12",
                shadowOf((WebView) dev.findViewById(R.id.webview01)).getLastLoadedUrl());
    }
}
