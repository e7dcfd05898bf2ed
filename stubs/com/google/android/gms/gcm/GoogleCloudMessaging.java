package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GCM's client (play-services-gcm is not served): tells a received intent's message
 * type as GCM marks it.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object is returned on each call, where the real getInstance keeps one shared
        // instance.
        return new GoogleCloudMessaging();
    }

    /** GCM marks other types in the message_type extra; a plain message carries none. */
    public String getMessageType(Intent intent) {
        // Unlike the real client, no action check is made; the real client returns null for
        // intents that are not GCM receive intents.
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
