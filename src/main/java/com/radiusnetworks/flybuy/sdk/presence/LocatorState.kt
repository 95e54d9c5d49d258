/*
 * States reported for the active locator, each mapped to a PresenceState.
 */
package com.radiusnetworks.flybuy.sdk.presence

enum class LocatorState {
    CONFIRMED,
    ERROR,
    PRESENT,
}
