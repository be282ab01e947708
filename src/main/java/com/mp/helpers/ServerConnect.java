package com.mp.helpers;

/**
 * This interface serves as an observer for server requests, it sends the response to the father
 */
public interface ServerConnect {

	/**
	 * Receives the raw server response. StandardRequestSender always returns null.
	 */
	public String getResponse(String data);
	
}
