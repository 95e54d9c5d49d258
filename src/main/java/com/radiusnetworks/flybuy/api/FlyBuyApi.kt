package com.radiusnetworks.flybuy.api

/**
 * Credentials and app details that every API request carries.
 */
object FlyBuyApi {
    /**
     * The app's token, given to FlyBuyCore.configure.
     */
    @Volatile
    var appToken: String = ""

    /**
     * The signed-in customer's token; blank when no customer is signed in.
     */
    @Volatile
    var customerApiToken: String = ""

    /**
     * Sent as X-App-Version on every request. It is blank until configure runs, or when the
     * package has no versionName.
     */
    @Volatile
    var appVersion: String = ""
}
