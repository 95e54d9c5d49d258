/*
 * Declares five presence states: DISABLED, ENABLED, PRESENT, SUCCESS and ERROR.
 */
package com.radiusnetworks.flybuy.sdk.presence

enum class PresenceState {
  DISABLED,
  ENABLED,
  PRESENT,
  SUCCESS,
  ERROR
}
