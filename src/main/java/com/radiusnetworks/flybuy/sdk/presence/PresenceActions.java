/*
 * Singleton that exposes one fixed intent action string through getNotificationClickedAction; the
 * private constructor leaves INSTANCE as the only object.
 */
package com.radiusnetworks.flybuy.sdk.presence;

public final class PresenceActions {

    private static final String NOTIFICATION_CLICKED_ACTION = "com.radiusnetworks.flybuy.ACTION_PRESENCE_NOTIFICATION_CLICKED";

    public static final PresenceActions INSTANCE = new PresenceActions();

    private PresenceActions() {
    }

    public final String getNotificationClickedAction() {
        return NOTIFICATION_CLICKED_ACTION;
    }
}
