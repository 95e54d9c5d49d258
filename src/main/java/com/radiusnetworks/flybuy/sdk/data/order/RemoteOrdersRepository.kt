/*
 * Declares the order calls the SDK makes, and implements each one by handing it straight to
 * FlyBuyClient; RemoteOrdersOperation turns the answers into results.
 */
package com.radiusnetworks.flybuy.sdk.data.order

import android.content.Context
import com.radiusnetworks.flybuy.api.client.FlyBuyClient
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequestData
import com.radiusnetworks.flybuy.api.model.GetOrdersResponse
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.api.model.OrderResponse
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.api.network.common.ApiResponse

/**
 * Orders on the server. Each call blocks until the server answers.
 */
interface RemoteOrdersRepository {
    fun getOrders(): ApiResponse<GetOrdersResponse>
    /**
     * Orders are looked up by redemption code, while updates use the numeric order id.
     */
    fun getOrder(redemptionCode: String): ApiResponse<OrderResponse>
    fun claimOrder(redemptionCode: String, data: ClaimOrderRequestData): ApiResponse<OrderResponse>
    fun updateOrder(orderId: Int, data: UpdateOrderRequestData): ApiResponse<OrderResponse>
    /**
     * The event answer has no body to read, hence Void.
     */
    fun postEvent(data: OrderEventRequestData): ApiResponse<Void>
}

internal class RemoteOrdersDataStore(private val context: Context) : RemoteOrdersRepository {
    override fun getOrders() = FlyBuyClient.getOrders()

    override fun getOrder(redemptionCode: String) = FlyBuyClient.getOrder(redemptionCode)

    /**
     * Claiming sends the customer details and pickup type for the order behind the redemption
     * code.
     */
    override fun claimOrder(redemptionCode: String, data: ClaimOrderRequestData) =
        FlyBuyClient.claimOrder(redemptionCode, data)

    /**
     * The client takes the order id as text, so it is converted here.
     */
    override fun updateOrder(orderId: Int, data: UpdateOrderRequestData) =
        FlyBuyClient.updateOrder(orderId.toString(), data)

    override fun postEvent(data: OrderEventRequestData) = FlyBuyClient.postOrderEvent(data)
}
