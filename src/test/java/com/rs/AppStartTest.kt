/*
 * Checks that the app starts with its plugin in place and that the resources it relies on resolve.
 * One test builds MainActivity through the bridge helper, finds the plugin instance Cordova
 * created and sends an action the plugin does not know; the other looks up strings and drawables
 * from the app and its libraries.
 */
package com.rs

import com.obtenor.amigosrs.R
import org.apache.cordova.PluginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun cordovaCreatesThePluginFromConfigXml() {
        val bridge = Bridge()
        val plugin = bridge.appView.pluginManager.getPlugin("CDVFlyBuy")
        assertTrue(plugin is CDVFlyBuy)
        assertNotNull((plugin as CDVFlyBuy).cdv)
        // an action the plugin does not know is refused by Cordova
        val id = bridge.exec("noSuchAction")
        // Statuses are compared by ordinal because the bridge frames carry the status as a number.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, bridge.await(id).status)
    }

    @Test
    fun resourcesResolve() {
        val app = RuntimeEnvironment.getApplication()
        listOf("customer_create_error", "customer_login_error", "order_redemption_code_error", "order_claim_error",
            "order_id_error", "order_not_found", "notify_token_error", "flybuy_sdk_error", "flybuy_sdk_no_connection",
            "flybuy_sdk_update", "flybuy_sdk_no_error").forEach {
            // getIdentifier returns 0 for a name it cannot find, so every listed string must exist
            // in the app package; the name serves as the failure message.
            assertNotEquals(it, 0, app.resources.getIdentifier(it, "string", app.packageName))
        }
        // The argument 3 is substituted into the library's format string.
        assertEquals("Too many sites: at most 3.",
            app.getString(com.radiusnetworks.flybuy.sdk.notify.R.string.error_flybuy_geofence_too_many_sites, 3))
        assertNotNull(app.getDrawable(com.radiusnetworks.flybuy.sdk.presence.R.drawable.ic_action_stop_flybuy_presence_service))
        assertNotNull(app.getDrawable(R.drawable.ic_stat_flybuy_notify))
    }
}
