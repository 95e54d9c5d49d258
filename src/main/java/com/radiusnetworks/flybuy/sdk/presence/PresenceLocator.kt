/*
 * Describes one presence broadcast as a parcelable value: a namespace UUID, an identifier, major
 * and minor values and an optional payload. From these it lazily derives, once each, the 20-byte
 * advertisement and two characteristic UUIDs next to the GATT UUID. Its two Bluetooth callbacks
 * turn advertising results into PresenceManager notifications. Those notifications act on the
 * manager's active locator, not on the locator whose callback fired. Only the constructor values
 * are parcelled and compared; state and listener exist only at runtime.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.os.Parcelable

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.presence.util.getIntAt
import com.radiusnetworks.flybuy.sdk.presence.util.getLongAt
import com.radiusnetworks.flybuy.sdk.presence.util.intToByteArray
import com.radiusnetworks.flybuy.sdk.presence.util.longToByteArray
import com.radiusnetworks.flybuy.sdk.presence.util.toByteArray

import java.util.UUID

import kotlinx.android.parcel.Parcelize

import timber.log.Timber

/**
 * Contains all data needed to broadcast a presence identifier via bluetooth
 *
 * @param presenceUUID used to generate the BLE namespace that will serve as a partition for the
 * identifier this locator broadcasts
 * @param presenceIdentifier up to 64 bits that uniquely identify the broadcasting instance
 * @param major two-byte major value, also used to carry flag bits
 * @param minor 0 to 65,535
 * @param payload to broadcast to nearby scanners
 * @param referenceRssi used to determine the proximity of nearby scanners that will see this beacon
 */
@Parcelize
data class PresenceLocator(
   val presenceUUID: UUID,
   val presenceIdentifier: ByteArray,
   val major: Int,
   val minor: Int,
   val payload: String = "",
   internal val referenceRssi: Int = -70,
)
   : Parcelable
{
   // Same as presenceUUID; the characteristic UUIDs below are offsets from it.
   internal val gattUUID: UUID
         by lazy { presenceUUID }

   // Legacy advertising callback: success and an already-started advertiser both count as started,
   // and any other code is reported as FAILED_TO_START_ADVERTISING.
   internal val advertiseCallback: AdvertiseCallback by lazy { object : AdvertiseCallback() {
      override fun onStartFailure(errorCode: Int) {
         super.onStartFailure(errorCode)
         Timber.e("Not broadcasting: %s", errorCode)
         when (errorCode) {
            ADVERTISE_FAILED_ALREADY_STARTED -> {
               // Already advertising: treat as started
               sendLocatorStarted()
            }
            else -> {
               sendLocatorError(PresenceError(PresenceErrorType.FAILED_TO_START_ADVERTISING))
               Timber.wtf("Unhandled error: %s", errorCode)
            }
         }
      }

      override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
         super.onStartSuccess(settingsInEffect)
         sendLocatorStarted()
         Timber.v("Broadcasting")
      }
   }}

   // Callback for the advertising-set API. Starting the set accepts success or already-started,
   // while setting its data accepts only success; every other status becomes
   // FAILED_TO_START_ADVERTISING.
   internal val advSetCallback: AdvertisingSetCallback by lazy { object : AdvertisingSetCallback() {
      override fun onAdvertisingDataSet(advertisingSet: AdvertisingSet?, status: Int) {
         super.onAdvertisingDataSet(advertisingSet, status)
         Timber.e("Advertising Data Set: %s", status)
         when (status) {
            AdvertisingSetCallback.ADVERTISE_SUCCESS -> {
               Timber.i("Advertising Data Set: $advertisingSet")
               sendLocatorStarted()
            }
            else -> {
               sendLocatorError(PresenceError(PresenceErrorType.FAILED_TO_START_ADVERTISING))
               Timber.wtf("Unhandled error: %s", status)
            }
         }
      }

      override fun onAdvertisingSetStarted(
         advertisingSet: AdvertisingSet?,
         txPower: Int,
         status: Int,
      ) {
         super.onAdvertisingSetStarted(advertisingSet, txPower, status)
         when (status) {
            AdvertisingSetCallback.ADVERTISE_SUCCESS,
            AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED,
            -> {
               sendLocatorStarted()
            }
            else -> {
               sendLocatorError(PresenceError(PresenceErrorType.FAILED_TO_START_ADVERTISING))
               Timber.wtf("Unhandled error: %s", status)
            }
         }
      }
   }}

   // Starts DISABLED; PresenceManager moves it to ERROR, ENABLED, SUCCESS, PRESENT or back to
   // DISABLED as events arrive.
   var state: PresenceState = PresenceState.DISABLED

   // Receives events for this locator while it is the manager's active one; start also calls it
   // directly when Bluetooth is off.
   var listener: LocatorListener? = null

   override fun toString(): String {
      return "PresenceLocator(presenceUUID=$presenceUUID, presenceIdentifier=${presenceIdentifier.contentToString()
      }, major=$major, minor=$minor, payload=$payload, referenceRssi=$referenceRssi)"
   }

   // Compares the identifier by content, since ByteArray equality is by reference; state and
   // listener are ignored, so locators with different listeners can be equal.
   override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as PresenceLocator

      if (presenceUUID != other.presenceUUID) return false
      if (!presenceIdentifier.contentEquals(other.presenceIdentifier)) return false
      if (major != other.major) return false
      if (minor != other.minor) return false
      if (payload != other.payload) return false
      return referenceRssi == other.referenceRssi
   }

   // Mixes the same fields as equals, using contentHashCode for the identifier, so equal locators
   // hash alike.
   override fun hashCode(): Int {
      var result = presenceUUID.hashCode()
      result = 31 * result + presenceIdentifier.contentHashCode()
      result = 31 * result + major
      result = 31 * result + minor
      result = 31 * result + payload.hashCode()
      result = 31 * result + referenceRssi
      return result
   }

   // The UUID's upper 64 bits as bytes, recomputed on each access and placed ahead of the
   // identifier in advertisingBytes.
   val presenceNamespace: ByteArray
      get() = presenceUUID.mostSignificantBits.longToByteArray()

   internal val advertisingBytes: ByteArray by lazy {
      // 20 bytes total
      ByteArray(20).apply {
         // Layout: namespace from offset 0, identifier from offset 8, then major and minor as
         // big-endian 16-bit values; copyInto throws if the identifier runs past the end, and
         // createLocatorWithIdentifier only builds 8-byte identifiers.
         presenceNamespace.copyInto(this, 0)
         presenceIdentifier.copyInto(this, 8)
         // Only the low 16 bits are kept: major 0x0002 gives bytes 0x00, 0x02, and 0x12345 gives
         // 0x23, 0x45.
         this[16] = major.shr(8).and(0xFF).toByte()
         this[17] = major.and(0xFF).toByte()
         this[18] = minor.shr(8).and(0xFF).toByte()
         this[19] = minor.and(0xFF).toByte()
      }
   }

   internal val identifierCharUUID: UUID by lazy {
      // GATT UUID with its leading four-byte value incremented by one
      gattUUID.toByteArray()
         .let {
            // inc() wraps on Int overflow, so a leading value of 0x7FFFFFFF becomes 0x80000000.
            it to it.getIntAt(0).inc().intToByteArray()
         }.let {
            // Overwrites only bytes 0 to 3; the other 12 bytes stay as in gattUUID.
            it.second.copyInto(destination = it.first, destinationOffset = 0, startIndex = 0, endIndex = 4)
            it.first
         }
         .let {
            UUID(it.getLongAt(0), it.getLongAt(8)) }
   }

   internal val payloadCharUUID: UUID by lazy {
      // GATT UUID with its leading four-byte value incremented by two
      gattUUID.toByteArray()
         .let {
            // Same derivation with +2, so gattUUID, identifierCharUUID and payloadCharUUID differ
            // only in their first four bytes.
            it to (it.getIntAt(0) + 2).intToByteArray()
         }.let {
            it.second.copyInto(destination = it.first, destinationOffset = 0, startIndex = 0, endIndex = 4)
            it.first
         }
         .let {
            UUID(it.getLongAt(0), it.getLongAt(8))
         }

   }

   // Reports through the manager, so the error reaches the active locator, or nobody if none is
   // active.
   internal fun sendLocatorError(error: SdkError) {
      PresenceManager.getInstance().notifyLocatorFailure(
         error,
      )
   }

   internal fun sendLocatorStarted() {
      PresenceManager.getInstance().notifyLocatorStarted()
   }

   internal fun sendLocatorStopped() {
      PresenceManager.getInstance().notifyLocatorStopped()
   }

   companion object {
      /**
       * Packs the three options into bit flags: broadcast 0x01, payload 0x02, GATT 0x04. Payload
       * alone gives 0x02 and all three give 0x07; createLocatorWithIdentifier stores the result as
       * major.
       */
      fun combineFlags(broadcast: Boolean, hasPayload: Boolean, gatt: Boolean): Int {
         var flags = 0
         if (broadcast) flags = flags or 0x01
         if (hasPayload) flags = flags or 0x02
         if (gatt) flags = flags or 0x04
         return flags
      }
   }
}
