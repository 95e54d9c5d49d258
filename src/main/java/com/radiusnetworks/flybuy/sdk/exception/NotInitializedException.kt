/*
 * Thrown when an SDK part is used before its named initialization method runs.
 */
package com.radiusnetworks.flybuy.sdk.exception

class NotInitializedException(className: String, initializationMethod: String) : IllegalStateException(
    "$className has not been initialized. Make sure to call $initializationMethod before calling this method."
)
