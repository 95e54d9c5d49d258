/*
 * Kinds of presence failure, each carrying a fixed message returned by getMessage.
 */
package com.radiusnetworks.flybuy.sdk.presence;

public enum PresenceErrorType {
    INVALID_PRESENCE_IDENTIFIER_LENGTH("Invalid presence identifier length. Expecting length of 8."),
    INVALID_PAYLOAD_LENGTH("Invalid payload length. Cannot exceed 32 bytes."),
    UNABLE_TO_CREATE_LOCATOR("Unable to create locator. Presence UUID has not be configured."),
    FAILED_TO_START_ADVERTISING("Failed to start advertising."),
    COULD_NOT_START_CONNECTABLE("Could not start connectable"),
    BLUETOOTH_IS_DISABLED("Bluetooth is disabled");

    /**
     * Set once per constant by the constructor. The texts state limits such as an identifier
     * length of 8 and a payload of at most 32 bytes.
     */
    private final String message;

    PresenceErrorType(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return this.message;
    }
}
