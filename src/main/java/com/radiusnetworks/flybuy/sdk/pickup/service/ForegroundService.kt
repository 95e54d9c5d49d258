/*
 * Gives subclasses one shared notification, ongoing and low in importance, to run under in the
 * foreground. The service offers no binding. On Android O and later, createNotification registers
 * the channel before building the notification, because the builder only refers to the channel by
 * its id.
 */
package com.radiusnetworks.flybuy.sdk.pickup.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.radiusnetworks.flybuy.sdk.R

/**
 * A service that runs in the foreground, under the notification that [createNotification] builds.
 */
abstract class ForegroundService : Service() {

    /**
     * Returning null means no client can bind, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    fun createNotification(): Notification {
        // Notification channels exist only from Android O. Older versions skip this block and use
        // the builder's low priority instead. Re-creating a channel with an existing id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.notif_flybuy_location_service_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_flybuy_location)
            .setContentTitle(getString(R.string.notif_flybuy_location_service_title))
            .setContentText(getString(R.string.notif_flybuy_location_service_content))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        /**
         * This one id links the channel to every notification built here.
         */
        const val NOTIFICATION_CHANNEL = "notification_channel_flybuy_location"
    }
}
