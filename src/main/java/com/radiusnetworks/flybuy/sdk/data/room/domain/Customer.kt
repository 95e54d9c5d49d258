package com.radiusnetworks.flybuy.sdk.data.room.domain

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The signed-in customer, with the token that authenticates their requests.
 */
@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey val id: Int,
    val name: String?,
    val phone: String?,
    val carType: String?,
    val carColor: String?,
    val licensePlate: String?,
    val email: String?,
    val apiToken: String?,
)
