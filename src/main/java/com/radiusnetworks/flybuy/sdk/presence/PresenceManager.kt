package com.radiusnetworks.flybuy.sdk.presence

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.text.TextUtils

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder

import java.util.UUID

/**
 * Obtained through getInstance(); the Unit argument only fits SingletonHolder's constructor shape.
 */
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

    /**
     * Must run before start or stop, which read the lateinit context. The application context is
     * kept so no Activity is retained.
     */
    fun configure(context: Context, presenceUUID: UUID) {
        this.applicationContext = context.applicationContext
        this.presenceUUID = presenceUUID
        initialized = true
    }

    /**
     * Checks run in order: configured UUID, 8-byte identifier, payload of at most 32 bytes. The
     * callback gets exactly one of locator or error.
     */
    fun createLocatorWithIdentifier(
        presenceIdentifier: ByteArray,
        payload: String? = null,
        callback: (PresenceLocator?, SdkError?) -> Unit,
    ) {
        // Local copy lets the null check smart-cast the mutable property.
        val presenceUUID = presenceUUID
        if (presenceUUID == null) {
            @Suppress("LocalVariableName")
            val _error = PresenceError(PresenceErrorType.UNABLE_TO_CREATE_LOCATOR)
            callback(null, _error)
            return
        }
        if (presenceIdentifier.size != 8) {
            @Suppress("LocalVariableName")
            val _error = PresenceError(PresenceErrorType.INVALID_PRESENCE_IDENTIFIER_LENGTH)
            callback(null, _error)
            return
        }
        // Counts UTF-8 bytes, not characters, e.g. 11 three-byte characters (33 bytes) are
        // rejected.
        if (payload != null && payload.toByteArray().size > 32) {
            @Suppress("LocalVariableName")
            val _error = PresenceError(PresenceErrorType.INVALID_PAYLOAD_LENGTH)
            callback(null, _error)
            return
        }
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
        // With no adapter or Bluetooth off, the error goes to the locator and no service is
        // started.
        if (defaultAdapter == null || defaultAdapter.state != BluetoothAdapter.STATE_ON) {
            locator.state = PresenceState.ERROR
            locator.listener?.onFailure(locator, PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED))
            return
        }
        synchronized(activeLocatorMutex) {
            locatorToStart = locator
            PresenceService.ServiceLauncher.startWithLocator(applicationContext, locator)
        }
    }
    fun stop() {
        PresenceService.ServiceLauncher.requestStopAdvertising(applicationContext)
    }
}
