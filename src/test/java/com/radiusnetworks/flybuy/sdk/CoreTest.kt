/*
 * Tests FlyBuyCore's customer and order flows end to end against the stub server. Results come
 * through callbacks, which Fixture.await turns into a pair: the result in first, the SdkError in
 * second. The tests check that local state (the current customer, the cached orders and the API
 * token in FlyBuyApi) follows each server answer, including failures and a lost connection.
 */
package com.radiusnetworks.flybuy.sdk

import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.room.database.AppDatabase
import com.radiusnetworks.flybuy.sdk.data.room.domain.BeaconRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.OrderAndBeaconRegions
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType
import com.rs.Fixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.FlyBuyServer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private lateinit var stub: FlyBuyServer

    @Before
    fun setUp() {
        // Each test starts from the stub that Fixture.core returns, and some tests edit that
        // stub's order data directly.
        stub = Fixture.core()
    }

    /**
     * Creating a customer with both terms accepted signs them in as the current customer.
     */
    private fun signIn(name: String = "Ana"): Customer = Fixture.await<Customer> {
        FlyBuyCore.customer.create(CustomerInfo(name = name), true, true, null, null, it)
    }.first!!

    /**
     * Claiming stores the returned order in the cache that open and all read from.
     */
    private fun claim(code: String): Order = Fixture.await<Order> {
        FlyBuyCore.orders.claim(code, CustomerInfo(name = "Ana"), "pickup", it)
    }.first!!

    @Test
    fun customerSession() {
        val customer = signIn()
        assertEquals(customer, FlyBuyCore.customer.current)
        claim("AMG101")
        // a new start finds the stored customer and signs them in again
        FlyBuyApi.customerApiToken = ""
        FlyBuyCore.configure(RuntimeEnvironment.getApplication(), Fixture.APP_TOKEN)
        assertEquals(customer.apiToken, FlyBuyApi.customerApiToken)

        // logout reports only an error, so the adapter passes null as the result.
        Fixture.await<Unit> { cb -> FlyBuyCore.customer.logout { e -> cb(null, e) } }
        assertNull(FlyBuyCore.customer.current)
        // Logout also empties the order cache, not just the customer.
        assertEquals(emptyList<Order>(), FlyBuyCore.orders.all)
        assertEquals("", FlyBuyApi.customerApiToken)

        val (failed, error) = Fixture.await<Customer> { FlyBuyCore.customer.loginWithToken("nobody", it) }
        // A failed token login leaves both the current customer and the API token empty.
        assertEquals(null to 401, failed to error!!.code)
        assertEquals("", FlyBuyApi.customerApiToken)
        // The real token signs the same customer back in, and current follows.
        assertEquals(customer.id, Fixture.await<Customer> { FlyBuyCore.customer.loginWithToken(customer.apiToken!!, it) }.first!!.id)
        assertEquals(customer.id, FlyBuyCore.customer.current!!.id)
    }

    @Test
    fun openAndAllComeFromTheCache() {
        signIn()
        claim("AMG101")
        claim("AMG103")
        // AMG103 is claimed and cached but not open, so only 101 passes the isOpen filter.
        assertEquals(listOf(101), FlyBuyCore.orders.open.map { it.id })
        assertEquals(listOf(101, 103), FlyBuyCore.orders.all.map { it.id })
        // the server's answer replaces the cache
        stub.orderByCode("AMG101").addProperty("state", "cancelled")
        assertEquals(listOf(101, 103), Fixture.await<List<Order>> { FlyBuyCore.orders.fetch(it) }.first!!.map { it.id })
        // After the fetch, order 101 is cancelled and drops out of open. all still holds both
        // orders, with 101 first.
        assertEquals(emptyList<Int>(), FlyBuyCore.orders.open.map { it.id })
        assertEquals("cancelled", FlyBuyCore.orders.all.first().state)
    }

    @Test
    fun pushTokenAndPushMessages() {
        signIn()
        claim("AMG101")
        claim("AMG103")
        FlyBuyCore.onNewPushToken("device-1")
        // The push token is sent in the background, so the test polls until the cached open order
        // shows it.
        Fixture.waitFor { FlyBuyCore.orders.open.single().pushToken == "device-1" }
        assertEquals("device-1", stub.orderByCode("AMG101")["pushToken"].asString)
        // only open orders get it
        assertEquals(false, stub.orderByCode("AMG103").has("pushToken"))

        stub.orderByCode("AMG101").addProperty("state", "ready")
        // A message without order_id refreshes nothing, so the cached state stays "created" even
        // though the server now says "ready".
        Fixture.await<Unit> { cb -> FlyBuyCore.onMessageReceived(mapOf("state" to "ready")) { e -> cb(null, e) } }
        assertEquals("created", FlyBuyCore.orders.open.single().state)
        // With order_id 101, the order is fetched again and the cache takes the server's "ready".
        Fixture.await<Unit> { cb -> FlyBuyCore.onMessageReceived(mapOf("order_id" to "101")) { e -> cb(null, e) } }
        assertEquals("ready", FlyBuyCore.orders.open.single().state)
    }

    @Test
    fun errorsFromTheServer() {
        val refused: SdkError = Fixture.await<Customer> {
            // The second argument, false, declines the terms, and the server refuses with 422 and
            // a readable message.
            FlyBuyCore.customer.create(CustomerInfo(name = "Ana"), false, true, null, null, it)
        }.second!!
        assertEquals(Triple(ResponseEventType.FAILED, 422, "Terms of service must be accepted"),
            Triple(refused.type, refused.code, refused.userError()))
        // without a customer the client answers 401 itself
        assertEquals(401, Fixture.await<List<Order>> { FlyBuyCore.orders.fetch(it) }.second!!.code)
        FlyBuyApi.appVersion = "1.0"
        // App version "1.0" makes the stub answer 425 for the order lookup.
        assertEquals(425, Fixture.await<Order> { FlyBuyCore.orders.fetch("AMG101", it) }.second!!.code)
        stub.stop()
        // After the stub stops, the failure type changes from FAILED to NO_CONNECTION.
        assertEquals(ResponseEventType.NO_CONNECTION, Fixture.await<Order> { FlyBuyCore.orders.fetch("AMG101", it) }.second!!.type)
    }

    @Test
    fun beaconRegionDao() {
        signIn()
        // The orders are claimed first so that the joined query below has orders 101 and 103 to
        // attach regions to.
        claim("AMG101")
        claim("AMG103")
        val dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).beaconRegionDao()
        val uuid = UUID.randomUUID()
        // Null major and minor are stored and read back as null, so a region can match any value.
        dao.insertAll(BeaconRegion(uuid, 1, null, 101), BeaconRegion(uuid, 2, 7, 101), BeaconRegion(uuid, null, null, 103))
        val regions = dao.findBeaconRegionsForOrder(101)
        // Only order 101's two regions come back, in the order they were inserted.
        assertEquals(listOf(1 to null, 2 to 7), regions.map { it.major to it.minor })
        assertEquals(listOf(uuid, uuid), regions.map { it.uuid })

        var joined: List<OrderAndBeaconRegions> = emptyList()
        // The joined query is observed as LiveData, which updates off the calling thread, so the
        // test polls with waitFor.
        dao.getOrderAndBeaconRegions().observeForever { joined = it }
        Fixture.waitFor { joined.isNotEmpty() }
        // 101 has two regions and 103 has one. This shows that regions are grouped per order.
        assertEquals(mapOf(101 to 2, 103 to 1), joined.associate { it.order!!.id to it.beaconRegions.size })
        assertEquals("Centro", joined.first().order!!.site.name)

        // Deleting one region updates both the direct query and, a little later, the observed
        // join.
        dao.delete(regions.first())
        assertEquals(listOf(2), dao.findBeaconRegionsForOrder(101).map { it.major })
        Fixture.waitFor { joined.first().beaconRegions.size == 1 }
        assertEquals(mapOf(101 to 1, 103 to 1), joined.associate { it.order!!.id to it.beaconRegions.size })
        dao.deleteAll()
        // deleteAll removes every region, whichever order it belongs to.
        assertEquals(emptyList<BeaconRegion>(), dao.findBeaconRegionsForOrder(103))
    }
}
