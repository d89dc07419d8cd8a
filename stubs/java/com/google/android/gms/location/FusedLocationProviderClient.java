// Stand-in for Google Play services location (not served here): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {"fused", LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // The newest last known fix of the fused, GPS and network providers, or null.
    public Task<Location> getLastLocation() {
        // Looks only at cached fixes of Android's own providers, newest by time, instead of the
        // Play services fused provider.
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return new Task<>(best);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener =
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Only the interval is passed on; the request's priority and fastest interval are ignored,
        // which the real client honours.
        locationManager.requestLocationUpdates(bestProvider(), request.getInterval(), 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null);
    }

    private String bestProvider() {
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                return provider;
            }
        }
        return LocationManager.GPS_PROVIDER;
    }
}
