package com.radiusnetworks.flybuy.sdk.jobs

/**
 * Outcome of a call that failed: the server answered with an error, or it could not be reached.
 */
enum class ResponseEventType {
    /**
     * The server replied with an error code, such as 422 or 425.
     */
    FAILED,
    /**
     * No reply arrived, for example because the server was stopped.
     */
    NO_CONNECTION,
}
