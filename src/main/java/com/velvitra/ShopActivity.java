package com.velvitra;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Shop page of a restaurant for one table, opened with a token: a guest token from JWTEncoder,
 * or the access token of a waiter who is logged in.
 */

public class ShopActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_legal);

        String tischNummer = getIntent().getStringExtra("tischNummer");
        String shopId = getIntent().getStringExtra("shopId");
        String token;
        if (getIntent().getBooleanExtra("loginAsGarcon", false)) {
            token = "JWT " + getIntent().getStringExtra("accessToken");
        } else {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            token = new JWTEncoder().getJwt(shopId, tischNummer, deviceId, getIntent().getStringExtra("name"),
                    getIntent().getStringExtra("padId"), getIntent().getStringExtra("birthtime"));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);

        webView = findViewById(R.id.webview01);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(String.format(shopUrl(), shopId, tischNummer), headers);
    }

    // address of the shop page, %1$s the shop id and %2$s the table
    protected String shopUrl() {
        return getString(R.string.shopUrl);
    }
}
