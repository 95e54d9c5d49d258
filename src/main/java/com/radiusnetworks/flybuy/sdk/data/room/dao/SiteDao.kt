/*
 * Writes fetched sites to the cache; REPLACE overwrites any stored site with the same key.
 */
package com.radiusnetworks.flybuy.sdk.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site

@Dao
interface SiteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(sites: List<Site>)
}
