/*
 * Stand-in for firebase-messaging's RemoteMessage (see FirebaseMessagingService here): the data
 * fields of a push message, taken from the string extras of the service's start intent.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    // Keeps every string extra; the library's getData drops reserved keys such as
                    // from.
                    data.put(key, (String) extras.get(key));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
