/*
 * Helpers for geofence-triggered notifications and for location permission. The geofence receiver
 * side reads the JSON-encoded NotificationInfo back out of its intent and turns geofencing status
 * codes into readable messages. It also posts a notification whose tap reopens the app's launch
 * activity, carrying the site id and the notification's data as extras. The permission check
 * stands on its own and combines the fine and background location grants into one answer.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.gson.Gson

/**
 * Parses the [NotificationInfo] from an [Intent] sent to the [GeofenceBroadcastReceiver].
 * @return a non-null [NotificationInfo] if parsing was successful, null otherwise.
 */
internal fun Intent.notificationInfo(): NotificationInfo? {
    // Only geofence broadcasts carry the JSON extra, so an intent with any other action yields
    // null without parsing.
    if (action == NotifyManager.ACTION_GEOFENCE_EVENT) {
        try {
            // A missing extra makes Gson return null. Malformed JSON throws, and the exception is
            // swallowed below, so the caller also just sees null.
            return Gson().fromJson(
                getStringExtra(NotifyManager.INTENT_EXTRA_NOTIFICATION_INFO),
                NotificationInfo::class.java
            )
        } catch (e: Exception) {
            // do nothing with the exception
        }
    }
    return null
}

/**
 * Returns a String description of the given [errorCode] using strings found in the application's
 * resource.
 */
@VisibleForTesting
internal fun getGeofenceErrorMessage(context: Context, errorCode: Int): String {
    val resources = context.resources

    // Only the three listed status codes get specific text. Any other code, including ones not
    // meant as errors, falls through to the unknown-error string.
    return when (errorCode) {
        GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ->
            resources.getString(R.string.error_flybuy_geofence_not_available)
        GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES ->
            resources.getString(R.string.error_flybuy_geofence_too_many_geofences)
        GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS ->
            resources.getString(R.string.error_flybuy_geofence_too_many_pending_intents)
        else ->
            resources.getString(R.string.error_flybuy_unknown_geofence_error)
    }
}

@RequiresApi(Build.VERSION_CODES.O)
internal fun NotificationManager.showGeofenceEnteredNotification(
    context: Context,
    siteId: String,
    notificationInfo: NotificationInfo
) {
    // The launch intent for the app's main activity.
    var launchIntent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // NEW_TASK combined with CLEAR_TASK discards any existing task of the app. Tapping
            // therefore starts the launch activity fresh instead of resuming where the user was.
            flags = (
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )

            val extras = Bundle()

            // Data entries are copied first, so a data key equal to the message-source or site-id
            // key is overwritten by the values set below.
            notificationInfo.data?.forEach { entry -> extras.putString(entry.key, entry.value) }

            extras.putString(
                NotifyManager.INTENT_EXTRA_MESSAGE_SOURCE,
                NotifyManager.INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY
            )
            extras.putString(NotifyManager.INTENT_EXTRA_SITE_ID, siteId)

            putExtras(extras)
        }

    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for the launch intent
    // and replaces its extras. Only the latest site id and data reach the activity.
    val pendingIntent =
        PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)

    // Auto-cancel dismisses the notification on tap. It is posted below under a fixed tag and id,
    // so a new geofence notification replaces the previous one instead of stacking.
    val notification =
        NotificationCompat.Builder(context, NotifyManager.NOTIFICATION_CHANNEL_GEOFENCE)
            .setSmallIcon(R.drawable.ic_stat_flybuy_notify)
            .setColor(ContextCompat.getColor(context, R.color.ic_stat_default))
            .setContentTitle(notificationInfo.title)
            .setContentText(notificationInfo.message)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(notificationInfo.message)
                    .setBigContentTitle(notificationInfo.title)
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setWhen(System.currentTimeMillis())
            .build()

    // show notification
    this.notify(
        "flybuy_notify",
        NotifyManager.NOTIFICATION_ID_FLYBUY_NOTIFY,
        notification
    )
}

//
//  Permissions
//

/**
 * Checks whether or not foreground and background location permissions have been granted.
 * @return true if foreground and background location permissions have been granted.
 */
fun Context.foregroundAndBackgroundLocationPermissionApproved(): Boolean {
    val foregroundLocPermissionApproved =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    // Background location is a separate permission only from Android 10 (Q). On older versions the
    // fine-location grant alone decides the result, so on API 28 with fine location granted the
    // function returns true.
    val backgroundLocPermissionApproved =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    return foregroundLocPermissionApproved && backgroundLocPermissionApproved
}
