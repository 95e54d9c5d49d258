/*
 * Callbacks through which PresenceManager reports a locator's start, state updates, failures and
 * stop to the app.
 */
package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

interface LocatorListener {
    fun onStarted(locator: PresenceLocator)
    fun onUpdate(locator: PresenceLocator, state: LocatorState)
    fun onFailure(locator: PresenceLocator, errorCode: SdkError)
    fun onStopped(locator: PresenceLocator)
}
