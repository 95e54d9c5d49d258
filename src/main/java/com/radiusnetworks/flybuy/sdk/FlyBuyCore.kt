package com.radiusnetworks.flybuy.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.client.FlyBuyClient
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.customer.CustomersRepository
import com.radiusnetworks.flybuy.sdk.data.location.LocationPermissionState
import com.radiusnetworks.flybuy.sdk.data.operations.ConfigOperation
import com.radiusnetworks.flybuy.sdk.data.operations.OrdersOperation
import com.radiusnetworks.flybuy.sdk.data.operations.SitesOperation
import com.radiusnetworks.flybuy.sdk.factory.SdkComponentFactory

/**
 * The SDK's entry point: configure it once with the app's token, then use [customer], [orders],
 * [sites] and [config].
 */
object FlyBuyCore {
    /**
     * Keeps the application context, never an Activity, so holding it for the process's lifetime
     * leaks no screen.
     */
    private lateinit var applicationContext: Context

    lateinit var customer: CustomersRepository
    lateinit var orders: OrdersOperation
    lateinit var sites: SitesOperation
    lateinit var config: ConfigOperation

    /**
     * The permission state when pickup last looked at it; null before that.
     */
    var lastLocationPermissionState: LocationPermissionState? = null

    /**
     * Points the API at the server named by the flybuy_base_url resource, builds the SDK's parts
     * and fetches the app's settings.
     */
    @JvmStatic
    fun configure(context: Context, token: String) {
        // Until this runs, customer, orders, sites and config are uninitialised lateinit values.
        // Touching them earlier throws UninitializedPropertyAccessException.
        val appContext = context.applicationContext
        applicationContext = appContext
        FlyBuyApi.appToken = token
        // versionName can be null, and the header then carries an empty string.
        FlyBuyApi.appVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
        FlyBuyClient.setBaseUrl(appContext.getString(R.string.flybuy_base_url))
        customer = SdkComponentFactory.provideCustomersRepository(appContext)
        orders = SdkComponentFactory.createOrdersOperation(
            SdkComponentFactory.provideLocalOrdersRepository(appContext),
            SdkComponentFactory.provideRemoteOrdersRepository(appContext),
        )
        sites = SdkComponentFactory.createSitesOperation(
            SdkComponentFactory.provideLocalSitesRepository(appContext),
            SdkComponentFactory.provideRemoteSitesRepository(appContext),
        )
        // The fetch is asynchronous, so configure returns before the settings arrive.
        config = SdkComponentFactory.provideConfigOperation(appContext).also { it.fetch() }
    }

    /**
     * Sends the device's new push token for the customer's open orders.
     */
    @JvmStatic
    fun onNewPushToken(token: String) = orders.updatePushToken(token)

    /**
     * A push that names an order refreshes the orders from the server before [callback] runs.
     */
    @JvmStatic
    fun onMessageReceived(data: Map<String, String>, callback: ((SdkError?) -> Unit)?) {
        // Only the presence of "order_id" matters, not its value. With fetch the callback runs on
        // an SDK background thread; otherwise it runs right away on the caller's thread.
        if (data.containsKey("order_id")) {
            orders.fetch { _, e -> callback?.invoke(e) }
        } else {
            callback?.invoke(null)
        }
    }

    /**
     * ALWAYS with background location, WHEN_IN_USE with fine location alone, else DENIED.
     */
    fun currentLocationPermissionState(): LocationPermissionState {
        // The local helper is called once for each permission the state depends on.
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED
        return when {
            !granted(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationPermissionState.DENIED
            // Below Android 10 (Q) there is no separate background permission, and fine location
            // already covers background use.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> LocationPermissionState.ALWAYS
            else -> LocationPermissionState.WHEN_IN_USE
        }
    }
}
