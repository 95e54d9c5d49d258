/*
 * Drives every FlyBuyClient call against the stub server that Fixture.core returns, checking both
 * successful bodies and error codes. Customer calls authenticate with the token held in
 * FlyBuyApi.customerApiToken, and signUp sets that token. Each test changes shared client state
 * (tokens, app version, base URL) in a set order, so later calls depend on earlier ones.
 */
package com.radiusnetworks.flybuy.api

import com.radiusnetworks.flybuy.api.client.FlyBuyClient
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequestData
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequestData
import com.radiusnetworks.flybuy.api.model.LoginRequest
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.api.network.common.ApiErrorResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.rs.Fixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * The stub server is replaced before each test, and tests read its recorded state, such as
     * events and reset tokens.
     */
    private lateinit var stub: stub.FlyBuyServer

    @Before
    fun setUp() {
        stub = Fixture.core()
    }

    /**
     * Casts to a success, so an error response throws and fails the test. A null body fails it
     * through !!.
     */
    private fun <T> ok(response: ApiResponse<T>): T = (response as ApiSuccessResponse<T>).body!!

    /**
     * The reverse of ok: a success response fails the cast.
     */
    private fun <T> failed(response: ApiResponse<T>): ApiErrorResponse<T> = response as ApiErrorResponse<T>

    /**
     * Besides creating the customer, this stores its token, so every later customer call acts as
     * this customer. Calling it again with another name switches the acting customer.
     */
    private fun signUp(name: String = "Ana") =
        ok(FlyBuyClient.createCustomer(CreateCustomerRequest(CustomerInfo(name = name), true, true))).data!!
            .also { FlyBuyApi.customerApiToken = it.apiToken!! }

    @Test
    fun appAndSites() {
        assertEquals(2, ok(FlyBuyClient.getApp()).data!!.notifyMaxSites)
        // A text query for "belem" matches only site 2.
        assertEquals(listOf(2), ok(FlyBuyClient.getSitesByQuery("belem", null, null)).data!!.map { it.id })
        assertEquals(listOf(4), ok(FlyBuyClient.getSitesByQuery(null, 2, 3)).data!!.map { it.id })
        // within 10 km of site 1, nearest first; Porto is out of range
        assertEquals(listOf(1, 2, 3), ok(FlyBuyClient.getSitesByLocation(38.71, -9.14, 10000f, 1, 10)).data!!.map { it.id })
        // Page 2 with 2 per page skips the first two of the three nearby sites, [1, 2], and leaves
        // [3].
        assertEquals(listOf(3), ok(FlyBuyClient.getSitesByLocation(38.71, -9.14, 10000f, 2, 2)).data!!.map { it.id })
    }

    @Test
    fun customerAccount() {
        val created = signUp()
        assertEquals("Ana", created.name)
        // A blank name is refused with 422, and the body carries the validation message.
        val refused = failed(FlyBuyClient.createCustomer(CreateCustomerRequest(CustomerInfo(name = ""), true, true)))
        assertEquals(422, refused.code)
        assertTrue(refused.body!!.contains("Name can't be blank"))

        // Signing up with an email attaches credentials to the customer already holding the token,
        // so the id stays the same.
        assertEquals(created.id, ok(FlyBuyClient.signUp(SignUpCustomerRequest("ana@example.org", "secret1"))).data!!.id)
        assertEquals(created.id, ok(FlyBuyClient.login(LoginRequest("ana@example.org", "secret1"))).data!!.id)
        assertEquals(401, failed(FlyBuyClient.login(LoginRequest("ana@example.org", "wrong"))).code)

        assertTrue(FlyBuyClient.requestNewPassword(RequestNewPasswordRequest("ana@example.org")) is ApiSuccessResponse)
        // The stub exposes the reset token it issued, which stands in for the email a real
        // customer would read.
        val token = stub.resetTokenFor("ana@example.org")
        // An unknown reset token is refused with 422 before the real one is used.
        assertEquals(422, failed(FlyBuyClient.setNewPassword(SetNewPasswordRequest("bad", "secret2"))).code)
        ok(FlyBuyClient.setNewPassword(SetNewPasswordRequest(token, "secret2")))
        // This login only works after the reset above, since the password is now secret2.
        ok(FlyBuyClient.login(LoginRequest("ana@example.org", "secret2")))

        // The update sends only carColor, and the name from sign-up is kept.
        val updated = ok(FlyBuyClient.updateCustomer(UpdateCustomerRequest(CustomerInfo(carColor = "red")))).data!!
        assertEquals("Ana" to "red", updated.name to updated.carColor)
        assertEquals("red", ok(FlyBuyClient.getCustomer()).data!!.carColor)
        assertEquals("ana@example.org", ok(FlyBuyClient.getCustomer()).data!!.email)
    }

    @Test
    fun ordersAndEvents() {
        signUp()
        val info = CustomerInfo(name = "Ana", licensePlate = "AA-00-BB")
        // The order is created at site 3, whose name the stub gives as "Oriente", with the pickup
        // type echoed back.
        val created = ok(FlyBuyClient.createOrder(CreateOrderRequestData(3, "p-1", info, "curbside"))).data!!
        assertEquals("Oriente" to "curbside", created.site.name to created.pickupType)
        // Site 99 does not exist on the stub, so creation is refused with 422.
        assertEquals(422, failed(FlyBuyClient.createOrder(CreateOrderRequestData(99, null, info))).code)

        assertEquals(101, ok(FlyBuyClient.getOrder("AMG101")).data!!.id)
        assertEquals(404, failed(FlyBuyClient.getOrder("NOPE")).code)
        // Claiming attaches the given customer info, so the license plate shows on the returned
        // order.
        val claimed = ok(FlyBuyClient.claimOrder("AMG101", ClaimOrderRequestData(info, "pickup"))).data!!
        assertEquals("AA-00-BB", claimed.customer!!.licensePlate)
        // Ids are sorted because the test does not rely on the server's ordering.
        assertEquals(listOf(101, created.id), ok(FlyBuyClient.getOrders()).data!!.map { it.id }.sorted())

        val updated = ok(FlyBuyClient.updateOrder("101", UpdateOrderRequestData(customerState = "waiting"))).data!!
        assertEquals("waiting", updated.customerState)
        // Order 102 cannot be updated by this customer, and the client reports 404.
        assertEquals(404, failed(FlyBuyClient.updateOrder("102", UpdateOrderRequestData(state = "gone"))).code)
        assertTrue(FlyBuyClient.postOrderEvent(OrderEventRequestData(101, "permission_update", "denied")) is ApiSuccessResponse)
        // single() also checks that exactly one event was recorded.
        assertEquals("permission_update", stub.events.single().get("eventType").asString)

        // another customer cannot claim it
        signUp("Bruno")
        // The token now belongs to Bruno, and a second claim of AMG101 is refused with 422.
        assertEquals(422, failed(FlyBuyClient.claimOrder("AMG101", ClaimOrderRequestData(info, null))).code)
    }

    @Test
    fun failuresWithoutTokensOrServer() {
        // A blank token gives 401 with a null body. Since no event was recorded, nothing here
        // depends on the server.
        FlyBuyApi.customerApiToken = " "
        val local = failed(FlyBuyClient.getOrders())
        assertEquals(401 to null, local.code to local.body)
        assertEquals(0, stub.events.size)
        // A non-blank but unknown token reaches the server, which refuses it with 401.
        FlyBuyApi.customerApiToken = "unknown"
        assertEquals(401, failed(FlyBuyClient.getCustomer()).code)
        FlyBuyApi.appToken = "wrong"
        assertEquals(401, failed(FlyBuyClient.getApp()).code)
        // The app token is restored first, so the next 425 can only come from the app version
        // "4.9".
        FlyBuyApi.appToken = Fixture.APP_TOKEN
        FlyBuyApi.appVersion = "4.9"
        assertEquals(425, failed(FlyBuyClient.getApp()).code)

        // Port 1 on localhost has no listener. The error therefore carries an IOException instead
        // of an HTTP code, and any later call in this test would fail the same way.
        FlyBuyClient.setBaseUrl("http://127.0.0.1:1/")
        assertTrue(failed(FlyBuyClient.getApp()).error is IOException)
    }
}
