/*
 * Stand-in for Google Cloud Messaging's client (Google Play services are not served here).
 * register hands out this install's registration token, made here and kept per sender; nothing
 * is sent to Google, so pushes reach the app only as broadcasts sent on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences tokens = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
        String key = String.join(",", senderIds);
        String token = tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
