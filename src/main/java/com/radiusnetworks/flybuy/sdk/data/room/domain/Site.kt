/*
 * Stores a pickup site as a Room row, with its geofence flattened into geofence_-prefixed columns.
 * It turns the site's text coordinates into an Android Location when asked.
 */
package com.radiusnetworks.flybuy.sdk.data.room.domain

import android.location.Location
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion

/**
 * A store where orders are picked up.
 */
@Entity(tableName = "sites")
data class Site(
    @PrimaryKey val id: Int,
    val name: String?,
    val phone: String?,
    val streetAddress: String?,
    val fullAddress: String?,
    val locality: String?,
    val region: String?,
    val country: String?,
    val postalCode: String?,
    val latitude: String?,
    val longitude: String?,
    val coverPhotoUrl: String?,
    val iconUrl: String?,
    val instructions: String?,
    val description: String?,
    val partnerIdentifier: String?,
    @Embedded(prefix = "geofence_") val geofence: CircularRegion?,
) {
    /**
     * The site's position, or null when its coordinates are missing or not numbers.
     */
    val location: Location?
        get() {
            // Both coordinates are parsed again on every read. A null or non-numeric string such
            // as "abc" makes the getter return null, so a site needs two valid numbers to have a
            // location.
            val lat = latitude?.toDoubleOrNull() ?: return null
            val lng = longitude?.toDoubleOrNull() ?: return null
            // Inside apply, latitude and longitude resolve to the new Location's setters rather
            // than this site's string fields. That is why the parsed values are carried in lat and
            // lng.
            return Location("flybuy").apply {
                latitude = lat
                longitude = lng
            }
        }
}
