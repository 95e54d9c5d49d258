/*
 * Room access to cached orders, read in id order.
 */
package com.radiusnetworks.flybuy.sdk.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order

@Dao
interface OrderDao {
    @Query("SELECT * FROM orders ORDER BY id")
    fun getAll(): List<Order>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(orders: List<Order>)

    @Query("DELETE FROM orders")
    fun deleteAll()

    /**
     * Runs as one transaction, so a failing insert rolls back the delete and readers never see the
     * table empty midway.
     */
    @Transaction
    fun replaceAll(orders: List<Order>) {
        deleteAll()
        insertAll(orders)
    }
}
