/*
 * Checks the geofence notifications that NotifyManager sets up for pickup sites. It covers the
 * site limit read from the app config, the permission checks, and how each call replaces the
 * registered geofences. The broadcast receiver is driven with intents built the way Play services
 * fills them in, and must post a notification only on an enter event. Error messages and the
 * parcelling of NotificationInfo are checked separately.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import com.google.gson.Gson
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.rs.Fixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.ShadowGeofencingClient

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = NotifyManager.getInstance()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The data map travels with the notification and ends up as an extra on the launch intent.
     */
    private val info = NotificationInfo("Order ready", "Come to the counter", mapOf("order" to "101"))

    private fun sites(vararg ids: Int) = ids.map {
        // Gson fills only the id and the geofence, leaving every other site field null.
        Gson().fromJson("""{"id":$it,"geofence":{"latitude":38.7,"longitude":-9.1,"radius":100}}""", Site::class.java)
    }

    /**
     * Returns the error from createForSites, or null when the geofences were registered.
     */
    private fun create(sites: List<Site>): SdkError? =
        Fixture.await<Unit> { cb -> manager.createForSites(sites, info) { e -> cb(null, e) } }.second

    @Test
    fun geofencesForSites() {
        Fixture.core()
        // The manager is a singleton, and maxSites is set high first so the test can see configure
        // replace it with the server's value.
        manager.maxSites = 5
        manager.configure(app)
        // The app config arrives asynchronously. Its limit of 2 replaces the 5 set above.
        Fixture.waitFor { manager.maxSites == 2 }
        assertEquals(2, manager.maxSites)
        assertNotNull(notifications.getNotificationChannel(NotifyManager.NOTIFICATION_CHANNEL_GEOFENCE))

        // Three sites exceed the limit of 2. This is refused even though no location permission
        // has been granted.
        assertEquals("Too many sites: at most 2.", create(sites(1, 2, 3))!!.userError())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val permission = app.getString(R.string.error_flybuy_geofence_permission)
        // Fine location alone is not enough. The same permission message comes back from both
        // create and the region call, and the region call returns no sites.
        assertEquals(permission, create(sites(1))!!.userError())
        assertEquals(null to permission, region().let { it.first to it.second!!.userError() })

        // with permissions, each call clears the geofences first and leaves exactly its own sites
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // Reads the request ids that the shadow geofencing client holds for the manager's geofence
        // pending intent.
        val held = { ShadowGeofencingClient.requestIds(manager.createGeofencePendingIntent(null, null)) }
        assertNull(create(sites(3)))
        // Registering site 3 leaves exactly "3".
        assertEquals(setOf("3"), held())
        // the server's sites nearest the region, at most maxSites
        assertEquals(listOf(1, 2) to null, region().let { it.first!!.map { s -> s.id } to it.second })
        // The region call replaced site 3 with sites 1 and 2.
        assertEquals(setOf("1", "2"), held())
        // clear reports no error and leaves no geofences.
        assertNull(Fixture.await<Unit> { cb -> manager.clear { e -> cb(null, e) } }.second)
        assertEquals(emptySet<String>(), held())
    }

    private fun region() = Fixture.await<List<Site>> { cb ->
        manager.createForSitesInRegion(CircularRegion(38.71, -9.14, 10000f), info) { s, e -> cb(s, e) }
    }

    @Test
    fun receiverNotifiesOnEnter() {
        Fixture.core()
        manager.configure(app)
        // The saved intent is the template that Play services would fill in with geofence extras.
        val intent = shadowOf(manager.createGeofencePendingIntent("2", info)).savedIntent
        // as Play services fills it in: the transition and the triggering geofences, parcelled;
        // the shared intent names the last site registered, 2, while site 1 is entered
        val geofence = Geofence.Builder().setRequestId("1").setCircularRegion(38.7, -9.1, 100f)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        // The geofence is parcelled into raw bytes, because the geofence list extra carries
        // marshalled parcels rather than Geofence objects.
        val parcelled = Parcel.obtain().run { (geofence as Parcelable).writeToParcel(this, 0); marshall() }
        fun event(transition: Int) = Intent(intent).putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcelled))
        val receiver = GeofenceBroadcastReceiver()
        // An exit transition, a geofence error code and a foreign action are all ignored, so no
        // notification is posted.
        receiver.onReceive(app, event(Geofence.GEOFENCE_TRANSITION_EXIT))
        receiver.onReceive(app, Intent(intent).putExtra("gms_error_code", 1000))
        receiver.onReceive(app, event(Geofence.GEOFENCE_TRANSITION_ENTER).setAction("other"))
        assertEquals(0, shadowOf(notifications).allNotifications.size)

        receiver.onReceive(app, event(Geofence.GEOFENCE_TRANSITION_ENTER))
        // The notification is looked up by the tag and id that the receiver posts it under.
        val notification = shadowOf(notifications).getNotification("flybuy_notify", 5141337)
        assertEquals("Order ready" to "Come to the counter",
            shadowOf(notification).contentTitle.toString() to shadowOf(notification).contentText.toString())
        val launch = shadowOf(notification.contentIntent).savedIntent
        // site_id comes from the triggering geofence's request id, "1", not from the "2" in the
        // template intent. The order extra comes from the info's data map.
        assertEquals(listOf("flybuy.notify", "1", "101"), listOf("message_source", "site_id", "order").map { launch.getStringExtra(it) })
        assertTrue(manager.isFlybuyNotifyIntent(launch))
        // An intent without the notify extras is not recognised.
        assertFalse(manager.isFlybuyNotifyIntent(Intent()))
    }

    @Test
    fun errorMessagesAndParcels() {
        assertEquals(listOf("Geofence service is not available now.", "Too many geofences.", "Too many pending intents.",
            "Unknown geofence error."), listOf(1000, 1001, 1002, 0).map { getGeofenceErrorMessage(app, it) })
        // The round trip is checked with a data map, without one, and with an empty one.
        listOf(info, NotificationInfo("t", "m"), NotificationInfo("t", "m", emptyMap())).forEach {
            val parcel = Parcel.obtain()
            it.writeToParcel(parcel, 0)
            // Rewinding is needed because writing leaves the position at the end of the parcel.
            parcel.setDataPosition(0)
            assertEquals(it, NotificationInfo.CREATOR.createFromParcel(parcel))
        }
        // An intent without notification extras yields null.
        assertNull(Intent("other").notificationInfo())
    }
}
