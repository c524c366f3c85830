package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

/**
 * The parts of a notification action that NotificationBuilderCompat reads.
 */
class NotificationSupport {

    interface ActionSource {

        int getIcon();

        CharSequence getTitle();

        PendingIntent getActionIntent();

        RemoteInput[] getRemoteInputs();

        Bundle getExtras();

        boolean getAllowGeneratedReplies();
    }
}
