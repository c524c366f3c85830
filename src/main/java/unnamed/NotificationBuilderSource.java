/*
 * Gives access to a platform Notification.Builder and the Notification built from it.
 */
package unnamed;

import android.app.Notification;

/**
 * A source of a platform notification.
 */
interface NotificationBuilderSource {

    Notification.Builder getBuilder();

    Notification build();
}
