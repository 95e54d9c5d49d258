package com.radiusnetworks.flybuy.sdk.pickup.filter

import com.radiusnetworks.flybuy.api.model.AndroidPickupLocationFilter

// Used when the server sends no complete location filter; priority 100 is high accuracy
val defaultLocationConfig = LocationConfig(250, 1.0f, 100, 3.0f)

/**
 * Returns null unless interval, priority and smallest displacement are all present; any missing
 * one means the caller must fall back to the default config.
 */
fun AndroidPickupLocationFilter.toLocationFilter(): LocationConfig? {
    return if (intervalSeconds == null || priority == null || smallestDisplacement == null) {
        null
    } else {
        // Location request priority codes
        val priorityCode = when (priority) {
            "high_accuracy" -> 100
            "no_power" -> 105
            "low_power" -> 104
            "balanced_power_accuracy" -> 102
            else -> 100
        }

        // A negative proximity means no limit, so it becomes Int.MAX_VALUE.
        val proximityDistance = if (proximityToSite < 0) Int.MAX_VALUE else proximityToSite

        LocationConfig(
            proximityDistance,
            intervalSeconds!!,
            priorityCode,
            smallestDisplacement!!
        )
    }
}
