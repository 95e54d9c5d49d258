/*
 * Error callback that ignores whatever it receives, for callers that need no result.
 */
package com.radiusnetworks.flybuy.sdk.notify

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

internal class NoopSdkErrorCallback: (SdkError?) -> Unit {
    override fun invoke(error: SdkError?) {
        // no op
    }
}
