package com.mp.helpers;

import com.google.android.gms.maps.model.LatLng;

/**
 * This interface serves as the observer for Neardriver, it tells the father the search is over and give the result
 */
public interface NearDriverConnect {
	
	/**
	 * Gets the driver's position, or null when the point array is empty.
	 */
	public String didGetNearDriver(LatLng gotNearDriverPoint);

}
