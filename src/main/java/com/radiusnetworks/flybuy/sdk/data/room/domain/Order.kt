/*
 * Holds one order as a Room row, with the pickup window, site and customer flattened into columns
 * of the same table under their prefixes. isOpen judges an order from its state string alone,
 * checked against a fixed set of finished states. A null or unrecognised state counts as open.
 */
package com.radiusnetworks.flybuy.sdk.data.room.domain

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import org.threeten.bp.Instant

/**
 * An order to pick up at a site, as the server last reported it.
 */
@Entity(tableName = "orders")
data class Order(
    @PrimaryKey val id: Int,
    val type: String?,
    val createdAt: Instant?,
    val arrivedAt: Instant?,
    val updatedAt: Instant?,
    val redeemedAt: Instant?,
    val customerState: String?,
    val state: String?,
    val etaAt: Instant?,
    val displayName: String?,
    val displayDetail: String?,
    val partnerIdentifier: String?,
    val redemptionCode: String?,
    val customerId: String?,
    @Embedded(prefix = "pickup_window_") val pickupWindow: PickupWindow?,
    val pickupType: String?,
    @Embedded(prefix = "site_") val site: Site,
    @Embedded(prefix = "customer_") val customer: CustomerInfo?,
    val customerRatingValue: Int?,
    val customerRatingComments: String?,
    val pushToken: String?,
    val alwaysShowVehicleInfoFields: Boolean,
    val customerNameEditingEnabled: Boolean,
    val pickupTypeSelectionEnabled: Boolean,
    val requireVehicleInfoIfVisible: Boolean,
    val curbsideLocalizedString: String?,
    val pickupLocalizedString: String?,
    val locationTrackingEnabled: Boolean,
) {
    /**
     * An order stays open until it is completed, cancelled or gone.
     */
    fun isOpen(): Boolean = state !in FINISHED_STATES

    /**
     * The set is built once and shared by every Order instance.
     */
    companion object {
        /**
         * Matching is exact and case-sensitive. "cancelled" makes isOpen false, while "Cancelled",
         * "ready" or a null state leave it true.
         */
        private val FINISHED_STATES = setOf("completed", "cancelled", "gone")
    }
}
