/*
 * Shows a Google map in a MapView built in code, with a marker and the camera on the device's last
 * known position. onCreate creates the view and asks for the map asynchronously. onMapReady then
 * reads a cached location, from GPS first and the network provider second, and only when
 * fine-location permission is granted. Each lifecycle callback is forwarded to the MapView, which
 * needs them to draw and to release its resources.
 */
package com.velvitra;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map centred on the device's last known location, with a marker there.
 */

public class Locator extends AppCompatActivity implements OnMapReadyCallback {
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        setContentView(mapView);
        // The MapView gets the saved state before getMapAsync; this is the first lifecycle call it
        // must receive.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Location location = lastKnownLocation();
        // Without permission, or with no cached fix from either provider, no marker is added and
        // the map keeps its default camera.
        if (location != null) {
            LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
            googleMap.addMarker(new MarkerOptions().position(here));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 15));
        }
    }

    private Location lastKnownLocation() {
        // Returning null here avoids calling getLastKnownLocation without the permission, which
        // throws a SecurityException.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            // The network provider is asked only when GPS has no cached fix.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // On the way down the MapView is told before the superclass, the reverse of onStart and
        // onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
