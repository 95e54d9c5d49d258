/*
 * Adds caching on top of RemoteOrdersOperation. Each server call runs through runInBackground,
 * writes any order list or single order it gets into LocalOrdersRepository, then passes result and
 * error to the callback. Only the fetch of all orders replaces the whole cache. Claim and the
 * updates insert one order over any stored with the same key. Fetching by redemption code and
 * sending events write nothing.
 */
package com.radiusnetworks.flybuy.sdk.data.operations

import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.runInBackground
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.order.LocalOrdersRepository
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventInfo
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import timber.log.Timber

/**
 * The customer's orders: every call goes to the server in the background and answers its
 * callback there; the orders it returns are cached, and [open] and [all] read that cache.
 */
class OrdersOperation internal constructor(
    private val localDataStore: LocalOrdersRepository,
    private val remoteOperation: RemoteOrdersOperation,
) {
    /**
     * Reads the cache, not the server, on the caller's thread.
     */
    val all: List<Order>
        get() = localDataStore.getAll()

    val open: List<Order>
        get() = all.filter { it.isOpen() }

    /**
     * Replaces the cache with the customer's orders on the server.
     */
    fun fetch(callback: ((List<Order>?, SdkError?) -> Unit)?) = runInBackground(callback) {
        // An error leaves the cache as it was; a success with no data arrives as an empty list and
        // clears the cache.
        remoteOperation.fetch().also { (orders, _) -> orders?.let { localDataStore.replaceAll(it) } }
    }

    fun fetch(redemptionCode: String, callback: ((Order?, SdkError?) -> Unit)?) = runInBackground(callback) {
        remoteOperation.fetch(redemptionCode)
    }

    fun claim(
        redemptionCode: String,
        customerInfo: CustomerInfo,
        pickupType: String?,
        callback: ((Order?, SdkError?) -> Unit)?,
    ) = runInBackground(callback) {
        remoteOperation.claim(redemptionCode, customerInfo, pickupType).cached()
    }

    /**
     * Each update helper sends one field group through update, so the cached copy is whatever the
     * server returned.
     */
    fun updateCustomerState(orderId: Int, customerState: String, callback: ((Order?, SdkError?) -> Unit)?) =
        update(orderId, UpdateOrderRequestData(customerState = customerState), callback)

    fun updateState(orderId: Int, state: String, callback: ((Order?, SdkError?) -> Unit)?) =
        update(orderId, UpdateOrderRequestData(state = state), callback)

    fun rateOrder(orderId: Int, rating: Int, comments: String?, callback: ((Order?, SdkError?) -> Unit)?) =
        update(orderId, UpdateOrderRequestData(customerRatingValue = rating, customerRatingComments = comments), callback)

    /**
     * Sends the push token for each open order.
     */
    fun updatePushToken(token: String) = open.forEach { order ->
        update(order.id, UpdateOrderRequestData(pushToken = token)) { _, e -> e?.let { Timber.e(it.description()) } }
    }

    /**
     * The result slot is always null; the callback gets only the error, which is null on success.
     */
    fun event(info: OrderEventInfo, callback: ((SdkError?) -> Unit)? = null) =
        runInBackground<Unit>({ _, e -> callback?.invoke(e) }) {
            null to remoteOperation.event(info)
        }

    private fun update(orderId: Int, data: UpdateOrderRequestData, callback: ((Order?, SdkError?) -> Unit)?) =
        runInBackground(callback) { remoteOperation.update(orderId, data).cached() }

    /**
     * Caches the order when one came back and returns the pair unchanged for the callback.
     */
    private fun Pair<Order?, SdkError?>.cached() = also { (order, _) -> order?.let { localDataStore.insert(it) } }
}
