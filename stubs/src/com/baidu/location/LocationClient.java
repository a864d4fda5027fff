// Stand-in for the Baidu location SDK (com.baidu.location, not on Maven Central): the device's own
// location service (GPS and network) stands in for Baidu's; without a location permission it
// reports nothing.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final LocationListener updates = new LocationListener() {
        public void onLocationChanged(Location location) { report(location); }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };
    private boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without fine location permission it returns silently and no listener hears anything, not
        // even an error fix.
        if (started || manager == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        started = true;
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null)
                report(last);
            manager.requestLocationUpdates(provider, 5000, 0, updates, Looper.getMainLooper());
        }
    }

    public void stop() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (started && manager != null)
            manager.removeUpdates(updates);
        started = false;
    }

    void report(Location location) {
        // Coordinates pass on unconverted as Android's WGS84; Baidu's SDK gives gcj02 or bd09ll,
        // which in China lie offset from WGS84.
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        BDLocation fix = new BDLocation(type, location.getLatitude(), location.getLongitude());
        for (BDLocationListener listener : new ArrayList<>(listeners))
            listener.onReceiveLocation(fix);
    }
}
