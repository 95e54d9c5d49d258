package com.radiusnetworks.flybuy.sdk.data.location

/**
 * How far the user lets the app use the device's location.
 */
enum class LocationPermissionState {
    /**
     * Names are sent to the server lowercased, such as "when_in_use", so renaming a constant
     * changes the API value.
     */
    DENIED,
    WHEN_IN_USE,
    ALWAYS,
}
