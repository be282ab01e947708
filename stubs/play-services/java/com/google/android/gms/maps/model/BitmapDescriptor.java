/* Stand-in for Google Maps' BitmapDescriptor (Google Play services are not served here). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
