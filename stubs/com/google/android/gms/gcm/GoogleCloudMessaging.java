// Stand-in for Google Cloud Messaging (play-services-gcm is not served): register makes a
// registration id for the sender and keeps it, so the same sender gets the same id again.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance = null;
    private final SharedPreferences registrations;

    private GoogleCloudMessaging(Context context) {
        registrations = context.getApplicationContext().getSharedPreferences("gcm_registrations", Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** The registration id for the senders (project numbers); IOException for a missing sender. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = Arrays.toString(senderIds);
        String id = registrations.getString(key, null);
        if (id == null) {
            id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
            registrations.edit().putString(key, id).apply();
        }
        return id;
    }
}
