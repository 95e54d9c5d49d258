package com.radiusnetworks.flybuy.sdk.data.order

import com.radiusnetworks.flybuy.sdk.data.location.LocationPermissionState

/**
 * Something that happened to an order on this device, reported to the server.
 */
data class OrderEventInfo(
    val orderId: Int,
    val eventType: OrderEventType,
    val permissionState: LocationPermissionState? = null,
)

/**
 * Names are sent to the server lowercased, so renaming a constant changes the API value.
 */
enum class OrderEventType {
    PERMISSION_UPDATE,
}
