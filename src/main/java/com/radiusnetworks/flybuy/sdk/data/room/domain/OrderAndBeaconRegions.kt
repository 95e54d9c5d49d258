package com.radiusnetworks.flybuy.sdk.data.room.domain

/**
 * An order with the beacon regions registered for it.
 */
class OrderAndBeaconRegions {
    /**
     * This is a public field rather than a Kotlin property, so Java code can read and set it
     * directly.
     */
    @JvmField
    var order: Order? = null

    /**
     * This is empty, not null, until filled in.
     */
    var beaconRegions: List<BeaconRegion> = emptyList()
}
