/*
 * Runs as a foreground service that, on each start command, moves itself to the foreground with
 * notification id 1. It returns START_NOT_STICKY, so the system does not recreate it after killing
 * it.
 */
package com.radiusnetworks.flybuy.sdk.pickup.service

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import timber.log.Timber

class LocationService : ForegroundService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("Starting in foreground")
        // The location service type is passed only when both the app target and the device are Q
        // or later; otherwise the two-argument overload is used.
        if (applicationContext.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            startForeground(
                1,
                createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(1, createNotification())
        }

        return START_NOT_STICKY
    }
}
