/*
 * Activity that shows the text whose resource id is padText and opens a fixed web page through an
 * ACTION_VIEW intent when Buy is pressed. A subclass changes only the text, by assigning padText
 * in its constructor, which runs before onCreate reads the field.
 */
package com.velvitra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tab of BuyVelviTra: describes the home pad and opens the vendor's page to buy it.
 */

public class VelviTraHomePad extends Activity {
    /**
     * Read once in onCreate, so a subclass must set it in its constructor.
     */
    protected int padText = R.string.homePadText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pad);

        ((TextView) findViewById(R.id.padText)).setText(padText);
        findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pad-vendor.example/pad/")));
            }
        });
    }
}
