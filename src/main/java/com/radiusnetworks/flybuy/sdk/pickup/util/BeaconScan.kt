/*
 * Converts beacon regions into BLE manufacturer-data scan filters, and turns scan results back
 * into beacon identifiers. Both directions share one 23-byte layout: UUID at offsets 2–17, major
 * at 18–19 and minor at 20–21, all big-endian.
 */
package com.radiusnetworks.flybuy.sdk.pickup.util

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import com.radiusnetworks.flybuy.sdk.data.beacons.BeaconIdentifiers
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import java.nio.ByteBuffer
import java.util.UUID

fun BeaconRegion.getScanFilter(): ScanFilter {
    val builder = ScanFilter.Builder()

    val manufacturerId = 76

    val manufacturerData = ByteArray(23)
    // Mask bytes left at zero are ignored when matching, so bytes 0–1 and 22 accept any value.
    val manufacturerDataMask = ByteArray(23) { 0 }

    // UUID of the beacon
    System.arraycopy(this.uuid.toByteArray(), 0, manufacturerData, 2, 16)
    // all uuid bytes are significant
    for (i in 2..17) {
        manufacturerDataMask[i] = 0xFF.toByte()
    }

    // Major and Minor of the beacon
    this.major?.toInt()?.let {
        // Splits the value into a high and a low byte, e.g. major 1000 gives 3 and 232.
        manufacturerData[18] = (it / 256).toByte()
        manufacturerData[19] = (it % 256).toByte()

        // The mask is set only when a major exists, so a region with a null major matches every
        // major.
        manufacturerDataMask[18] = 0xFF.toByte()
        manufacturerDataMask[19] = 0xFF.toByte()
    }
    this.minor?.toInt()?.let {
        manufacturerData[20] = (it / 256).toByte()
        manufacturerData[21] = (it % 256).toByte()

        manufacturerDataMask[20] = 0xFF.toByte()
        manufacturerDataMask[21] = 0xFF.toByte()
    }

    builder.setManufacturerData(manufacturerId, manufacturerData, manufacturerDataMask)
    return builder.build()
}

fun ScanResult.toBeaconIdentifiers(): BeaconIdentifiers? {
    val manufacturerSpecificData = scanRecord?.manufacturerSpecificData ?: return null
    // Only the first manufacturer entry in the record is examined.
    val data = manufacturerSpecificData.valueAt(0)
    // Data shorter than 23 bytes yields null rather than a partial read.
    if (data != null && data.size >= 23) {
        val uuidBytes = ByteArray(16)
        System.arraycopy(
            data, 2, uuidBytes, 0, 16
        )

        val uuidBuffer: ByteBuffer = ByteBuffer.wrap(uuidBytes) // big endian
        val uuid = UUID(
            uuidBuffer.getLong(),
            uuidBuffer.getLong()
        )

        // Reading the bytes as unsigned keeps values above 127 positive: 0x03 and 0xE8 give
        // 3*256+232 = 1000.
        val major =
            java.lang.Byte.toUnsignedInt(data[18]) * 256 + java.lang.Byte.toUnsignedInt(data[19])
        val minor =
            java.lang.Byte.toUnsignedInt(data[20]) * 256 + java.lang.Byte.toUnsignedInt(data[21])

        return BeaconIdentifiers(uuid, major, minor, data[22])
    }
    return null
}

/**
 * Writes the most significant half first, the same order that toBeaconIdentifiers reads back.
 */
fun UUID.toByteArray(): ByteArray {
    val bb: ByteBuffer = ByteBuffer.wrap(ByteArray(16))
    bb.putLong(this.mostSignificantBits)
    bb.putLong(this.leastSignificantBits)
    return bb.array()
}
