/*
 * Tests, under Robolectric, how the presence manager creates locators and how its foreground
 * service advertises a locator over Bluetooth LE and serves it from a GATT server. Before each
 * test, setUp configures the shared manager with uuid and grants the Bluetooth permissions, and
 * locators then come from the synchronous create helper. The listener records each callback as a
 * string in events, so one list assertion checks both the order of the callbacks and the locator's
 * state at each one. The service test follows one locator all the way through: start on the
 * manager, the service built from the intent that start sent, the advertised bytes, characteristic
 * reads and writes through the GATT callback, and stop.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.content.Context
import android.os.BatteryManager
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.presence.util.hexAsByteArray
import com.rs.Fixture
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PresenceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * getInstance gives a shared manager, so setUp configures it again before every test instead
     * of relying on a fresh one.
     */
    private val manager = PresenceManager.getInstance()
    private val uuid = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0")
    /**
     * Eight bytes; createLocatorChecks expects a 7-byte identifier to be rejected.
     */
    private val identifier = "0102030405060708".hexAsByteArray()
    private val events = mutableListOf<String>()
    /**
     * Each callback adds one line: a failure adds its description, and an update adds the update's
     * state followed by the locator's own state at that moment, so "CONFIRMED SUCCESS" is a
     * CONFIRMED update while the locator reports SUCCESS.
     */
    private val listener = object : LocatorListener {
        override fun onStarted(locator: PresenceLocator) { events += "started ${locator.state}" }
        override fun onUpdate(locator: PresenceLocator, state: LocatorState) { events += "$state ${locator.state}" }
        override fun onFailure(locator: PresenceLocator, errorCode: SdkError) { events += errorCode.description() }
        override fun onStopped(locator: PresenceLocator) { events += "stopped ${locator.state}" }
    }

    @Before
    fun setUp() {
        manager.configure(app, uuid)
        shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN)
    }

    /**
     * The result is read as soon as the call returns, so this works only if
     * createLocatorWithIdentifier runs its callback before returning; otherwise both halves stay
     * null and the callers' !! throws.
     */
    private fun create(identifier: ByteArray, payload: String?): Pair<PresenceLocator?, SdkError?> {
        var result: Pair<PresenceLocator?, SdkError?> = null to null
        manager.createLocatorWithIdentifier(identifier, payload) { locator, error -> result = locator to error }
        return result
    }

    @Test
    fun createLocatorChecks() {
        val locator = create(identifier, "hello").first!!
        // With payload "hello" the test expects major 2 and minor 0, and with no payload it
        // expects major 0.
        assertEquals(listOf(0x02, 0), listOf(locator.major, locator.minor))
        assertEquals(0, create(identifier, null).first!!.major)
        assertEquals(PresenceErrorType.INVALID_PRESENCE_IDENTIFIER_LENGTH.message, create(ByteArray(7), null).second!!.description())
        // This is 17 characters but 34 bytes in UTF-8, because é encodes as two bytes; the test
        // expects it to exceed the payload limit.
        assertEquals(PresenceErrorType.INVALID_PAYLOAD_LENGTH.message, create(identifier, "é".repeat(17)).second!!.description())
        // Clearing the private presenceUUID by reflection leaves the manager as if it were
        // unconfigured, and the next create is expected to fail with UNABLE_TO_CREATE_LOCATOR.
        PresenceManager::class.java.getDeclaredField("presenceUUID").apply { isAccessible = true }.set(manager, null)
        assertEquals(PresenceErrorType.UNABLE_TO_CREATE_LOCATOR.message, create(identifier, null).second!!.description())
    }

    @Test
    fun startAdvertisesAndServesTheLocator() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val locator = create(identifier, "hello").first!!.apply { listener = this@PresenceTest.listener }
        // With the adapter disabled, start must report only the failure: events has to equal
        // exactly that one line, with no started or stopped callback.
        shadowOf(adapter).setEnabled(false)
        manager.start(locator)
        assertEquals(listOf("Bluetooth is disabled"), events)
        events.clear()

        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        manager.start(locator)
        // Robolectric records the intent that start sent instead of running the service, so the
        // test builds the service from that intent and delivers start id 1 itself.
        val service = Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        // Runs the tasks posted to the main looper before the listener events are read.
        Fixture.idle()
        assertEquals("started ENABLED", events.first())
        assertEquals(locator, manager.active)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Pickup presence", shadowOf(notification).contentTitle)
        // The notification's content intent and its first action's intent must both be immutable
        // PendingIntents.
        assertEquals(listOf(true, true), listOf(notification.contentIntent, notification.actions[0].actionIntent).map { shadowOf(it).isImmutable })

        // one advertising set, whose manufacturer data the service builds here
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
        // buildAdvertisingBytes is private, so it is invoked by reflection on the running service
        // to compare the exact manufacturer data.
        val advertised = PresenceService::class.java.getDeclaredMethod("buildAdvertisingBytes").apply { isAccessible = true }
            .invoke(service.get()) as ByteArray
        // The expected 24 bytes are a two-byte prefix, eight bytes equal to one half of uuid, the
        // eight identifier bytes and six more bytes.
        assertArrayEquals(byteArrayOf(0xBE.toByte(), 0xAC.toByte()) + "123456789abcdef0".hexAsByteArray() + identifier +
            byteArrayOf(0, 2, 0, 0, -70, 80), advertised)

        // The private gattServer field gives the server whose shadow holds the registered callback
        // and the responses sent.
        val server = PresenceService::class.java.getDeclaredField("gattServer").apply { isAccessible = true }
            .get(service.get()) as BluetoothGattServer
        val callback = shadowOf(server).gattServerCallback
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // These characteristic UUIDs equal uuid with 1 and 2 added to its first group.
        val identifierChar = BluetoothGattCharacteristic(UUID.fromString("12345679-9abc-def0-1234-56789abcdef0"), 0, 0)
        val payloadChar = BluetoothGattCharacteristic(UUID.fromString("1234567a-9abc-def0-1234-56789abcdef0"), 0, 0)
        callback.onCharacteristicReadRequest(device, 1, 0, identifierChar)
        callback.onCharacteristicReadRequest(device, 2, 0, payloadChar)
        // A read of the identifier characteristic must answer advertisement bytes 2 to 21, leaving
        // out the prefix and the last two bytes; a read of the payload characteristic must answer
        // the UTF-8 bytes of "hello"; responses are compared in request order.
        assertEquals(listOf(advertised.copyOfRange(2, 22).toList(), "hello".toByteArray().toList()),
            shadowOf(server).responses.map { it.toList() })

        events.clear()
        // Each write sends one byte: 1, 3 and 2 are expected to give the updates CONFIRMED,
        // PRESENT and ERROR, leaving the locator in SUCCESS, PRESENT and ERROR.
        listOf(1, 3, 2).forEach {
            // The arguments are request id 3, not a prepared write, a response needed, and offset
            // 0.
            callback.onCharacteristicWriteRequest(device, 3, identifierChar, false, true, 0, byteArrayOf(it.toByte()))
        }
        assertEquals(listOf("CONFIRMED SUCCESS", "PRESENT PRESENT", "ERROR ERROR"), events)

        events.clear()
        // stop works through another intent, which the test delivers to the same service as start
        // id 2.
        manager.stop()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(listOf("stopped DISABLED"), events)
        assertNull(manager.active)
        // After stop no advertising set remains and the GATT server is closed, while onStopped
        // reports DISABLED and the manager holds no active locator.
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount)
        assertTrue(shadowOf(server).isClosed)
    }

    @Test
    fun noMultipleAdvertisementSupport() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // This is the only setup change from the success path, and the first event must then be
        // this failure.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
        manager.start(create(identifier, null).first!!.apply { listener = this@PresenceTest.listener })
        Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("Could not start connectable", events.first())
    }
}
