/*
 * Accepts support-library notification actions one at a time.
 */
package unnamed;

import android.support.v4.app.NotificationCompat;

/**
 * Takes the actions of a notification.
 */
interface NotificationExtras {

    void addAction(NotificationCompat.Action action);
}
