/*
 * Tests the map menu item with Play Services availability set through a shadow. With SUCCESS,
 * MainActivity starts Locator, whose content is a MapView. With SERVICE_MISSING, no activity
 * starts and a dialog shows instead.
 */
package com.velvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class MapTest {

    @Test
    public void mapMenuOpensTheLocatorWhenPlayServicesArePresent() {
        // state is a static field of the shadow; each test sets it before building MainActivity,
        // so the availability check reads the wanted value.
        ShadowGoogleApiAvailability.state = ConnectionResult.SUCCESS;
        Phone.introduced();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        Intent map = Phone.nextStarted();
        assertEquals(Locator.class.getName(), map.getComponent().getClassName());

        Locator locator = Robolectric.buildActivity(Locator.class, map).setup().get();
        // Locator's setContentView(mapView) makes the MapView the first child of the content
        // frame.
        ViewGroup content = locator.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof MapView);
    }

    @Test
    public void mapMenuShowsPlayServicesErrorDialogWithoutThem() {
        ShadowGoogleApiAvailability.state = ConnectionResult.SERVICE_MISSING;
        Phone.introduced();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_favorite);

        // No intent was started; the error dialog is shown instead of opening Locator.
        assertNull(Phone.nextStarted());
        assertTrue(Phone.dialog().isShowing());
    }
}
