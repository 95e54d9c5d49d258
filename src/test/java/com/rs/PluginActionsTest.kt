/*
 * Drives the plugin's actions the way JavaScript would, through the bridge helper, against the
 * in-process server that setUp reseeds for each test. setUp also sets maxSites to 5, builds
 * MainActivity, configures the plugin with the app token, and drains the replies so that later
 * awaits see only their own results. Each check reads a result's status ordinal and its
 * Cordova-encoded message: ok parses a JSON object, ids lists the id of each object in an array,
 * and error strips the string tag. Location permission is either set on the application beforehand
 * or answered through the activity's permission request while an action waits.
 */
package com.rs

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import org.apache.cordova.PluginResult.Status
import org.json.JSONArray
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.FlyBuyServer

@RunWith(RobolectricTestRunner::class)
class PluginActionsTest {
    private lateinit var stub: FlyBuyServer
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        stub = Fixture.reset()
        // This is set before configure so that configureSetsUpTheCoreAndTheManagers can see
        // configure replace it.
        NotifyManager.getInstance().maxSites = 5
        bridge = Bridge()
        bridge.exec("configure", JSONArray("""[{"token":"${Fixture.APP_TOKEN}"}]"""))
        bridge.drain()
    }

    /**
     * Sends one action and waits for its first result; results for other callback ids stay queued
     * in the bridge.
     */
    private fun call(action: String, args: String = "[]") = bridge.await(bridge.exec(action, JSONArray(args)))

    private fun ok(result: BridgeResult): JSONObject {
        assertEquals(result.message, Status.OK.ordinal, result.status)
        return JSONObject(result.message)
    }

    private fun ids(result: BridgeResult) = JSONArray(result.message).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    private fun error(result: BridgeResult): String {
        assertEquals(Status.ERROR.ordinal, result.status)
        // Cordova tags a string message with a leading s, so error texts are compared without it.
        return result.message.removePrefix("s")
    }

    private fun location(grant: Boolean) = shadowOf(RuntimeEnvironment.getApplication()).run {
        if (grant) grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        else denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
    }

    private fun signIn(): JSONObject {
        location(true)
        return ok(call("createCustomer", """[{"name":"Ana","phone":"555","carColor":"blue"}]"""))
    }

    @Test
    fun configureSetsUpTheCoreAndTheManagers() {
        // Polls until maxSites moves from setUp's 5 to 2, the value configure is expected to set.
        Fixture.waitFor { NotifyManager.getInstance().maxSites == 2 }
        assertEquals(2, NotifyManager.getInstance().maxSites)
        assertEquals(Fixture.APP_TOKEN, FlyBuyApi.appToken)
        // A configure argument without a token is rejected with this text, and a later valid
        // configure still succeeds.
        assertEquals("No value for token", error(call("configure", "[{}]")))
        assertEquals(Status.OK.ordinal, call("configure", """[{"token":"${Fixture.APP_TOKEN}"}]""").status)
    }

    @Test
    fun customerActions() {
        // No location permission has been granted yet, so createCustomer asks for it; denying the
        // request gives ILLEGAL_ACCESS_EXCEPTION.
        val asked = bridge.exec("createCustomer", JSONArray("""[{"name":"Ana"}]"""))
        bridge.answerPermissions(false)
        assertEquals(Status.ILLEGAL_ACCESS_EXCEPTION.ordinal, bridge.await(asked).status)

        val granted = bridge.exec("createCustomer", JSONArray("""[{"name":"Ana","phone":"555","carColor":"blue"}]"""))
        // Granting resumes the same pending call, and its reply carries the new customer.
        bridge.answerPermissions(true)
        val customer = ok(bridge.await(granted))
        assertEquals("Ana" to "blue", customer.getString("name") to customer.getString("carColor"))
        assertEquals(customer.getInt("id"), ok(call("currentCustomer")).getInt("id"))
        // Cordova encodes a boolean true as "t".
        assertEquals("t", call("logout").message)
        // no customer any more: a JSON null
        assertEquals(Status.OK.ordinal to "N", call("currentCustomer").let { it.status to it.message })
        // The apiToken from the create reply signs the customer back in; an unknown token gives
        // the server's 401 message behind the plugin's prefix.
        assertEquals("Ana", ok(call("loginWithToken", """["${customer.getString("apiToken")}"]""")).getString("name"))
        assertEquals("Pickup error: Invalid customer token", error(call("loginWithToken", """["nobody"]""")))
    }

    @Test
    fun orderActions() {
        signIn()
        // from the bridge's own thread, as Cordova calls: both handlers wait for the UI thread
        var calls = "" to ""
        thread {
            calls = bridge.exec("observeOrder", JSONArray("[101]")) to
                bridge.exec("claimOrder", JSONArray("""["AMG101", {"name":"Ana","licensePlate":"XY-1"}]"""))
        }.join()
        val (observer, claim) = calls
        // The claim reply is awaited first; the observer then receives the claimed order with the
        // licence plate sent in the claim data.
        assertEquals(101, ok(bridge.await(claim)).getInt("id"))
        assertEquals("XY-1", ok(bridge.await(observer)).getJSONObject("customer").getString("licensePlate"))
        assertEquals(listOf(101), ids(call("fetchOrders")))
        // another order is not pushed to the observer
        assertEquals("Belem", ok(call("fetchOrder", """["AMG102"]""")).getJSONObject("site").getString("name"))
        // Nothing else is queued: fetching another order pushed nothing to the observer of 101.
        assertEquals(emptyList<BridgeResult>(), bridge.drain())

        // a cached open order is pushed as soon as it is observed
        val observer2 = bridge.exec("observeOrder", JSONArray("[101]"))
        assertEquals(101, ok(bridge.await(observer2)).getInt("id"))

        assertEquals("waiting", ok(call("updateOrderCustomerState", """[101, "waiting"]""")).getString("customerState"))
        assertEquals("ready", ok(call("updateOrderState", """[101, "ready"]""")).getString("state"))
        assertEquals(5, ok(call("rateOrder", "[101, 5]")).getInt("customerRatingValue"))
        // The server's stored order confirms that the customer state and the rating were sent, not
        // only returned.
        assertEquals("waiting" to 5, stub.orderByCode("AMG101").let { it["customerState"].asString to it["customerRatingValue"].asInt })

        // This reply is never awaited; the test polls the single cached order instead, then checks
        // that the server stored the token.
        bridge.exec("updatePushToken", JSONArray("""["push-1"]"""))
        Fixture.waitFor { FlyBuyCore.orders.all.single().pushToken == "push-1" }
        assertEquals("push-1", stub.orderByCode("AMG101")["pushToken"].asString)
        assertEquals("Push token is missing.", error(call("updatePushToken")))

        // The "open" filter drops the order once it is completed, while a call with no filter
        // still returns it.
        assertEquals(listOf(101), ids(call("getCachedOrders", """["open"]""")))
        ok(call("updateOrderState", """[101, "completed"]"""))
        assertEquals(emptyList<Int>(), ids(call("getCachedOrders", """["open"]""")))
        assertEquals(listOf(101), ids(call("getCachedOrders")))

        // Draining first clears the queued results, so the next await gets the message sent after
        // the notification: a boolean false on the second observer's callback.
        bridge.drain()
        bridge.exec("handleRemoteNotification", JSONArray("""[{"order_id": 101, "state": "ready"}]"""))
        assertEquals("f", bridge.await(observer2).message)
    }

    @Test
    fun grantForAFetchResumesIt() {
        signIn()
        // Permission is revoked after sign-in, so fetchOrder asks again; granting resumes the
        // fetch, whose reply for 102 has no customerId.
        location(false)
        val id = bridge.exec("fetchOrder", JSONArray("""["AMG102"]"""))
        bridge.answerPermissions(true)
        val order = ok(bridge.await(id))
        assertEquals(102 to false, order.getInt("id") to order.has("customerId"))
    }

    @Test
    fun errorTexts() {
        // Location is granted first, so none of these calls stops at a permission request.
        location(true)
        assertEquals("Customer data is missing.", error(call("createCustomer")))
        assertEquals("Customer token is missing.", error(call("loginWithToken")))
        assertEquals("Redemption code is missing.", error(call("fetchOrder")))
        assertEquals("Order claim data is missing.", error(call("claimOrder")))
        listOf("observeOrder", "updateOrderCustomerState", "updateOrderState", "rateOrder").forEach {
            assertEquals("Order id is missing.", error(call(it)))
        }
        assertEquals("Pickup error: Name can't be blank", error(call("createCustomer", """[{"name":""}]""")))
        assertEquals("Pickup error: Order not found", error(call("fetchOrder", """["NOPE"]""")))
        // With appVersion set to 4.0, the fetch is expected to fail with the update text.
        FlyBuyApi.appVersion = "4.0"
        assertEquals("Pickup error: please update the app.", error(call("fetchOrder", """["AMG101"]""")))
        // With the server stopped the request cannot connect, and the plugin reports the
        // no-connection text.
        stub.stop()
        assertEquals("Pickup error: no connection to the server.", error(call("fetchOrder", """["AMG101"]""")))
    }
}
