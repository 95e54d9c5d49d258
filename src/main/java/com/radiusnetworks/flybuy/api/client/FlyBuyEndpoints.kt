/*
 * Declares the FlyBuy HTTP endpoints as a Retrofit interface, and FlyBuyClient creates an
 * implementation of it for each request. Each method returns an unexecuted Call, which
 * FlyBuyClient runs synchronously and wraps in an ApiResponse. Every path starts with "/", so
 * Retrofit resolves it from the host root of the configured base URL and drops any path segment in
 * that URL.
 */
package com.radiusnetworks.flybuy.api.client

import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequest
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequest
import com.radiusnetworks.flybuy.api.model.CustomerResponse
import com.radiusnetworks.flybuy.api.model.GetOrdersResponse
import com.radiusnetworks.flybuy.api.model.GetSitesResponse
import com.radiusnetworks.flybuy.api.model.LoginRequest
import com.radiusnetworks.flybuy.api.model.OrderEventRequest
import com.radiusnetworks.flybuy.api.model.OrderResponse
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface FlyBuyEndpoints {
    @GET("/m/v1/orders")
    fun getOrders(): Call<GetOrdersResponse>

    @POST("/m/v1/customer")
    fun createCustomer(
        @Body createCustomerRequest: CreateCustomerRequest
    ): Call<CustomerResponse>

    @POST("/m/v1/orders")
    fun createOrder(
        @Body createOrderRequest: CreateOrderRequest
    ): Call<OrderResponse>

    @POST("/m/v1/customer/sign_in")
    fun login(
        @Body loginRequest: LoginRequest
    ): Call<CustomerResponse>

    /**
     * Call<Void> means no response body is decoded, so callers can learn only the status of the
     * response.
     */
    @POST("/m/v1/events")
    fun postOrderEvent(
        @Body orderEventRequest: OrderEventRequest
    ): Call<Void>

    @POST("/m/v1/customer/password")
    fun requestNewPassword(
        @Body requestNewPasswordRequest: RequestNewPasswordRequest
    ): Call<Void>

    @PATCH("/m/v1/customer/password")
    fun setNewPassword(
        @Body setNewPasswordRequest: SetNewPasswordRequest
    ): Call<CustomerResponse>

    @PATCH("/m/v1/customer/sign_up")
    fun signUp(
        @Body signUpCustomerRequest: SignUpCustomerRequest
    ): Call<CustomerResponse>

    @PATCH("/m/v1/customer")
    fun updateCustomer(
        @Body updateCustomerRequest: UpdateCustomerRequest
    ): Call<CustomerResponse>

    @GET("/m/v1/orders/{code}/edit")
    fun getOrder(
        @Path("code") code: String
    ): Call<OrderResponse>

    /**
     * This shares its path with updateOrder below; only the HTTP method (PATCH here, PUT there)
     * and the body type tell them apart.
     */
    @PATCH("/m/v1/orders/{code}")
    fun claimOrder(
        @Path("code") code: String,
        @Body claimOrderRequest: ClaimOrderRequest
    ): Call<OrderResponse>

    @PUT("/m/v1/orders/{code}")
    fun updateOrder(
        @Path("code") orderId: String,
        @Body updateOrderRequest: UpdateOrderRequest
    ): Call<OrderResponse>

    @GET("/m/v1/sites")
    fun getSitesByQuery(
        @Query("q") query: String?,
        @Query("page") page: Int?,
        @Query("per") per: Int?
    ): Call<GetSitesResponse>

    /**
     * This is the same path as the query search, but it sends coordinates instead of q.
     * FlyBuyClient turns each Double into a String before the call, and radius 5.0f is sent as
     * radius=5.0.
     */
    @GET("/m/v1/sites")
    fun getSitesByLocation(
        @Query("latitude") lat: String,
        @Query("longitude") longitude: String,
        @Query("radius") radius: Float,
        @Query("page") page: Int?,
        @Query("per") per: Int?
    ): Call<GetSitesResponse>

    @GET("/m/v1/app")
    fun getApp(): Call<AppResponse>

    @GET("/m/v1/customer")
    fun getCustomer(): Call<CustomerResponse>
}
