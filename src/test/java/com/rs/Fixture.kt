package com.rs

import android.app.Activity
import android.os.Looper
import android.webkit.JsPromptResult
import com.obtenor.amigosrs.MainActivity
import com.obtenor.amigosrs.R
import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.room.database.AppDatabase
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.engine.SystemWebView
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.FlyBuyServer
import java.io.FileReader
import java.net.URI
import java.util.concurrent.CountDownLatch

/** Shared by the tests and the start: the stand-in, a clean SDK, and Cordova's JS bridge. */
object Fixture {
    /**
     * FlyBuyServer answers 401 to any request whose token differs from the appToken of the seed
     * file.
     */
    const val APP_TOKEN = "sample-app-token"
    private var server: FlyBuyServer? = null

    /** A fresh stand-in from [seed], on the port that the app's URL resource names. */
    fun server(seed: String = "stubs/sample-seed.json"): FlyBuyServer {
        // The new server binds the same port, which fails while the old one still holds it.
        server?.stop()
        // A URL without an explicit port gives -1 here, which InetSocketAddress rejects.
        val port = URI(RuntimeEnvironment.getApplication().getString(R.string.flybuy_base_url)).port
        // The seed path is relative to the test JVM's working directory.
        return FlyBuyServer.start(port, FileReader(seed)).also { server = it }
    }

    /** A fresh stand-in, an empty cache and no customer signed in. */
    fun reset(seed: String = "stubs/sample-seed.json"): FlyBuyServer {
        val stub = server(seed)
        // Cache, customer token and permission state are cleared by hand so one test's customer
        // cannot carry into the next.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables()
        FlyBuyApi.customerApiToken = ""
        FlyBuyCore.lastLocationPermissionState = null
        return stub
    }

    /** [reset], then the core configured as the plugin configures it. */
    fun core(seed: String = "stubs/sample-seed.json"): FlyBuyServer =
        reset(seed).also { FlyBuyCore.configure(RuntimeEnvironment.getApplication(), APP_TOKEN) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that other threads finish. */
    fun waitFor(done: () -> Boolean) {
        // After 10 s this gives up silently; callers must check the condition themselves.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        // One last pass runs callbacks posted by the work that just finished.
        idle()
    }

    /** Runs [call] and waits for the result that it hands to its callback. */
    fun <T> await(call: ((T?, SdkError?) -> Unit) -> Unit): Pair<T?, SdkError?> {
        // If call answers synchronously the latch is already at zero and waitFor returns at once.
        val latch = CountDownLatch(1)
        var result: Pair<T?, SdkError?> = null to null
        call { value, error ->
            result = value to error
            latch.countDown()
        }
        waitFor { latch.count == 0L }
        // Fails with "no answer" when the 10 s wait ran out.
        check(latch.count == 0L) { "no answer" }
        return result
    }
}

/** A PluginResult as the bridge hands it to JS: status, keepCallback and the encoded message. */
data class BridgeResult(val callbackId: String, val status: Int, val keepCallback: Boolean, val message: String)

/** The JS side of Cordova: cordova.exec() through the prompt bridge of the app's web view. */
class Bridge(val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
    /**
     * appView is private in CordovaActivity, so it is read by reflection.
     */
    val appView = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }
        .get(activity) as CordovaWebView
    private val webView = appView.view as SystemWebView
    private val chrome = shadowOf(webView).webChromeClient
    /**
     * Cordova answers gap_init with the bridge secret that every later gap: and gap_poll: prompt
     * must carry. Initializers run in order, so this must stay below webView and chrome.
     */
    private val secret = prompt("", "gap_init:0")
    private val pending = ArrayList<BridgeResult>()
    private var nextId = 0

    private fun prompt(message: String, defaultValue: String): String {
        val result = JsPromptResult { }
        chrome.onJsPrompt(webView, appView.url, message, defaultValue, result)
        // A null answer becomes "", which decode reads as no frames.
        return result.stringResult ?: ""
    }

    /** Calls [action] of the plugin and answers the callback id. */
    fun exec(action: String, args: JSONArray = JSONArray()): String {
        val id = "CDVFlyBuy${nextId++}"
        // The gap: value is [secret, service, action, callbackId] and the prompt message holds the
        // arguments; the answer may already hold queued results.
        decode(prompt(args.toString(), "gap:" + JSONArray().put(secret.toInt()).put("CDVFlyBuy").put(action).put(id)))
        return id
    }

    private fun poll() = decode(prompt("", "gap_poll:$secret"))

    /** Waits for the next result for [callbackId]. */
    fun await(callbackId: String): BridgeResult {
        // Results for other ids stay in pending for their own await.
        Fixture.waitFor { poll(); pending.any { it.callbackId == callbackId } }
        val result = pending.firstOrNull { it.callbackId == callbackId } ?: error("no result for $callbackId")
        pending.remove(result)
        return result
    }

    /** Every result that arrives within [ms]. */
    fun drain(ms: Long = 300): List<BridgeResult> {
        // Always waits the full time, even when nothing arrives.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Fixture.idle()
            poll()
            Thread.sleep(10)
        }
        return pending.toList().also { pending.clear() }
    }

    /**
     * Robolectric keeps the last request after it is answered; remembering it by identity stops
     * the same request from being answered twice.
     */
    private var answered: Any? = null

    /** Waits for the plugin's next permission request and answers it as the system would. */
    fun answerPermissions(grant: Boolean) {
        Fixture.waitFor { shadowOf(activity as Activity).lastRequestedPermission.let { it != null && it !== answered } }
        val request = shadowOf(activity as Activity).lastRequestedPermission
        answered = request
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 })
    }

    /** Reads the queue's "<length> <message>" frames; a result frame is "S|F keep status callbackId payload". */
    private fun decode(encoded: String) {
        // For example "8 S01 c1 t" holds one frame: success, keepCallback false (the "0"), status
        // 1, callback id c1, message "t".
        var rest = encoded
        while (rest.isNotEmpty()) {
            val space = rest.indexOf(' ')
            val length = rest.substring(0, space).toInt()
            val frame = rest.substring(space + 1, space + 1 + length)
            rest = rest.substring(space + 1 + length)
            // Other frames are JavaScript for the page to run and are skipped.
            if (frame[0] == 'S' || frame[0] == 'F') {
                val head = frame.split(' ', limit = 3)
                // A frame with no message part gives "".
                pending.add(BridgeResult(head[1], head[0].substring(2).toInt(), head[0][1] == '1', head.getOrElse(2) { "" }))
            }
        }
    }
}
