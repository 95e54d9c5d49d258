package com.radiusnetworks.flybuy.sdk.presence.util

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Extension function to convert a UUID to a byte array
 *
 * @return ByteArray - The byte array representation of the UUID
 */
fun UUID.toByteArray(): ByteArray {
    val buffer = ByteBuffer.wrap(ByteArray(16))
    // Most significant bits go first, giving the standard 16-byte big-endian UUID layout.
    buffer.putLong(mostSignificantBits)
    buffer.putLong(leastSignificantBits)
    return buffer.array()
}

/**
 * Extension function to convert a byte array to a UUID
 * @return UUID - The UUID representation of the byte array
 */
fun ByteArray.toUUID(): UUID {
    // Only the first 16 bytes are read; fewer than 16 throws BufferUnderflowException.
    val buffer = ByteBuffer.wrap(this)
    val msb = buffer.long
    val lsb = buffer.long
    return UUID(msb, lsb)
}
