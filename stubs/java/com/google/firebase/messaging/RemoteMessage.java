// Stand-in for Firebase messaging's RemoteMessage: a push message's data map and notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    // The title and body shown by the system for a notification message.
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;
    private final String from;

    /**
     * Firebase builds RemoteMessage from a Bundle or its Builder; this stub takes the data map,
     * and a null map becomes empty.
     */
    public RemoteMessage(Map<String, String> data) {
        this(data, null, null);
    }

    public RemoteMessage(Map<String, String> data, Notification notification, String from) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
        this.notification = notification;
        this.from = from;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public String getFrom() {
        return from;
    }
}
