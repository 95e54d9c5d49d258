/*
 * Tests the pickup side, covering four areas. First, when PickupManager starts the location
 * service and posts permission events for open orders. Second, how server location filters map to
 * Play services priority constants. Third, iBeacon-style scan frames parsed into identifiers and
 * matched by region scan filters. Fourth, the closest-order choice, the running average and the
 * upgrade part of the SDK config. Several checks assert that nothing happened, so they wait or
 * consume Robolectric's started-service queue before asserting.
 */
package com.radiusnetworks.flybuy.sdk.pickup

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.Location
import com.google.gson.Gson
import com.radiusnetworks.flybuy.api.model.AndroidPickupLocationFilter
import com.radiusnetworks.flybuy.api.model.AppData
import com.radiusnetworks.flybuy.api.model.AppUpgradeData
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.app.AppUpgrade
import com.radiusnetworks.flybuy.sdk.data.app.toSdkConfig
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.pickup.filter.LocationConfig
import com.radiusnetworks.flybuy.sdk.pickup.filter.toLocationFilter
import com.radiusnetworks.flybuy.sdk.pickup.service.LocationService
import com.radiusnetworks.flybuy.sdk.pickup.util.closest
import com.radiusnetworks.flybuy.sdk.pickup.util.getScanFilter
import com.radiusnetworks.flybuy.sdk.pickup.util.toBeaconIdentifiers
import com.radiusnetworks.flybuy.sdk.pickup.util.toByteArray
import com.radiusnetworks.flybuy.sdk.util.RunningAverage
import com.rs.Fixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PickupTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun claim(code: String) = Fixture.await<Order> {
        // A null pickup type leaves the choice to the server.
        FlyBuyCore.orders.claim(code, CustomerInfo(name = "Ana"), null, it)
    }.first!!

    @Test
    fun locationServiceAndPermissionEvents() {
        val stub = Fixture.core()
        Fixture.await<Customer> { FlyBuyCore.customer.create(CustomerInfo(name = "Ana"), true, true, null, null, it) }
        val manager = PickupManager.getInstance()

        // no open order: nothing starts, and the first look at the permission posts nothing
        manager.configure(app)
        // nextStartedService removes the entry it returns, so each later check sees only services
        // started after it.
        assertNull(shadowOf(app).nextStartedService)
        claim("AMG101")
        claim("AMG102")
        // unchanged permission state (denied): no events, no service
        manager.onLocationPermissionChanged()
        // Work triggered by the permission check runs in the background. The pause lets it finish
        // before the test asserts that nothing was started or posted.
        Thread.sleep(300)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(0, stub.events.size)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        manager.onLocationPermissionChanged()
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component!!.className)
        // One permission_update event is posted per open order, each with state "always" once both
        // permissions are granted.
        Fixture.waitFor { stub.events.size == 2 }
        assertEquals(setOf(101, 102), stub.events.map { it["orderId"].asInt }.toSet())
        assertEquals(setOf("permission_update/always"), stub.events.map { "${it["eventType"].asString}/${it["permissionState"].asString}" }.toSet())

        // The started intent is replayed into a real service instance, to check that it enters the
        // foreground under its own notification.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Pickup on the way", shadowOf(notification).contentTitle)

        // only order 101 tracks location; without it nothing starts
        Fixture.await<Order> { FlyBuyCore.orders.updateState(101, "completed", it) }
        manager.onLocationPermissionChanged()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun locationFilter() {
        // A filter without a priority, or without an accuracy, converts to null.
        assertNull(AndroidPickupLocationFilter(10, 1f, null, 2f).toLocationFilter())
        assertNull(AndroidPickupLocationFilter(10, null, "no_power", 2f).toLocationFilter())
        // "no_power" maps to 105, Play services' no-power priority.
        assertEquals(LocationConfig(10, 1f, 105, 2f), AndroidPickupLocationFilter(10, 1f, "no_power", 2f).toLocationFilter())
        // high_accuracy maps to 100, low_power to 104 and balanced_power_accuracy to 102. Any
        // other string falls back to 100.
        assertEquals(listOf(100, 104, 102, 100), listOf("high_accuracy", "low_power", "balanced_power_accuracy", "other")
            .map { AndroidPickupLocationFilter(1, 1f, it, 1f).toLocationFilter()!!.priority })
        // A negative proximity is turned into Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, AndroidPickupLocationFilter(-1, 1f, "low_power", 1f).toLocationFilter()!!.proximityToSite)
    }

    private fun frame(uuid: UUID, major: Int, minor: Int, length: Int = 23): ScanResult {
        // Data layout: the 16 UUID bytes start at offset 2, major is at offsets 18 to 19 and minor
        // at 20 to 21, both big-endian, and the tx power is at 22. Major 513 is written as 2 and
        // 1. Frames shorter than 23 bytes leave out everything after the UUID.
        val data = ByteArray(length).also {
            uuid.toByteArray().copyInto(it, 2)
            if (length >= 23) {
                it[18] = (major shr 8).toByte(); it[19] = major.toByte(); it[20] = (minor shr 8).toByte(); it[21] = minor.toByte()
                it[22] = (-59).toByte()
            }
        }
        // The first byte gives the length of what follows: the type byte, two id bytes and the
        // data. For 23 data bytes that is 26.
        val record = byteArrayOf((length + 3).toByte(), 0xFF.toByte(), 76, 0) + data
        @Suppress("DEPRECATION")
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        @Suppress("DEPRECATION")
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L)
    }

    @Test
    fun beaconScanRoundTrip() {
        val uuid = UUID.randomUUID()
        // 513 and 65535 exercise both bytes of each 16-bit field, including the unsigned maximum.
        val result = frame(uuid, 513, 65535)
        val ids = result.toBeaconIdentifiers()!!
        assertEquals(listOf<Any>(uuid, 513, 65535, (-59).toByte()), listOf(ids.uuid, ids.major, ids.minor, ids.txPower))
        assertTrue(BeaconRegion(uuid, 513, 65535, 1).getScanFilter().matches(result))
        // A minor of 1 or 65533 does not match, even with the same UUID and major.
        assertFalse(BeaconRegion(uuid, 513, 1, 1).getScanFilter().matches(result))
        assertFalse(BeaconRegion(uuid, 513, 65533, 1).getScanFilter().matches(result))
        // null major and minor match any value, but not another UUID
        assertTrue(BeaconRegion(uuid, null, null, 1).getScanFilter().matches(result))
        assertFalse(BeaconRegion(UUID.randomUUID(), null, null, 1).getScanFilter().matches(result))
        // A 22-byte frame lacks the tx power, so it is not parsed.
        assertNull(frame(uuid, 1, 1, length = 22).toBeaconIdentifiers())
    }

    private fun order(id: Int, lat: String?) =
        Gson().fromJson("""{"id":$id,"site":{"id":$id,"latitude":${lat?.let { "\"$it\"" }},"longitude":"-9.14"}}""", Order::class.java)

    @Test
    fun closestRunningAverageAndSdkConfig() {
        val here = Location("test").apply { latitude = 38.71; longitude = -9.14 }
        // Order 1 has no location and is skipped. Orders 2 and 3 are the same distance away, and
        // the earlier one, 2, is expected. Order 4, at 39.5, is farther.
        assertEquals(2, listOf(order(1, null), order(2, "38.80"), order(3, "38.80"), order(4, "39.5")).closest(here)!!.id)
        // If no order has a location, there is no closest one.
        assertNull(listOf(order(1, null)).closest(here))

        val average = RunningAverage(3)
        listOf(10f, 10f, 10f, 16f).forEach { average.addSample(it) }
        // A window of 3 keeps only the last three samples, 10, 10 and 16, so the average is 36 / 3
        // = 12.
        assertEquals(12f, average.average)

        // An upgrade without a URL yields no AppUpgrade at all.
        assertNull(AppData(AppUpgradeData(true, null, "m"), "u", null).toSdkConfig().appUpgrade)
        assertEquals(AppUpgrade(true, "url", "m"), AppData(AppUpgradeData(true, "url", "m"), null, 3).toSdkConfig().appUpgrade)
    }
}
