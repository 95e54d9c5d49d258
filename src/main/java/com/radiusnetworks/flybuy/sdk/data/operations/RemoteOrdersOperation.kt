/*
 * Turns each RemoteOrdersRepository answer into a result-and-error pair with toResult, taking the
 * data field out of its envelope. It does no caching and starts no threads; the callers run it in
 * the background.
 */
package com.radiusnetworks.flybuy.sdk.data.operations

import com.radiusnetworks.flybuy.api.model.ClaimOrderRequestData
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.toResult
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.order.OrderEventInfo
import com.radiusnetworks.flybuy.sdk.data.order.RemoteOrdersRepository
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order

/**
 * Order calls to the server, each answering the order(s) it returned or the error.
 */
internal class RemoteOrdersOperation(private val remoteDataStore: RemoteOrdersRepository) {

    /**
     * A success without a data list maps to an empty list, not to null.
     */
    fun fetch(): Pair<List<Order>?, SdkError?> =
        remoteDataStore.getOrders().toResult { it?.data ?: emptyList() }

    fun fetch(redemptionCode: String): Pair<Order?, SdkError?> =
        remoteDataStore.getOrder(redemptionCode).toResult { it?.data }

    fun claim(redemptionCode: String, customerInfo: CustomerInfo, pickupType: String?): Pair<Order?, SdkError?> =
        remoteDataStore.claimOrder(redemptionCode, ClaimOrderRequestData(customerInfo, pickupType))
            .toResult { it?.data }

    fun update(orderId: Int, data: UpdateOrderRequestData): Pair<Order?, SdkError?> =
        remoteDataStore.updateOrder(orderId, data).toResult { it?.data }

    /**
     * Enum names are lowercased for the wire, so PERMISSION_UPDATE is sent as permission_update
     * and WHEN_IN_USE as when_in_use. Only the error is kept; null means the server accepted the
     * event.
     */
    fun event(info: OrderEventInfo): SdkError? =
        remoteDataStore.postEvent(
            OrderEventRequestData(
                orderId = info.orderId,
                eventType = info.eventType.name.lowercase(),
                permissionState = info.permissionState?.name?.lowercase(),
            )
        ).toResult { Unit }.second
}
