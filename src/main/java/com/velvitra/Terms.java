/*
 * Activity that shows the activity_terms layout; its privacy button starts FirstLegal.
 */
package com.velvitra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows the terms of use and leads on to the privacy policy.
 */

public class Terms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        findViewById(R.id.buttonPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Terms is not finished, so Back from the privacy policy returns to it.
                startActivity(new Intent(Terms.this, FirstLegal.class));
            }
        });
    }
}
