package com.radiusnetworks.flybuy.sdk.data.room.domain

import org.threeten.bp.Instant

/**
 * When the order can be picked up.
 */
data class PickupWindow(
    val start: Instant?,
    val end: Instant?,
)
