/*
 * Carries an app upgrade prompt: whether it is required, its link and its text.
 */
package com.radiusnetworks.flybuy.sdk.data.app

data class AppUpgrade(
    val required: Boolean,
    val url: String,
    val message: String
)
