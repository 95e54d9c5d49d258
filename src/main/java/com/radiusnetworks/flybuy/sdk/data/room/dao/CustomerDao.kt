/*
 * Room access to the cached customer; CustomersDataStore clears the table before each insert, so
 * LIMIT 1 reads the only row.
 */
package com.radiusnetworks.flybuy.sdk.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer

@Dao
interface CustomerDao {
    @Query("SELECT * FROM customers LIMIT 1")
    fun getCustomer(): Customer?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(customer: Customer)

    @Query("DELETE FROM customers")
    fun deleteAll()
}
