package com.radiusnetworks.flybuy.sdk.pickup

import android.content.Context
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder

/**
 * Tracks the device's location while the customer has open orders that need it.
 */
class PickupManager private constructor(@Suppress("UNUSED_PARAMETER") unit: Unit) {
    /**
     * This is set by configure. Any use before configure throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var applicationContext: Context

    /**
     * Call once, after FlyBuyCore.configure.
     */
    fun configure(context: Context) {
        // Only the application context is kept, so an activity passed in is not retained.
        applicationContext = context.applicationContext
        checkIfLocationShouldStartStop()
    }

    /**
     * Call when the app's location permission may have changed.
     */
    fun onLocationPermissionChanged() = checkIfLocationShouldStartStop()

    /**
     * The argument type is Unit, so callers use PickupManager.getInstance().
     */
    companion object : SingletonHolder<PickupManager, Unit>(::PickupManager)
}
