/*
 * Runs BLE presence for one PresenceLocator at a time: a start intent carrying a locator opens a
 * GATT server, advertises manufacturer data and starts a foreground notification. A central reads
 * the identifier and payload characteristics, and its one-byte write to the identifier is mapped
 * to a LocatorState and passed to PresenceManager. A stop intent, sent by requestStopAdvertising
 * or the notification's stop action, closes the GATT server, stops advertising, tells the locator,
 * and ends the service. The fields locator and gattServer are shared by these paths.
 * stopAdvertising must run while locator is still set, because the advertising callbacks it needs
 * to stop are read from the locator.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import timber.log.Timber

internal class PresenceService : Service() {

  /**
   * Convenience binder used to create the same class for
   * subsequent binding calls
   */
  private val binder: IBinder = LocalBinder()

  /**
   * The value is null unless both BLUETOOTH and BLUETOOTH_ADMIN are granted. It is fixed at first
   * access without synchronization, so a permission granted later has no effect on this service
   * instance.
   */
  private val bluetoothManager: BluetoothManager? by lazy(LazyThreadSafetyMode.NONE) {
    if (hasBluetoothPermission()) {
      getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    } else {
      null
    }
  }

  /**
   * The value is null whenever bluetoothManager is null, which makes startAdvertising report
   * COULD_NOT_START_CONNECTABLE.
   */
  private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
    bluetoothManager?.adapter
  }

  /**
   * The notification is built once, on first use. Its channel id must match the channel created in
   * onCreate, or Android O and later will not show it.
   */
  private val foregroundNotification: Notification by lazy {
    val builder = NotificationCompat.Builder(
        this,
        "notification_channel_flybuy_presence"
    ).setSmallIcon(R.drawable.ic_stat_presence_service)
        .setColor(ContextCompat.getColor(this, R.color.ic_stat_presence_service))
        .setContentTitle(getString(R.string.notif_flybuy_presence_service_title))
        .setContentText(getString(R.string.notif_flybuy_presence_service_content))
        .setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.notif_flybuy_presence_service_content))
                .setBigContentTitle(getString(R.string.notif_flybuy_presence_service_title))
        )
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setWhen(System.currentTimeMillis())

    // The launch intent is null when the app has no launcher activity; in that case the
    // notification gets no content intent.
    val notificationAction: Intent? = packageManager
        .getLaunchIntentForPackage(applicationContext.packageName)
    notificationAction?.let { action ->
      action.action = PresenceActions.INSTANCE.notificationClickedAction
      builder.setContentIntent(
          PendingIntent.getActivity(
              this,
              0,
              action,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
          )
      )
    }

    // This stop action sends the intent from createStopIntent, which onStartCommand handles in its
    // first branch.
    builder.addAction(
        R.drawable.ic_action_stop_flybuy_presence_service,
        applicationContext.getString(R.string.notif_flybuy_presence_service_action_stop),
        createStopIntent(this)
    )
    builder.build()
  }

  /**
   * The locator is null while idle; onStartCommand sets it, and only stopAdvertising clears it.
   */
  private var locator: PresenceLocator? = null

  private var gattServer: BluetoothGattServer? = null

  /**
   * Every bind returns the same LocalBinder instance, which has no members of its own.
   */
  override fun onBind(intent: Intent): IBinder? {
    return binder
  }

  override fun onCreate() {
    super.onCreate()
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Notification channels exist only on API 26 and later; earlier versions ignore the channel id
    // given to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
          "notification_channel_flybuy_presence",
          getString(R.string.notif_flybuy_presence_service_channel_name),
          NotificationManager.IMPORTANCE_LOW
      )
      channel.setShowBadge(false)
      manager.createNotificationChannel(channel)
    }
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int
  ): Int {
    // The stop extra is checked first, so an intent carrying both extras only stops. A null intent
    // matches neither branch and does nothing.
    when {
      intent?.getBooleanExtra("extra_presence_service_stop_advertising", false) == true -> {
        stopAdvertising()
        stopLocationService()
      }
      intent != null -> {
        val newLocator: PresenceLocator? = intent.getParcelableExtra("extra_presence_service_locator")
        if (newLocator != null) {
          // The old locator is stopped before it is overwritten; replacing it first would lose the
          // callbacks needed to stop its advertising. Stopping it also closes its GATT server and
          // notifies it.
          if (locator != null) stopAdvertising()

          locator = newLocator
          PresenceManager.getInstance().activateLocator()
          // When PresenceManager reports no active value, the new locator stays stored, but
          // nothing is advertised and no foreground notification is started.
          if (PresenceManager.getInstance().active != null) {
            startAdvertising()
            startForegroundNotification()
          }
        }
      }
    }
    // With START_NOT_STICKY, the system does not recreate the service after killing it, so the
    // null-intent case is rare.
    return START_NOT_STICKY
  }

  private val gattServerCallback: BluetoothGattServerCallback = object :
      BluetoothGattServerCallback() {
    override fun onConnectionStateChange(
      device: BluetoothDevice,
      status: Int,
      newState: Int
    ) {
      super.onConnectionStateChange(device, status, newState)
      Timber.d("new state = %s", newState)
    }

    override fun onServiceAdded(
      status: Int,
      service: BluetoothGattService
    ) {
      Timber.d("Service has started")
    }

    override fun onCharacteristicReadRequest(
      device: BluetoothDevice,
      requestId: Int,
      offset: Int,
      characteristic: BluetoothGattCharacteristic
    ) {
      // With no locator, both branch values are null and cannot equal a real UUID, so every read
      // falls through to super.
      when (characteristic.uuid) {
        locator?.identifierCharUUID -> {
          locator?.advertisingBytes?.let { bytes ->
            gattServer?.apply {
              // The value is sent from the requested offset, so a long read gets each part once.
              sendResponse(device, requestId, 0, offset, bytes.drop(offset).toByteArray())
            }
          }
        }
        locator?.payloadCharUUID -> {
          locator?.payload?.let { payload ->
            gattServer?.apply {
              // The payload is sent from the requested offset, like the identifier. For example, a
              // 30-byte payload read at offset 22 returns bytes 22 to 29, and an offset past the
              // end returns an empty array.
              sendResponse(device, requestId, 0, offset, payload.toByteArray().drop(offset).toByteArray())
            }
          }
        }
        else -> super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
      }
    }

    override fun onCharacteristicWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      characteristic: BluetoothGattCharacteristic,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray
    ) {
      // Only writes to the identifier characteristic are handled; all others go to super.
      if (characteristic.uuid == locator?.identifierCharUUID) {
        // The reply is always the single byte 0x01 with status 0 (GATT success), whatever value
        // was written.
        val response = byteArrayOf(0x01)
        if (responseNeeded) {
          gattServer?.apply {
            sendResponse(device, requestId, 0, 0, response)
          }
          Timber.d("Write value is sent")
        }
        Timber.d("Write value is: %s", value.toString(Charsets.UTF_8))

        // The value must be exactly one byte: [0x01] maps to CONFIRMED and [0x03] to PRESENT. Any
        // other byte, such as 0x02, or any length other than one, such as [0x03, 0x00], maps to
        // ERROR.
        val state = if (value.size == 1) {
          when (value[0]) {
            0x01.toByte() -> LocatorState.CONFIRMED
            0x03.toByte() -> LocatorState.PRESENT
            else -> LocatorState.ERROR
          }
        } else {
          LocatorState.ERROR
        }

        dispatchState(state)
      } else {
        super.onCharacteristicWriteRequest(
            device,
            requestId,
            characteristic,
            preparedWrite,
            responseNeeded,
            offset,
            value
        )
      }
    }
  }

  private fun startForegroundNotification() {
    // The three-argument startForeground with a service type is used only when both the target SDK
    // and the device are API 29 or later.
    if (applicationContext.applicationInfo.targetSdkVersion < Build.VERSION_CODES.Q ||
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      startForeground(1, foregroundNotification)
    } else {
      startForeground(
          1,
          foregroundNotification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
      )
    }
  }

  private fun dispatchState(state: LocatorState) {
    PresenceManager.getInstance().notifyLocatorUpdate(state)
  }

  /**
   * The result is the battery level as a percentage. On API 21 and later it comes from
   * BatteryManager; before that it is computed from the battery broadcast, for example level 45
   * and scale 50 give 90.
   */
  private fun getBatteryLevel(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
      bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    } else {
      val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
      // Registering a null receiver registers nothing and just returns the last sticky
      // ACTION_BATTERY_CHANGED intent.
      val batteryStatus = registerReceiver(null, iFilter)

      val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
      val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
      (level.toDouble() / scale.toDouble() * 100.0).toInt()
    }

  /**
   * Manufacturer data: 0xBE 0xAC prefix, the locator's advertising bytes,
   * the reference RSSI at index 22 and the battery level at index 23.
   */
  private fun buildAdvertisingBytes(): ByteArray? {
    // The result is null when there is no locator; the return inside let exits the function with
    // the filled array.
    return locator?.let { locator ->
      val advertisingBytes = ByteArray(24)
      advertisingBytes[0] = 0xBE.toByte()
      advertisingBytes[1] = 0xAC.toByte()
      // The locator's bytes fill indices 2 to 21, so they may be at most 20 bytes long; a longer
      // array makes copyInto throw, and a shorter one leaves zeros before index 22.
      locator.advertisingBytes.copyInto(destination = advertisingBytes, destinationOffset = 2)
      // toByte keeps the low 8 bits, so a reference RSSI of -59 is stored as 0xC5.
      advertisingBytes[22] =
          locator.referenceRssi.toByte()
      // Masking with 0xff keeps one byte, so a level of 87 is stored as 0x57.
      advertisingBytes[23] =
          (getBatteryLevel().and(0xff)).toByte()
      return advertisingBytes
    }
  }

  /**
   * This returns false below API 18 regardless of grants, which leaves bluetoothManager null
   * there.
   */
  private fun hasBluetoothPermission(): Boolean =
    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
        (PermissionChecker.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH) ==
            PermissionChecker.PERMISSION_GRANTED) &&
        (PermissionChecker.checkSelfPermission(
            applicationContext,
            Manifest.permission.BLUETOOTH_ADMIN
        ) ==
            PermissionChecker.PERMISSION_GRANTED)

  /**
   * This is a helper method that launches the advertiser
   */
  private fun startAdvertising() {
    // The GATT server is opened before the adapter check, so it exists even when advertising then
    // fails. stopAdvertising still clears and closes it.
    locator?.let { locator ->
      gattServer = bluetoothManager?.openGattServer(this, gattServerCallback)?.apply {
        // The server is emptied before the presence service is added, so it holds only this
        // locator's service.
        clearServices()
        // The primary service has two characteristics: the identifier, which is readable and
        // writable, and the payload, which is read-only. These UUIDs are what the read and write
        // callbacks match against.
        val service = BluetoothGattService(locator.gattUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                locator.identifierCharUUID,
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                locator.payloadCharUUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
            )
        )
        // The service is added asynchronously; onServiceAdded only logs the outcome.
        addService(service)
      }
    }
    val adapter = bluetoothAdapter
    // A missing adapter or no multiple-advertisement support is reported to the locator as
    // COULD_NOT_START_CONNECTABLE, and advertising is skipped.
    if (adapter == null || !adapter.isMultipleAdvertisementSupported) {
      Timber.d("could not start connectable")
      locator?.sendLocatorError(PresenceError(PresenceErrorType.COULD_NOT_START_CONNECTABLE))
      return
    }
    Timber.d("starting connectable")
    // The 24 bytes are sent under manufacturer id 280. Together with the 2-byte id and the 2-byte
    // AD header, this field takes 28 of the 31 bytes a legacy advertisement allows.
    val data = AdvertiseData.Builder().setIncludeTxPowerLevel(false)
        .addManufacturerData(280, buildAdvertisingBytes()?.copyOf())
        .build()
    // The scan response is empty and carries no device name.
    val scanResponse = AdvertiseData.Builder().setIncludeDeviceName(false).build()

    // On API 26 and later, a legacy-mode, connectable, scannable advertising set is used. A
    // duration and event count of 0 mean it runs until stopped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val parameters = AdvertisingSetParameters.Builder().setLegacyMode(true).setIncludeTxPower(
          false
      ).setConnectable(true).setScannable(true)
          .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
          .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
          .build()
      // The callback comes from the locator, and stopAdvertising passes the same object to stop
      // the set.
      bluetoothAdapter?.bluetoothLeAdvertiser
          ?.startAdvertisingSet(
              parameters,
              data,
              scanResponse,
              null,
              null,
              0,
              0,
              locator?.advSetCallback
          )
    } else {
      @Suppress("DEPRECATION") val settings =
        AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(true).build()
      // On API levels before 26, the locator's advertiseCallback starts advertising here and is
      // later used to stop it.
      bluetoothAdapter?.bluetoothLeAdvertiser?.startAdvertising(
          settings,
          data,
          scanResponse,
          locator?.advertiseCallback
      )
    }
  }

  /**
   * This runs only for a stop intent. stopForeground(true) also removes the notification, and
   * stopSelf then ends the service.
   */
  private fun stopLocationService() {
    Timber.d("Stopping location service...")
    @Suppress("DEPRECATION")
    stopForeground(true)
    stopSelf()
  }

  /**
   * This is the complement to startAdvertising(): it stops the advertising,
   * clears the GATT server and tells the locator that it has stopped.
   */
  private fun stopAdvertising() {
    // The services are cleared and the server closed before its reference is dropped.
    gattServer?.clearServices()
    gattServer?.close()
    gattServer = null

    // Advertising is stopped through the same API and callback object that the matching branch of
    // startAdvertising used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      locator?.let {
        bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(it.advSetCallback)
      }
    } else {
      @Suppress("DEPRECATION")
      locator?.let {
        bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(it.advertiseCallback)
      }
    }
    // The locator is notified and then cleared, so later GATT requests fall through to super. A
    // second call finds nothing to stop and sends nothing.
    locator?.sendLocatorStopped()
    locator = null
  }

  companion object ServiceLauncher {

    private fun createStopIntent(context: Context): PendingIntent {
      val stopIntent = Intent(context, PresenceService::class.java)
      stopIntent.putExtra("extra_presence_service_stop_advertising", true)
      // Android 12 and later reject a PendingIntent without a mutability flag.
      return PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The locator travels as a Parcelable extra to the second branch of onStartCommand; calling
     * this again replaces the running locator.
     */
    fun startWithLocator(
      context: Context,
      locator: PresenceLocator
    ) {
      val intent = Intent(context, PresenceService::class.java)
      intent.putExtra("extra_presence_service_locator", locator)
      context.startService(intent)
    }

    /**
     * This sends the same stop extra that the notification's stop action sends.
     */
    fun requestStopAdvertising(context: Context) {
      val intent = Intent(context, PresenceService::class.java)
      intent.putExtra("extra_presence_service_stop_advertising", true)
      context.startService(intent)
    }

  }

  /**
   * LocalBinder carries nothing; binding only yields this marker object.
   */
  inner class LocalBinder : Binder()

}
