package com.radiusnetworks.flybuy.api.model

import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site

/**
 * data is null when the body has no "data" field. ConfigOperation hands the whole response to its
 * listeners.
 */
data class AppResponse(val data: AppData?)

/**
 * The app's settings on the server.
 */
data class AppData(
    val upgrade: AppUpgradeData?,
    val nearbySitesFeatureUrl: String?,
    val notifyMaxSites: Int?,
)

data class AppUpgradeData(val required: Boolean?, val url: String?, val message: String?)

/**
 * How the server tunes location updates on Android while a pickup is under way.
 */
data class AndroidPickupLocationFilter(
    val proximityToSite: Int,
    val intervalSeconds: Float?,
    val priority: String?,
    val smallestDisplacement: Float?,
)

data class CustomerResponse(val data: Customer?)

data class OrderResponse(val data: Order?)

/**
 * A null list is read as empty by RemoteOrdersOperation.fetch, which then empties the cached
 * orders.
 */
data class GetOrdersResponse(val data: List<Order>?)

/**
 * A null list is read as empty by RemoteSitesOperation.
 */
data class GetSitesResponse(val data: List<Site>?)
