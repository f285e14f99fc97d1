/*
 * A non-instantiable holder for a Builder subclass that only forwards the context and channel id
 * to NotificationCompat.Builder.
 */
package core;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Builds the service's notifications.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static class Builder extends NotificationCompat.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
