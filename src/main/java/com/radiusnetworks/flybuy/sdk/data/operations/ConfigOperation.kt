/*
 * Fetches the app settings on the SDK executor each time fetch is called and publishes them
 * through LiveData. postValue hands the value to the main thread, and a listener added later gets
 * the latest stored value at once.
 */
package com.radiusnetworks.flybuy.sdk.data.operations

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.radiusnetworks.flybuy.api.client.FlyBuyClient
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import com.radiusnetworks.flybuy.sdk.data.common.sdkExecutor
import timber.log.Timber

/**
 * The app's settings from the server; listeners hear each fetched version on the main thread.
 */
class ConfigOperation internal constructor(private val context: Context) {
    private val appConfig = MutableLiveData<AppResponse>()

    fun addConfigChangeListener(observer: Observer<AppResponse>) = appConfig.observeForever(observer)

    internal fun fetch() = sdkExecutor.execute {
        // A failed call or an empty body posts nothing, so listeners keep the last settings.
        when (val response = FlyBuyClient.getApp()) {
            is ApiSuccessResponse -> response.body?.let { appConfig.postValue(it) }
            else -> Timber.w("App config not fetched")
        }
    }
}
