/*
 * Picks the order whose site is nearest the given location, skipping sites without a location.
 * Returns null for an empty list or when no site has one.
 */
package com.radiusnetworks.flybuy.sdk.pickup.util

import android.location.Location
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order

fun List<Order>.closest(toLocation: Location): Order? {
    var closestOrder: Order? = null
    for (order in this) {
        val newDistance: Float? = order.site.location?.distanceTo(toLocation)
        val currentDistance: Float? = closestOrder?.site?.location?.distanceTo(toLocation)
        // Because the comparison is strict, a tie keeps the earlier order.
        if ((currentDistance == null && newDistance != null) || (newDistance != null && currentDistance != null && newDistance < currentDistance)) {
            closestOrder = order
        }
    }
    return closestOrder
}
