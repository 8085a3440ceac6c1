/*
 * Shows the privacy policy full screen: a WebView with JavaScript enabled loads the remote policy
 * page, and the support action bar is hidden.
 */
package com.velvitra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the privacy policy.
 */

public class FirstLegal extends AppCompatActivity {
    WebView webview1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_legal);

        webview1 = findViewById(R.id.webview01);
        webview1.getSettings().setJavaScriptEnabled(true);
        webview1.loadUrl("https://www.iubenda.com/privacy-policy/8229259");

        //full screen - hide toolbar
        getSupportActionBar().hide();
    }
}
