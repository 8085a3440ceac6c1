package com.velvitra;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's Play services: present (SUCCESS) or as set by a test. */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    static int state = ConnectionResult.SUCCESS;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return state;
    }
}
