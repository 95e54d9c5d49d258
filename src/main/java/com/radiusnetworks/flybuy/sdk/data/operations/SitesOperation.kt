/*
 * Fetches one page of sites for a region from the server in the background and writes them to the
 * local sites store before the callback runs.
 */
package com.radiusnetworks.flybuy.sdk.data.operations

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.runInBackground
import com.radiusnetworks.flybuy.sdk.data.common.toResult
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.data.site.LocalSitesRepository
import com.radiusnetworks.flybuy.sdk.data.site.RemoteSitesRepository

internal class RemoteSitesOperation(private val remoteDataStore: RemoteSitesRepository) {
    /**
     * A success without data maps to an empty list.
     */
    fun fetch(region: CircularRegion, page: Int, per: Int): Pair<List<Site>?, SdkError?> =
        remoteDataStore.getSites(region, page, per).toResult { it?.data ?: emptyList() }
}

/**
 * Sites near a region, nearest first, from the server in the background; they are cached.
 */
class SitesOperation internal constructor(
    private val localDataStore: LocalSitesRepository,
    private val remoteOperation: RemoteSitesOperation,
) {
    /**
     * page and per are passed unchanged to the remote query.
     */
    fun fetch(region: CircularRegion, page: Int, per: Int, callback: (List<Site>?, SdkError?) -> Unit) =
        runInBackground(callback) {
            // Sites are cached only when the call succeeded; an error leaves the cache untouched.
            remoteOperation.fetch(region, page, per).also { (sites, _) -> sites?.let { localDataStore.insert(it) } }
        }
}
