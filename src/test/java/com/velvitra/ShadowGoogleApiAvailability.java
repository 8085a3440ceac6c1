package com.velvitra;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the phone's Play services (Robolectric's shadows-playservices stops at 4.13):
 * present (SUCCESS), or the state a test sets.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    static int state = ConnectionResult.SUCCESS;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return state;
    }
}
