package com.radiusnetworks.flybuy.sdk.data.customer

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer

/**
 * The customer using the app: signing up, signing in and out.
 */
interface CustomersRepository {
    /**
     * The signed-in customer, from the local cache.
     */
    val current: Customer?

    fun create(
        customerInfo: CustomerInfo,
        termsOfService: Boolean,
        ageVerification: Boolean,
        email: String?,
        password: String?,
        callback: ((Customer?, SdkError?) -> Unit)?,
    )

    /**
     * The callback runs on an SDK background thread. On error the previous token stays in use.
     */
    fun loginWithToken(token: String, callback: ((Customer?, SdkError?) -> Unit)?)

    /**
     * The callback always receives null and runs on an SDK background thread.
     */
    fun logout(callback: (SdkError?) -> Unit)
}
