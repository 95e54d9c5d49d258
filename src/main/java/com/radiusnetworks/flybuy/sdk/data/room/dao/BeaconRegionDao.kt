/*
 * Beacon region queries reached through AppDatabase.beaconRegionDao(). The LiveData methods are
 * for observing, while findBeaconRegionsForOrder returns its list directly to the calling thread.
 */
package com.radiusnetworks.flybuy.sdk.data.room.dao

import androidx.lifecycle.LiveData
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.OrderAndBeaconRegions

/**
 * Beacon regions of orders; implemented by BeaconRegionDao_Impl.
 */
interface BeaconRegionDao {
    /**
     * The vararg lets one or several regions be inserted in one call.
     */
    fun insertAll(vararg items: BeaconRegion)
    fun delete(region: BeaconRegion)
    fun deleteAll()
    fun getAll(): LiveData<List<BeaconRegion>>
    fun findBeaconRegionsForOrder(orderId: Int): List<BeaconRegion>
    fun getBeaconRegionsForOrder(orderId: Int): LiveData<List<BeaconRegion>>
    fun getOrderAndBeaconRegions(): LiveData<List<OrderAndBeaconRegions>>
}
