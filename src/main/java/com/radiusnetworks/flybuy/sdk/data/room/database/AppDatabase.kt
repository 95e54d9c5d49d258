/*
 * Builds one Room database per process and hands out its DAOs. Room generates the abstract DAO
 * getters, while the beacon region DAO is created by hand on first use and then kept.
 */
package com.radiusnetworks.flybuy.sdk.data.room.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.radiusnetworks.flybuy.sdk.data.room.RoomConverters
import com.radiusnetworks.flybuy.sdk.data.room.dao.BeaconRegionDao
import com.radiusnetworks.flybuy.sdk.data.room.dao.BeaconRegionDao_Impl
import com.radiusnetworks.flybuy.sdk.data.room.dao.CustomerDao
import com.radiusnetworks.flybuy.sdk.data.room.dao.OrderDao
import com.radiusnetworks.flybuy.sdk.data.room.dao.SiteDao
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site

/**
 * The SDK's local cache. Reads are small and the plugin reads the cache on the UI thread, so
 * queries may run on the main thread.
 */
@Database(
    entities = [Order::class, Site::class, Customer::class, BeaconRegion::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(RoomConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun customerDao(): CustomerDao
    abstract fun orderDao(): OrderDao
    abstract fun siteDao(): SiteDao

    /**
     * lazy builds the implementation once per database and shares it across threads.
     */
    private val beaconRegionDao: BeaconRegionDao by lazy { BeaconRegionDao_Impl(this) }

    fun beaconRegionDao(): BeaconRegionDao = beaconRegionDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the second check inside synchronized stops two racing threads from each building one.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The application context is used so the singleton keeps no activity alive.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "flybuy.db")
                    .allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
    }
}
