package com.radiusnetworks.flybuy.sdk.data.app

/**
 * Both fields are nullable. A null appUpgrade means the response lacked a complete upgrade.
 */
data class SdkConfig(
    val appUpgrade: AppUpgrade?,
    val nearbySitesFeatureUrl: String?
)
