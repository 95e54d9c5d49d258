package com.radiusnetworks.flybuy.sdk.presence.util

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Extension function to get an integer from a byte array at a specific index
 *
 * @param index - The index at which to start reading the integer
 * @return Int - The integer value of the byte array at the given index
 */
fun ByteArray.getIntAt(index: Int): Int = ByteBuffer.allocate(4).apply {
    // Needs at least index + 4 bytes; copyOfRange throws otherwise.
    this.put(copyOfRange(index, index + 4))
    (this as Buffer).flip()
}.int

/**
 * Extension function to convert an integer to a byte array
 *
 * @return ByteArray - The byte array representation of the integer
 */
fun Int.intToByteArray(): ByteArray = ByteBuffer.allocate(4).apply {
    // ByteBuffer defaults to big-endian, so 1 becomes 00 00 00 01.
    putInt(this@intToByteArray)
}.array()

/**
 * Extension function to convert a long to a byte array
 *
 * @return ByteArray - The byte array representation of the long
 */
fun Long.longToByteArray(): ByteArray = ByteBuffer.allocate(8).apply {
    putLong(this@longToByteArray)
}.array()

/**
 * Extension function to get a long from a byte array at a specific index
 *
 * @param index - The index at which to start reading the long
 * @return Long - The long value of the byte array at the given index
 */
fun ByteArray.getLongAt(index: Int): Long = ByteBuffer.allocate(8).apply {
    // Needs at least index + 8 bytes; bytes are read as big-endian.
    this.put(copyOfRange(index, index + 8))
    (this as Buffer).flip()
}.long

/**
 * Extension function to convert a byte array to a hex string, lowercase
 *
 * @return String - A hex string representation of the byte array
 */
fun ByteArray.asHexLower(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

/**
 * Extension function to convert a byte array to a hex string, uppercase
 *
 * @return String - A hex string representation of the byte array
 */
fun ByteArray.asHexUpper(): String = joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) }

/**
 * Extension function to convert a hex string to a byte array
 *
 * @return ByteArray - A byte array representation of the hex string
 */
fun String.hexAsByteArray(): ByteArray = chunked(2).map { it.uppercase(Locale.US).toInt(16).toByte() }.toByteArray()
