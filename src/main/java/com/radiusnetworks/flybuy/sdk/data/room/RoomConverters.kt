/*
 * Room uses these pairs to store UUID and Instant columns as their standard text forms; null
 * passes through both ways, and malformed text makes the parsing methods throw.
 */
package com.radiusnetworks.flybuy.sdk.data.room

import androidx.room.TypeConverter
import org.threeten.bp.Instant
import java.util.UUID

/**
 * Stores UUIDs and instants as text.
 */
class RoomConverters {
    @TypeConverter
    fun uuidToString(uuid: UUID?): String? = uuid?.toString()

    @TypeConverter
    fun fromString(value: String?): UUID? = value?.let { UUID.fromString(it) }

    @TypeConverter
    fun fromInstant(instant: Instant?): String? = instant?.toString()

    @TypeConverter
    fun toInstant(value: String?): Instant? = value?.let { Instant.parse(it) }
}
