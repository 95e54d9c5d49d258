package com.radiusnetworks.flybuy.sdk.data.customer

/**
 * What the store needs to know to hand an order over: who picks it up and in which car.
 */
data class CustomerInfo(
    var name: String? = null,
    var phone: String? = null,
    var carType: String? = null,
    var carColor: String? = null,
    var licensePlate: String? = null,
)
