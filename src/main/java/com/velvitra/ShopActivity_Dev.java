package com.velvitra;

/**
 * ShopActivity against the development shop server, whose address is the setting "devShopUrl".
 */

public class ShopActivity_Dev extends ShopActivity {

    @Override
    protected String shopUrl() {
        return getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("devShopUrl", "http://127.0.0.1:3001")
                + "/shop/%1$s?table=%2$s";
    }
}
