package unnamed;

/**
 * Takes the actions of a notification.
 */
interface NotificationExtras {

    void addAction(NotificationSupport.ActionSource action);
}
