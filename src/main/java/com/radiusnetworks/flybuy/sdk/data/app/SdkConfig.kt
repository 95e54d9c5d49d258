/*
 * Holds SDK settings taken from server app data, and converts an AppData response into them.
 */
package com.radiusnetworks.flybuy.sdk.data.app

import com.radiusnetworks.flybuy.api.model.AppData

data class SdkConfig(
    val appUpgrade: AppUpgrade?,
    val nearbySitesFeatureUrl: String?
)

/**
 * If upgrade is null, appUpgrade is null; nearbySitesFeatureUrl is copied unchanged.
 */
fun AppData.toSdkConfig(): SdkConfig {
    val upgrade = this.upgrade
    return SdkConfig(
        // An upgrade is only reported when all of its fields are present
        appUpgrade = listOf(
            upgrade?.required,
            upgrade?.url,
            upgrade?.message
        ).takeIf {
            it.all { value ->
                value != null
            }
        }?.let {
            // The !! assertions rely on the takeIf check above having seen each value non-null.
            AppUpgrade(
                required = upgrade?.required!!,
                url = upgrade.url!!,
                message = upgrade.message!!
            )
        },
        nearbySitesFeatureUrl = this.nearbySitesFeatureUrl
    )
}
