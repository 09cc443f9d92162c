// Stands in for FCM's RemoteMessage (firebase-messaging): a message as FCM's Intent extras carry
// it; the notification's title and body are in "gcm.notification.title" and "gcm.notification.body".
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Notification getNotification() {
        boolean has = extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body");
        return has ? new Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body")) : null;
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
