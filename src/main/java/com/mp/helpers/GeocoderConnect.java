package com.mp.helpers;

/**
 * This interface serves as the observer for GeocoderProcess, whenever there a result, it is sent throw this method to the father
 */
public interface GeocoderConnect {
    
    /**
     * Gets the first result's formatted address, or null on any failure.
     */
    public String onGeocoderResult(String result);
    
}
