package com.radiusnetworks.flybuy.sdk.notify

import android.app.PendingIntent
import android.content.Intent
import com.google.gson.Gson
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.toSdkError
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType

/**
 * Returns a [PendingIntent] that will be used for our [Geofence]. This intent should be set as
 * the Geofence's transition listener.
 */
internal fun NotifyManager.createGeofencePendingIntent(
    siteId: String?,
    notificationInfo: NotificationInfo?
): PendingIntent {
    val intent = Intent(applicationContext, GeofenceBroadcastReceiver::class.java).apply {
        action = NotifyManager.ACTION_GEOFENCE_EVENT
        // The site id is added only when non-null, so the receiver must handle its absence.
        siteId?.run {
            putExtra(NotifyManager.INTENT_EXTRA_SITE_ID, this)
        }
        // NotificationInfo travels as JSON because the intent carries it as a plain string extra,
        // parsed back by notificationInfo().
        notificationInfo?.let {
            putExtra(
                NotifyManager.INTENT_EXTRA_NOTIFICATION_INFO,
                Gson().toJson(it)
            )
        }
    }
    // The fixed request code with the same action and component always resolves to one shared
    // PendingIntent; FLAG_UPDATE_CURRENT swaps in the newest site id and notification info for
    // every geofence, so the receiver names the site by the triggering geofence.
    return PendingIntent.getBroadcast(
        applicationContext,
        NotifyManager.PENDING_INTENT_GEOFENCE_REQUEST_CODE,
        intent,
        // Specify that this PendingIntent can change the contained extras by the broadcast. (This
        // case is used to specify the triggered Geofence).
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )
}

/**
 * Checks whether or not foreground and background location permissions have been granted.
 * Invokes [callback] with an [SdkError] holding the permission error if these permissions have
 * not been granted, else with null.
 */
fun NotifyManager.checkPermissions(callback: (SdkError?) -> Unit) {
    callback(
        if (!applicationContext.foregroundAndBackgroundLocationPermissionApproved()) {
            // The -1 code marks a local permission failure rather than a server response status.
            toSdkError(
                ResponseEventType.FAILED,
                -1,
                mapOf(
                    Pair(
                        "permission_error",
                        listOf(
                            applicationContext.getString(R.string.error_flybuy_geofence_permission)
                        )
                    )
                )
            )
        } else {
            null
        }
    )
}
