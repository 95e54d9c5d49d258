package com.radiusnetworks.flybuy.sdk.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.Observer
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.common.toSdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.suspendCoroutine

/**
 * An internal utility class used to manage the system geofences that
 * trigger notifications for flybuy.notify.
 */
class NotifyManager private constructor(unit:Unit){

    /**
     * Set once in configure; any geofence call made before configure fails here because the
     * lateinit property is still unset.
     */
    internal lateinit var applicationContext: Context
    private var initialized = false

    // flybuy.notify config values
    internal var maxSites = 5

    /**
     * Call this function once, in order to enable the use of these utilities.
     */
    fun configure(context: Context) {
        // The application context is kept instead of the caller's context, so a long-lived
        // singleton never holds an Activity.
        applicationContext = context.applicationContext

        // Subscribe to config change events to get flybuy.notify config fields
        FlyBuyCore.config.addConfigChangeListener(configObserver)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26 (O) onward; earlier versions post without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_GEOFENCE,
                context.getString(R.string.notif_flybuy_notify_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // Geofence notifications add no badge to the launcher icon.
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        initialized = true
    }

    /**
     * A negative notifyMaxSites from config is ignored and the previous value stays. Zero is
     * accepted, which makes createForSites reject any non-empty list.
     */
    private val configObserver: Observer<AppResponse> = Observer { appResponse ->
        appResponse.data?.notifyMaxSites?.toInt()?.let { maxSitesConfig ->
            if (0 <= maxSitesConfig) {
                this.maxSites = maxSitesConfig
            }
        }
    }

    /**
     * Registers a geofence for the site. Resumes with the failure, or null on success.
     */
    private suspend fun addGeofence(siteId: Int, siteGeofence: CircularRegion, notificationInfo: NotificationInfo): Exception? =
        suspendCoroutine { continuation ->
            Timber.d("Adding geofence for site $siteId: lat=${siteGeofence.latitude}, long=${siteGeofence.longitude}, rad=${siteGeofence.radius}")
            // The site id becomes the request id, so registering the same site again replaces its
            // geofence. Only entering the region triggers.
            val geofence = Geofence.Builder()
                .setRequestId(siteId.toString())
                .setCircularRegion(siteGeofence.latitude, siteGeofence.longitude, siteGeofence.radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
            // INITIAL_TRIGGER_ENTER fires at once if the device is already inside the region when
            // the geofence is added.
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build()
            // The site id goes into the shared pending intent; the receiver names the site by the
            // triggering geofence's request id.
            val pendingIntent = createGeofencePendingIntent(siteId.toString(), notificationInfo)
            // If addGeofences returned null, no listener would be attached and this suspension
            // would never resume.
            LocationServices.getGeofencingClient(applicationContext).addGeofences(request, pendingIntent)?.apply {
                addOnSuccessListener(AddGeofenceSuccessListener(geofence, continuation))
                addOnFailureListener(AddGeofenceFailureListener(geofence, continuation))
            }
        }

    /**
     * Call this to clear all active geofences for flybuy notifications
     */
    fun clear(callback: (e: SdkError?) -> Unit) {
        checkPermissions { e ->
            if (e != null) {
                callback(e)
                return@checkPermissions
            }

            // Removing by a pending intent built with no site or info drops every geofence
            // registered through this manager's intent, not one site.
            val geofencePendingIntent = createGeofencePendingIntent(null, null)
            val client = LocationServices.getGeofencingClient(applicationContext)
            client.removeGeofences(geofencePendingIntent)?.apply {
                addOnSuccessListener {
                    Timber.d("Geofences removed")
                    callback(null)
                }
                addOnFailureListener { e->
                    Timber.e(e)
                    callback(toSdkError(e))
                }
            }
        }
    }

    /**
     * Call this to create geofences for the list of sites with the specified notificationInfo.
     */
    fun createForSites(sites:List<Site>, notificationInfo: NotificationInfo, callback:(e:SdkError?)->Unit){

        // The size check runs before the permission check, so an over-limit list fails without
        // touching geofences. For example, 6 sites with maxSites 5 is rejected.
        if(sites.size > maxSites){
            callback(toSdkError(ResponseEventType.FAILED, -1, mapOf("geofence_error" to listOf(applicationContext.getString(R.string.error_flybuy_geofence_too_many_sites, maxSites)))))
            return
        }

        checkPermissions{ e ->
            if(e != null){
                callback(e)
                return@checkPermissions
            }

            // Existing geofences are cleared first, so the resulting set is exactly these sites.
            clear {
                if(it != null){
                    callback(it)
                    return@clear
                }

                // Sites are added one at a time. Each addGeofence suspends until Play Services
                // answers, and the callback runs on an IO thread.
                CoroutineScope(Dispatchers.IO).launch{
                    sites.forEach { site ->
                        site.geofence?.also { geofence ->
                            addGeofence(site.id, geofence, notificationInfo)?.let {
                                callback(toSdkError(it))
                                // On the first failure, geofences already added for earlier sites
                                // are removed, so no partial set is left behind. The outcome of
                                // this cleanup is ignored.
                                clear (NoopSdkErrorCallback())
                                return@launch
                            }
                        }
                    }
                    callback(null)
                }
            }
        }
    }

    /**
     * Call this to fetch the top N (defined by notifyMaxSites config value)
     * sites in a region, and then create geofences for those sites with the specified
     * notificationInfo. The notification info should be consistent with any geofences created by calling
     * createForSites.
     *
     * @param region The region to search for sites
     * @param notificationInfo The notificationInfo to apply for those sites
     * @param callback The callback to be invoked when the operation completes
     */
    fun createForSitesInRegion(region:CircularRegion, notificationInfo: NotificationInfo, callback:(sites:List<Site>?, e:SdkError?)->Unit){

        checkPermissions{ e ->
            if(e != null){
                callback(null, e)
                return@checkPermissions
            }

            // This clear is repeated by createForSites; the first one runs before the fetch.
            clear { eClear ->
                if (eClear != null) {
                    callback(null, eClear)
                    return@clear
                }
                // - Fetch sites by a region provided
                FlyBuyCore.sites.fetch(region, 1, maxSites) { fetchResponse, e ->
                    if(e != null){
                        callback(fetchResponse, e)
                        return@fetch
                    }

                    if(fetchResponse == null){
                        // A null result with no error is reported as success with no sites, and no
                        // geofences are created.
                        callback(fetchResponse, null)
                        return@fetch
                    }

                    createForSites(fetchResponse, notificationInfo){ e ->
                        if (e != null) {
                            callback(null, e)
                            return@createForSites
                        }
                        callback(fetchResponse, null)
                    }
                }
            }
        }
    }

    /**
     * Indicates if this intent was broadcast by NotifyManager for a flybuy.notify notification.
     */
    fun isFlybuyNotifyIntent(intent: Intent):Boolean{
        return intent.getStringExtra(INTENT_EXTRA_MESSAGE_SOURCE) == INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY
    }

    companion object : SingletonHolder<NotifyManager, Unit>(::NotifyManager) {

        internal const val ACTION_GEOFENCE_EVENT =
            "com.radiusnetworks.flybuy.sdk.notify.GeofenceManager.ACTION_GEOFENCE_EVENT"

        internal const val INTENT_EXTRA_NOTIFICATION_INFO = "EXTRA_NOTIFICATION_INFO"
        internal const val INTENT_EXTRA_MESSAGE_SOURCE = "message_source"
        internal const val INTENT_EXTRA_SITE_ID = "site_id"
        internal const val INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY = "flybuy.notify"

        /**
         * The request code must stay the same between add and clear, so that both build a matching
         * pending intent.
         */
        internal const val PENDING_INTENT_GEOFENCE_REQUEST_CODE = 5141337
        internal const val NOTIFICATION_ID_FLYBUY_NOTIFY = 5141337
        const val NOTIFICATION_CHANNEL_GEOFENCE = "notification_channel_flybuy_geofence"
    }
}
