package com.rs

import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start (see README): the stand-in seeded from -Dseed, MainActivity under Robolectric,
 * and the calls of -Dscript played through Cordova's JS bridge, printing every PluginResult.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Reads -Dseed and -Dscript, falling back to the sample files.
     */
    @Test
    fun run() {
        Fixture.reset(System.getProperty("seed", "stubs/sample-seed.json"))
        // Each step is [action, optional argument array, optional "grant" or "deny"].
        val script = JSONArray(File(System.getProperty("script", "stubs/sample-script.json")).readText())
        val bridge = Bridge()
        println("started ${bridge.activity.javaClass.name}, plugin ${bridge.appView.pluginManager.getPlugin("CDVFlyBuy")}")
        for (i in 0 until script.length()) {
            val step = script.getJSONArray(i)
            val id = bridge.exec(step.getString(0), step.optJSONArray(1) ?: JSONArray())
            println("> $id ${step.getString(0)} ${step.optJSONArray(1) ?: "[]"}")
            when (step.optString(2)) {
                "grant" -> bridge.answerPermissions(true)
                "deny" -> bridge.answerPermissions(false)
            }
            // Only results that arrive within 1.5 s are printed with this step; later ones print
            // with the next.
            print(bridge.drain(1500))
        }
        print(bridge.drain(2000))
    }

    private fun print(results: List<BridgeResult>) = results.forEach {
        // The status is an ordinal, so this depends on the order of PluginResult.Status.
        println("< ${it.callbackId} ${PluginResult.Status.values()[it.status]} keepCallback=${it.keepCallback} ${it.message}")
    }
}
