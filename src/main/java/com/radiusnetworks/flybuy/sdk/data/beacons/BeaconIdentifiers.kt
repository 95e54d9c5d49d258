package com.radiusnetworks.flybuy.sdk.data.beacons

import java.util.UUID

/**
 * The identifiers of a beacon frame, with the calibrated power byte that follows them.
 */
data class BeaconIdentifiers(
    val uuid: UUID,
    val major: Int,
    val minor: Int,
    val txPower: Byte,
)
