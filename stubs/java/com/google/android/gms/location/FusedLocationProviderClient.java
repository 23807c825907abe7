// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location, not available here); LocationServices hands out one backed by LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {

    Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken);
}
