package com.radiusnetworks.flybuy.sdk.data.location

/**
 * A circle on the map: its centre and its radius in metres.
 */
data class CircularRegion(
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
)
