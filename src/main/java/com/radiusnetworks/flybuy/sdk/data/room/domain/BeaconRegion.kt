package com.radiusnetworks.flybuy.sdk.data.room.domain

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A beacon region that marks an order's pickup spot; null major or minor match any value.
 */
@Entity(tableName = "beacon_regions")
data class BeaconRegion(
    val uuid: UUID,
    val major: Int?,
    val minor: Int?,
    @ColumnInfo(name = "order_id") val orderId: Int,
) {
    /**
     * Room assigns this on insert. It is declared outside the constructor, so it takes no part in
     * equals, and two regions with the same fields compare equal whatever their ids.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
