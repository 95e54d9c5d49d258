/*
 * Single shared coordinator that builds locators, hands them to PresenceService and routes service
 * events back to the locator's listener. configure must run first: it stores the presence UUID and
 * application context, and calling start or stop before it throws because the context is lateinit.
 * start stages the locator in locatorToStart, and activateLocator promotes it to activeLocator.
 * The notify functions then update that locator's state and listener, and notifyLocatorStopped
 * clears it. activeLocatorMutex guards the handoff between the staged and the active locator.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.text.TextUtils

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder

import java.util.UUID

class PresenceManager private constructor(@Suppress("UNUSED_PARAMETER") arg: Unit) {
    companion object : SingletonHolder<PresenceManager, Unit>(::PresenceManager)

    internal var activeLocatorMutex = Any()
        private set
    private var initialized: Boolean = false
    private lateinit var applicationContext: Context
    var presenceUUID: UUID? = null
        private set
    internal var activeLocator: PresenceLocator? = null
    internal var locatorToStart: PresenceLocator? = null

    val active get() = activeLocator

    fun configure(context: Context, presenceUUID: UUID) {
        // Keeps the application context rather than the caller's, so an Activity passed here is
        // not retained.
        this.applicationContext = context.applicationContext
        this.presenceUUID = presenceUUID
        initialized = true
    }

    /**
     * Calls back synchronously exactly once with either a new locator or an error. The checks run
     * in this order: missing UUID, identifier not 8 bytes, then payload over 32 UTF-8 bytes.
     */
    fun createLocatorWithIdentifier(
        presenceIdentifier: ByteArray,
        payload: String? = null,
        callback: (PresenceLocator?, SdkError?) -> Unit,
    ) {
        // The local copy lets the nullable property smart-cast and keeps one value for the whole
        // call.
        val presenceUUID = presenceUUID
        if (presenceUUID == null) {
            callback(null, PresenceError(PresenceErrorType.UNABLE_TO_CREATE_LOCATOR))
            return
        }
        if (presenceIdentifier.size != 8) {
            callback(null, PresenceError(PresenceErrorType.INVALID_PRESENCE_IDENTIFIER_LENGTH))
            return
        }
        // Counts encoded bytes, not characters: 32 ASCII characters pass, but 11 three-byte
        // characters (33 bytes) fail.
        if (payload != null && payload.toByteArray().size > 32) {
            callback(null, PresenceError(PresenceErrorType.INVALID_PAYLOAD_LENGTH))
            return
        }
        // Null and empty payloads both give major 0x00, a non-empty one gives 0x02, and minor is
        // always 0.
        callback(
            PresenceLocator(
                presenceUUID = presenceUUID,
                presenceIdentifier = presenceIdentifier,
                major = PresenceLocator.combineFlags(
                    broadcast = false,
                    hasPayload = !TextUtils.isEmpty(payload),
                    gatt = false,
                ),
                minor = 0x0000,
                payload = payload ?: "",
            ),
            null,
        )
    }

    fun start(locator: PresenceLocator) {
        @Suppress("DEPRECATION")
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
        // With no adapter, or Bluetooth not fully on, the failure goes straight to this locator's
        // listener, because it is not active yet, and no service is started.
        if (defaultAdapter == null || defaultAdapter.state != BluetoothAdapter.STATE_ON) {
            locator.state = PresenceState.ERROR
            locator.listener?.onFailure(locator, PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED))
            return
        }
        synchronized(activeLocatorMutex) {
            // A second start before activation replaces the staged locator.
            locatorToStart = locator
            PresenceService.ServiceLauncher.startWithLocator(applicationContext, locator)
        }
    }
    fun stop() {
        // Only sends a request; the listener hears onStopped when notifyLocatorStopped runs.
        PresenceService.ServiceLauncher.requestStopAdvertising(applicationContext)
    }
}

/**
 * Extension function to activate the locator in the presence manager
 */
fun PresenceManager.activateLocator() {
    synchronized(activeLocatorMutex) {
        // The staged value becomes active even if it is null, which clears any previous active
        // locator.
        activeLocator = locatorToStart
        locatorToStart = null
    }
}

/**
 * Extension function to notify the locator of failure
 */
fun PresenceManager.notifyLocatorFailure(error: SdkError) {
    // Before activateLocator or after a stop, activeLocator is null and the error is dropped.
    activeLocator?.apply {
        state = PresenceState.ERROR
        listener?.onFailure(this, error)
    }
}

/**
 * Extension function to notify the locator of state updates
 */
fun PresenceManager.notifyLocatorUpdate(state: LocatorState) {
    activeLocator?.apply {
        // Each reported state sets the locator's matching state.
        when (state) {
            LocatorState.CONFIRMED -> {
                this.state = PresenceState.SUCCESS
            }
            LocatorState.PRESENT -> {
                this.state = PresenceState.PRESENT
            }
            LocatorState.ERROR -> {
                this.state = PresenceState.ERROR
            }
        }
        // The listener receives the raw LocatorState after the matching PresenceState has been
        // set.
        this.listener?.onUpdate(this, state)
    }
}

/**
 * Extension function to notify the locator that it has started.
 */
fun PresenceManager.notifyLocatorStarted() {
    activeLocator?.apply {
        this.state = PresenceState.ENABLED
        this.listener?.onStarted(this)
    }
}

/**
 * Extension function to notify the locator that it has stopped and clear the active locator
 */
fun PresenceManager.notifyLocatorStopped() {
    synchronized(activeLocatorMutex) {
        // State and listener are updated before the reference is cleared, all under the lock, so
        // activateLocator cannot swap locators midway.
        activeLocator?.apply {
            this.state = PresenceState.DISABLED
            this.listener?.onStopped(this)
        }
        activeLocator = null
    }
}
