/*
 * Request bodies sent to the server. Gson with no naming policy and no null serialization, as
 * IrisServiceGenerator builds it, writes each property under its own name and drops null ones, so
 * a field left at its null default is not sent at all.
 */
package com.radiusnetworks.flybuy.api.model

import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo

data class CreateCustomerRequest(
    val customer: CustomerInfo,
    val termsOfService: Boolean,
    val ageVerification: Boolean,
    val email: String? = null,
    val password: String? = null,
)

data class LoginRequest(val email: String, val password: String)

data class SignUpCustomerRequest(val email: String, val password: String)

data class RequestNewPasswordRequest(val email: String)

data class SetNewPasswordRequest(val resetPasswordToken: String, val password: String)

data class UpdateCustomerRequest(val customer: CustomerInfo)

/**
 * Order bodies nest their fields under a data key, while customer and login bodies keep theirs at
 * the top level.
 */
data class CreateOrderRequest(val data: CreateOrderRequestData)

data class CreateOrderRequestData(
    val siteId: Int,
    val partnerIdentifier: String?,
    val customer: CustomerInfo,
    val pickupType: String? = null,
)

data class ClaimOrderRequest(val data: ClaimOrderRequestData)

data class ClaimOrderRequestData(val customer: CustomerInfo, val pickupType: String?)

/**
 * Only the fields that are set change on the server.
 */
data class UpdateOrderRequest(val data: UpdateOrderRequestData)

/**
 * Each OrdersOperation helper fills in one group of fields; for example, updateState sends only
 * state.
 */
data class UpdateOrderRequestData(
    val state: String? = null,
    val customerState: String? = null,
    val customerRatingValue: Int? = null,
    val customerRatingComments: String? = null,
    val pushToken: String? = null,
)

data class OrderEventRequest(val data: OrderEventRequestData)

data class OrderEventRequestData(
    val orderId: Int,
    val eventType: String,
    val permissionState: String? = null,
)
