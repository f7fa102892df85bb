// Stand-in for Firebase's push message (needs Google Play services, not available here). It is read from the
// extras of the delivering intent: "from", "notification_title" and "notification_body"; every other extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Bundle b = extras != null ? extras : new Bundle();
        from = b.getString("from");
        for (String key : b.keySet()) {
            if (!key.equals("from") && !key.startsWith("notification_"))
                data.put(key, String.valueOf(b.get(key)));
        }
        notification = b.containsKey("notification_body") || b.containsKey("notification_title")
                ? new Notification(b.getString("notification_title"), b.getString("notification_body")) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
}
