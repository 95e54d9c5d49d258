/*
 * Splits site access into two sides. The local side writes sites through the database's site DAO.
 * The remote side asks the server, one page at a time, for sites inside a circular region. Callers
 * depend on the interfaces, and the internal data stores implement them.
 */
package com.radiusnetworks.flybuy.sdk.data.site

import android.content.Context
import com.radiusnetworks.flybuy.api.client.FlyBuyClient
import com.radiusnetworks.flybuy.api.model.GetSitesResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.database.AppDatabase
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site

/**
 * The sites cached on the device.
 */
interface LocalSitesRepository {
    fun insert(sites: List<Site>)
}

internal class LocalSitesDataStore(database: AppDatabase) : LocalSitesRepository {
    /**
     * The DAO is fetched once, at construction, and reused for every insert.
     */
    private val siteDao = database.siteDao()

    override fun insert(sites: List<Site>) = siteDao.insertAll(sites)
}

/**
 * Sites on the server. Each call blocks until the server answers.
 */
interface RemoteSitesRepository {
    fun getSites(region: CircularRegion, page: Int, per: Int): ApiResponse<GetSitesResponse>
}

internal class RemoteSitesDataStore(private val context: Context) : RemoteSitesRepository {
    /**
     * Passes the region's centre and radius straight through, with page and per unchanged. It
     * returns the client's response as is, whether that is a success or an error.
     */
    override fun getSites(region: CircularRegion, page: Int, per: Int) =
        FlyBuyClient.getSitesByLocation(region.latitude, region.longitude, region.radius, page, per)
}
