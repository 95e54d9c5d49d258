/*
 * Turns a server-sent pickup location filter into a LocationConfig, or null when the filter is
 * incomplete. Priority strings other than the four known ones map to high accuracy.
 */
package com.radiusnetworks.flybuy.sdk.pickup.filter

import com.google.android.gms.location.Priority
import com.radiusnetworks.flybuy.api.model.AndroidPickupLocationFilter

// Used when the server sends no complete location filter
val defaultLocationConfig = LocationConfig(250, 1.0f, Priority.PRIORITY_HIGH_ACCURACY, 3.0f)

fun AndroidPickupLocationFilter.toLocationFilter(): LocationConfig? {
    // Returns null if any one of interval, priority or smallest displacement is missing;
    // proximityToSite is not part of this check.
    return if (intervalSeconds == null || priority == null || smallestDisplacement == null) {
        null
    } else {
        // Location request priority codes
        val priorityCode = when (priority) {
            "high_accuracy" -> Priority.PRIORITY_HIGH_ACCURACY
            "no_power" -> Priority.PRIORITY_PASSIVE
            "low_power" -> Priority.PRIORITY_LOW_POWER
            "balanced_power_accuracy" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
            else -> Priority.PRIORITY_HIGH_ACCURACY
        }

        // A negative proximity means no distance limit, so for example -1 becomes Int.MAX_VALUE.
        val proximityDistance = if (proximityToSite < 0) Int.MAX_VALUE else proximityToSite

        LocationConfig(
            proximityDistance,
            intervalSeconds!!,
            priorityCode,
            smallestDisplacement!!
        )
    }
}
