package com.mp.helpers;

/**
 * This interface serves as the observer for PingProcess: it sends the result to the father
 */
public interface PingConnect {

    /**
     * Gets the raw response body, or "error"/"errorNull" on failure.
     */
    public void onResponsePing(String result);
    
}
