package com.radiusnetworks.flybuy.api.client

import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequest
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequestData
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequestData
import com.radiusnetworks.flybuy.api.model.CustomerResponse
import com.radiusnetworks.flybuy.api.model.GetOrdersResponse
import com.radiusnetworks.flybuy.api.model.GetSitesResponse
import com.radiusnetworks.flybuy.api.model.LoginRequest
import com.radiusnetworks.flybuy.api.model.OrderEventRequest
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.api.model.OrderResponse
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.api.network.common.ApiErrorResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.IrisServiceGenerator

import java.io.IOException

import retrofit2.Call
import retrofit2.Retrofit

/**
 * An object that represents the client for the FlyBuy API.
 */
object FlyBuyClient {
    /**
     * Set only by setBaseUrl; every call method reads it, so calling any of them before setBaseUrl
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var retrofit: Retrofit

    /**
     * A method for executing an api call.
     *
     * @param function a lambda function of Call
     * @return an instance of ApiResponse
     */
    private fun <T> executeCall(function: () -> Call<T>): ApiResponse<T> {
        return try {
            // execute() is synchronous and blocks the calling thread until the response arrives,
            // so these methods must not run on a thread that cannot block.
            val response = function.invoke().execute()
            ApiResponse.fromResponse(response)
        } catch (e: IOException) {
            // Only IOException, such as a network failure or timeout, becomes an ApiResponse; any
            // other exception thrown while building or running the call reaches the caller.
            ApiResponse.fromException(e)
        }
    }

    /**
     * A method for executing an api call that needs a customer api token.
     * Without a token a 401 error response is returned.
     *
     * @param function a lambda function of Call
     * @return an instance of ApiResponse
     */
    private fun <T> executeAuthenticated(function: () -> Call<T>): ApiResponse<T> {
        // A blank token, whether empty or only whitespace, never reaches the network; the caller
        // gets a local 401 with no body, the same shape as a server rejection.
        return when (FlyBuyApi.customerApiToken.isNotBlank()) {
            true -> executeCall(function)
            else -> ApiErrorResponse(401, null)
        }
    }

    /**
     * A method for getting app information.
     *
     * @return an instance of ApiResponse containing AppResponse.
     */
    fun getApp(): ApiResponse<AppResponse> {
        // Each call builds a fresh proxy from the current retrofit, so a later setBaseUrl takes
        // effect on the next request.
        return executeCall { retrofit.create(FlyBuyEndpoints::class.java).getApp() }
    }

    /**
     * A method for getting sites by location.
     *
     * @return an instance of ApiResponse containing GetSitesResponse.
     */
    fun getSitesByLocation(
        latitude: Double,
        longitude: Double,
        radius: Float,
        page: Int?,
        per: Int?
    ): ApiResponse<GetSitesResponse> {
        return executeCall {
            // Coordinates are sent as strings through Double.toString, for example 40.5 becomes
            // "40.5"; a very small value would use exponent form, such as "1.0E-4".
            retrofit.create(FlyBuyEndpoints::class.java).getSitesByLocation(
                latitude.toString(),
                longitude.toString(),
                radius,
                page,
                per
            )
        }
    }

    /**
     * A method for creating a customer.
     *
     * @param createCustomerRequest a CreateCustomerRequest value
     * @return an instance of ApiResponse containing CustomerResponse.
     */
    fun createCustomer(createCustomerRequest: CreateCustomerRequest): ApiResponse<CustomerResponse> {
        return executeCall {
            retrofit.create(FlyBuyEndpoints::class.java).createCustomer(createCustomerRequest)
        }
    }

    /**
     * A method for creating an order.
     *
     * @param createOrderData a CreateOrderRequestData value
     * @return an instance of ApiResponse containing OrderResponse.
     */
    fun createOrder(createOrderData: CreateOrderRequestData): ApiResponse<OrderResponse> {
        // Creating an order requires a customer token; the data is wrapped in CreateOrderRequest
        // so the body carries it under a data field.
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).createOrder(
                CreateOrderRequest(data = createOrderData)
            )
        }
    }

    /**
     * A method for signing in a user.
     *
     * @param loginRequest a LoginRequest value
     * @return an instance of ApiResponse containing CustomerResponse.
     */
    fun login(loginRequest: LoginRequest): ApiResponse<CustomerResponse> {
        return executeCall { retrofit.create(FlyBuyEndpoints::class.java).login(loginRequest) }
    }

    /**
     * A method for posting an event.
     *
     * @param orderEventRequestData an OrderEventRequestData value
     * @return an instance of ApiResponse with no return data.
     */
    fun postOrderEvent(orderEventRequestData: OrderEventRequestData): ApiResponse<Void> {
        // Events need a token and are wrapped in OrderEventRequest; Void means a successful
        // response carries no body.
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).postOrderEvent(
                OrderEventRequest(data = orderEventRequestData)
            )
        }
    }

    /**
     * A method for requesting a new password.
     *
     * @param requestNewPasswordRequest a RequestNewPasswordRequest value
     * @return an instance of ApiResponse with no return data.
     */
    fun requestNewPassword(requestNewPasswordRequest: RequestNewPasswordRequest): ApiResponse<Void> {
        // Requesting a password reset needs no token, unlike setNewPassword.
        return executeCall {
            retrofit.create(FlyBuyEndpoints::class.java)
                .requestNewPassword(requestNewPasswordRequest)
        }
    }

    /**
     * A method for setting a new password.
     *
     * @param setNewPasswordRequest a SetNewPasswordRequest value
     * @return an instance of ApiResponse containing CustomerResponse.
     */
    fun setNewPassword(setNewPasswordRequest: SetNewPasswordRequest): ApiResponse<CustomerResponse> {
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).setNewPassword(setNewPasswordRequest)
        }
    }

    /**
     * A method for signing up a new user.
     *
     * @param signUpCustomerRequest a SignUpCustomerRequest value
     * @return an instance of ApiResponse containing CustomerResponse.
     */
    fun signUp(signUpCustomerRequest: SignUpCustomerRequest): ApiResponse<CustomerResponse> {
        // Sign-up goes through the authenticated path, so a customer token must already exist
        // before a blank-token caller can sign up.
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).signUp(signUpCustomerRequest)
        }
    }

    /**
     * A method for updating a customer's information.
     *
     * @param updateCustomerRequest an UpdateCustomerRequest value
     * @return an instance of ApiResponse containing CustomerResponse.
     */
    fun updateCustomer(updateCustomerRequest: UpdateCustomerRequest): ApiResponse<CustomerResponse> {
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).updateCustomer(updateCustomerRequest)
        }
    }

    /**
     * A method for getting an order's information.
     *
     * @param code an order code
     * @return an instance of ApiResponse containing OrderResponse.
     */
    fun getOrder(code: String): ApiResponse<OrderResponse> {
        // Fetching a single order by code needs no token, while claiming or updating it does.
        return executeCall { retrofit.create(FlyBuyEndpoints::class.java).getOrder(code) }
    }

    /**
     * A method for claiming an order.
     *
     * @param code an order code
     * @param claimOrderData a ClaimOrderRequestData value
     * @return an instance of ApiResponse containing OrderResponse.
     */
    fun claimOrder(
        code: String,
        claimOrderData: ClaimOrderRequestData
    ): ApiResponse<OrderResponse> {
        // The code goes into the URL path and the data is wrapped as the body.
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).claimOrder(
                code,
                ClaimOrderRequest(data = claimOrderData)
            )
        }
    }

    /**
     * A method for updating an order.
     *
     * @param code an order code
     * @param updateOrderRequestData an UpdateOrderRequestData value
     * @return an instance of ApiResponse containing OrderResponse.
     */
    fun updateOrder(
        code: String,
        updateOrderRequestData: UpdateOrderRequestData
    ): ApiResponse<OrderResponse> {
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).updateOrder(
                code,
                UpdateOrderRequest(data = updateOrderRequestData)
            )
        }
    }

    /**
     * A method for fetching sites by query.
     *
     * @param query a site search query
     * @param page an integer representing the page to return
     * @param per an integer representing the number of elements per request
     * @return an instance of ApiResponse containing GetSitesResponse.
     */
    fun getSitesByQuery(
        query: String?,
        page: Int?,
        per: Int?
    ): ApiResponse<GetSitesResponse> {
        return executeCall {
            retrofit.create(FlyBuyEndpoints::class.java)
                .getSitesByQuery(query, page, per)
        }
    }

    /**
     * A method for getting customer information.
     *
     * @return an instance of ApiResponse containing CustomerResponse.
     */
    fun getCustomer(): ApiResponse<CustomerResponse> {
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).getCustomer()
        }
    }

    /**
     * A method for setting the base url for client api calls.
     *
     * @param baseUrl a string representing the base url
     */
    fun setBaseUrl(baseUrl: String) {
        // Replaces the whole Retrofit instance; calls already started keep using the old one.
        retrofit = IrisServiceGenerator(baseUrl).retrofitBuilder().build()
    }

    /**
     * A method for getting orders.
     *
     * @return an instance of ApiResponse containing GetOrdersResponse.
     */
    fun getOrders(): ApiResponse<GetOrdersResponse> {
        return executeAuthenticated {
            retrofit.create(FlyBuyEndpoints::class.java).getOrders()
        }
    }
}
