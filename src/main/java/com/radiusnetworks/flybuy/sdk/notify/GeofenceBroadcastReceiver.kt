package com.radiusnetworks.flybuy.sdk.notify

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import timber.log.Timber

/**
 * Receives the geofence intent once triggered by the Google Play Services
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored, so the receiver reacts only to geofence
        // events.
        if (intent.action == NotifyManager.ACTION_GEOFENCE_EVENT) {
            val event = GeofencingEvent.fromIntent(intent)
            // Errored events carry no usable transition, so they are only logged.
            if (event.hasError()) {
                Timber.e(getGeofenceErrorMessage(context, event.errorCode))
                return
            }
            // Only enter transitions raise a notification; exit and dwell do nothing.
            if (event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Timber.v("Geofence entered!")
                val notificationInfo = intent.notificationInfo()
                if (notificationInfo != null) {
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // All sites share one intent, so the site is the triggering geofence's request
                    // id; without one, site_id or else an empty string, so the notification is
                    // still shown.
                    val siteId = event.triggeringGeofences?.firstOrNull()?.requestId
                        ?: intent.getStringExtra(NotifyManager.INTENT_EXTRA_SITE_ID) ?: ""
                    notificationManager.showGeofenceEnteredNotification(context, siteId, notificationInfo)
                }
            }
        }
    }
}
