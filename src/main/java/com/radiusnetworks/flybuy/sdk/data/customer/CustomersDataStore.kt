/*
 * Keeps the cached customer and the API's customer token in step. Server calls run on the SDK's
 * background executor. When a successful answer carries a customer, that customer replaces the
 * cached one, and its token, if it has one, is sent on later requests. Logout undoes both on the
 * same executor.
 */
package com.radiusnetworks.flybuy.sdk.data.customer

import android.content.Context
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.client.FlyBuyClient
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CustomerResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.runInBackground
import com.radiusnetworks.flybuy.sdk.data.common.sdkExecutor
import com.radiusnetworks.flybuy.sdk.data.common.toResult
import com.radiusnetworks.flybuy.sdk.data.room.dao.CustomerDao
import com.radiusnetworks.flybuy.sdk.data.room.database.AppDatabase
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer

/**
 * Customers through the server, with the signed-in one kept in Room; its token authenticates the
 * API calls that need a customer.
 */
internal class CustomersDataStore(
    private val customerDao: CustomerDao,
    private val context: Context,
) : CustomersRepository {

    /**
     * Restores the token of a customer cached by an earlier run, so requests after a restart are
     * sent as that customer.
     */
    init {
        customerDao.getCustomer()?.apiToken?.let { FlyBuyApi.customerApiToken = it }
    }

    override val current: Customer?
        get() = customerDao.getCustomer()

    override fun create(
        customerInfo: CustomerInfo,
        termsOfService: Boolean,
        ageVerification: Boolean,
        email: String?,
        password: String?,
        callback: ((Customer?, SdkError?) -> Unit)?,
    ) = runInBackground(callback) {
        store(FlyBuyClient.createCustomer(
            CreateCustomerRequest(customerInfo, termsOfService, ageVerification, email, password)
        ))
    }

    /**
     * The token is kept only if the server knows its customer.
     */
    override fun loginWithToken(token: String, callback: ((Customer?, SdkError?) -> Unit)?) =
        runInBackground(callback) {
            // The new token must be in place before getCustomer runs, because the request reads it
            // for its header; on an error the previous token is put back.
            val previous = FlyBuyApi.customerApiToken
            FlyBuyApi.customerApiToken = token
            store(FlyBuyClient.getCustomer()).also {
                if (it.second != null) FlyBuyApi.customerApiToken = previous
            }
        }

    /**
     * Forgets the customer's token, and the customer and their orders in the cache.
     */
    override fun logout(callback: (SdkError?) -> Unit) {
        sdkExecutor.execute {
            // The token is cleared before the rows are deleted, so requests from then on are sent
            // without it.
            FlyBuyApi.customerApiToken = ""
            customerDao.deleteAll()
            AppDatabase.getInstance(context).orderDao().deleteAll()
            callback(null)
        }
    }

    private fun store(response: ApiResponse<CustomerResponse>): Pair<Customer?, SdkError?> =
        response.toResult { it?.data }.also { (customer, _) ->
            customer?.let {
                // Deleting first leaves a single row, which is the one getCustomer's LIMIT 1
                // reads.
                customerDao.deleteAll()
                customerDao.insert(it)
                it.apiToken?.let { token -> FlyBuyApi.customerApiToken = token }
            }
        }
}
