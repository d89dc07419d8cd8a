// Stand-in for the Google Maps SDK (not served here): the listener of the map's location source.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
