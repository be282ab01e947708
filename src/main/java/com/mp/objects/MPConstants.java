/*
 * Key strings that Brain uses both to load and to save shared preferences, plus two error strings.
 * Changing a key makes values stored under the old key read back as defaults.
 */
package com.mp.objects;

public class MPConstants {

	public static String kPushToken = "com.mp.passenger.pushToken ";
	public static final String kPreferenceName = "com.mp.passenger.preferencesHandlerName";
	public static final String kLoggedIn = "com.mp.passenger.loggedIn";
	public static final String kSecureToken = "com.mp.passenger.secureToken";
	public static final String kUpdateGCM = "com.mp.passenger.updateGCM";
	public static final String kTutorialId = "com.mp.passenger.tutorialId";
	
	public static final String kErrorNormal 		= "error";
	public static final String kErrorNull 			= "errorNull";
	
}
