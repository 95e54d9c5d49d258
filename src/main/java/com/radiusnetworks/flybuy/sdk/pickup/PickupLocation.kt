/*
 * Keeps location tracking in step with open orders and the location permission. Each call starts
 * the location service when permission isn't denied and an open order wants tracking. It then
 * compares the permission state with the one FlyBuyCore stored on the previous call. On a change
 * it sends one PERMISSION_UPDATE event per open order, and it finally stores the new state.
 */
package com.radiusnetworks.flybuy.sdk.pickup

import android.content.Context
import android.content.Intent
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.location.LocationPermissionState
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventInfo
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventType
import com.radiusnetworks.flybuy.sdk.pickup.service.LocationService
import timber.log.Timber

/**
 * Starts the [LocationService] when needed and reports location permission changes for open
 * orders.
 */
internal fun PickupManager.checkIfLocationShouldStartStop() {
    val openOrders = FlyBuyCore.orders.open

    val locationPermissionState = FlyBuyCore.currentLocationPermissionState()

    // The LocationService shouldn't be started if location permissions haven't been given or
    // there are no open orders.
    if (!(locationPermissionState == LocationPermissionState.DENIED || openOrders.size <= 0)) {
        Timber.d("Starting location service...")
        // Passing the permission and open-order gate is not enough, because at least one open
        // order must also have tracking enabled.
        if (openOrders.any { it.locationTrackingEnabled }) {
            startLocationService(applicationContext)
        }
    }

    // Example: with DENIED stored, a state that is no longer DENIED and three open orders, three
    // events are sent. With no open orders, no event is sent.
    if (locationPermissionState != FlyBuyCore.lastLocationPermissionState && openOrders.size > 0) {
        openOrders.forEach {
            val info = OrderEventInfo(
                orderId = it.id,
                eventType = OrderEventType.PERMISSION_UPDATE,
                permissionState = locationPermissionState
            )
            FlyBuyCore.orders.event(info)
        }
    }
    // The state is stored even when there are no open orders, so a change made at that time is not
    // reported on a later call.
    FlyBuyCore.lastLocationPermissionState = locationPermissionState
}

/**
 * Starts the [LocationService].
 */
internal fun PickupManager.startLocationService(context: Context) {
    val intent = Intent(context, LocationService::class.java)
    // startService can throw IllegalStateException, for instance under background start limits.
    // The exception is only logged and the service stays stopped.
    try {
        context.startService(intent)
    } catch (e: IllegalStateException) {
        Timber.e(e)
    }
}
