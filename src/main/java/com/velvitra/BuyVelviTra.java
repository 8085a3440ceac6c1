/*
 * Hosts two tabs whose bodies are the activities VelviTraHomePad and VelviTraBusinessPad, each tab
 * labelled from a string resource, and opens on the first tab. Selecting the action bar's home
 * item goes through the same back handling as the back key.
 */
package com.velvitra;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TabHost;

/**
 * Tabbed layout to buy the wifi touch homepad and the wifi touch business pad.
 */

public class BuyVelviTra extends TabActivity {
    private String dynamicString;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_wifi_touch);

        TabHost tabHost = getTabHost();
        //Instead of strings - set it to extract the values from ressources.xml
        dynamicString = getResources().getString(R.string.wthomepad);
        tabHost.addTab(tabHost.newTabSpec("first")
                .setIndicator(dynamicString)
                .setContent(new Intent(this, VelviTraHomePad.class)));

        // dynamicString is reused, so after this line it holds only the second tab's label.
        dynamicString = getResources().getString(R.string.wtbusinesspad);
        tabHost.addTab(tabHost.newTabSpec("second")
                .setIndicator(dynamicString)
                .setContent(new Intent(this, VelviTraBusinessPad.class)));

        // Index 0 is the tab added first, the home pad.
        tabHost.setCurrentTab(0);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true marks the item as handled, so the superclass does not process it
            // again.
            case android.R.id.home: onBackPressed(); return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
