package com.evlanix.pmapps.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Location for the screens: the permission check and request, and updates from the framework's
 * LocationManager (GPS and network providers). getLastLocation gives the newest fix known.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 34;
    private static final long UPDATE_INTERVAL_MS = 10000;
    private static final String[] PROVIDERS =
            {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Location lastLocation;
    /**
     * Every update replaces lastLocation without comparing fix times.
     */
    private final LocationListener locationListener = location -> lastLocation = location;

    public boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Does nothing until the permission is granted; once it is, the request result starts them.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        if (!checkPermissions()) return;
        LocationManager manager = getLocationManager();
        for (String provider : PROVIDERS) {
            // A disabled provider is skipped; with both off nothing is registered until this runs
            // again.
            if (manager.isProviderEnabled(provider)) {
                // Minimum distance 0, so updates follow time alone, about one per 10 s per
                // provider.
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, locationListener);
            }
        }
    }

    /**
     * The newest of the last fix received and each provider's last known fix; null when there is
     * none or the permission is missing.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        // Without the permission the last update received is the answer, possibly null.
        if (!checkPermissions()) return lastLocation;
        LocationManager manager = getLocationManager();
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            // Compared by fix time in ms; on a tie the stored fix stays.
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Runs whatever the user chose; startLocationUpdates checks the grant itself.
            startLocationUpdates();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates stop at every onStop, so a screen must call startLocationUpdates again when it
        // comes back.
        getLocationManager().removeUpdates(locationListener);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }
}
