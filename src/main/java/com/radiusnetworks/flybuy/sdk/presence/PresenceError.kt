/*
 * Wraps a PresenceErrorType as a failed SDK error whose code is the type's ordinal; description()
 * turns that code back into the type's message.
 */
package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.GenericSdkError
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType

internal class PresenceError(
  type: PresenceErrorType
) : GenericSdkError<PresenceErrorType>(
    title = ResponseEventType.FAILED,
    code = type.ordinal,
    meta = mapOf(
        "error" to listOf(type.getMessage())
    )
) {
  override fun description(): String {
    // The code is always a PresenceErrorType ordinal set in the constructor, so this lookup finds
    // the same type that built the error.
    return PresenceErrorType.values()[code].getMessage()
  }
}
