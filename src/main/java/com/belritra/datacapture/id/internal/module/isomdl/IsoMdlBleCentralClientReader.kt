/*
 * Acts as the Bluetooth LE central for an mDL-style exchange: it scans for a peripheral
 * advertising serviceUuid, opens a GATT connection and prepares the link so that data chunks can
 * flow. connect() runs on the calling thread and blocks on a chain of CompletableFutures. Each
 * step is started by a private method and finished by the scan or GATT callbacks on other threads.
 * The steps run in a fixed order: scan, connection, service discovery, MTU, notifications on
 * state, notifications on server2Client, then the start signal. A disconnect fails every pending
 * future and pushes a failure into writeResults, which wakes any caller still waiting.
 */
package com.belritra.datacapture.id.internal.module.isomdl

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid

import com.belritra.datacapture.id.internal.module.iso_mdl.NativeIsoMdlBleListener

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

/**
 * The lint permission check is suppressed for the whole class, and none of the scan, connect or
 * write calls below check Bluetooth runtime permissions themselves.
 */
@SuppressLint("MissingPermission")
internal class IsoMdlBleCentralClientReader(
    private val context: Context,
    handler: Handler,
    listener: NativeIsoMdlBleListener,
    val serviceUuid: UUID
) : IsoMdlBleReader(handler, listener) {

    /**
     * Holds a value only while a scan is running. It is cleared on the first scan result or in
     * disconnect().
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Set in onScanResult and cleared when this same connection reports STATE_DISCONNECTED. The
     * later steps throw DisconnectedException when it has been cleared.
     */
    private var gatt: BluetoothGatt? = null
    private val manager: BluetoothManager = context.getSystemService(BluetoothManager::class.java)

    /**
     * The three characteristics are assigned only in onServicesDiscovered. Reading one earlier
     * throws, which is why disconnect() checks isInitialized first.
     */
    private lateinit var characteristicState: BluetoothGattCharacteristic
    private lateinit var characteristicClient2Server: BluetoothGattCharacteristic
    private lateinit var characteristicServer2Client: BluetoothGattCharacteristic

    /**
     * Every step future completes once and is never reset in this class. A second connect() on the
     * same instance would therefore find the futures already completed.
     */
    private val scanFuture = CompletableFuture<Unit>()
    private val waitForConnectionFuture = CompletableFuture<Unit>()
    private val discoverServiceFuture = CompletableFuture<Unit>()
    private val requestMtuFuture = CompletableFuture<Unit>()
    private val requestNotificationsOnStateFuture = CompletableFuture<Unit>()
    private val requestNotificationsOnServer2ClientFuture = CompletableFuture<Unit>()
    private val sendConnectionStartSignalFuture = CompletableFuture<Unit>()

    /**
     * Used only to fail every step at once on disconnect. completeExceptionally has no effect on a
     * future that is already completed, so steps that finished earlier stay successful.
     */
    private val connectionFutures = listOf<CompletableFuture<Unit>>(
        scanFuture,
        waitForConnectionFuture,
        discoverServiceFuture,
        requestMtuFuture,
        requestNotificationsOnStateFuture,
        requestNotificationsOnServer2ClientFuture,
        sendConnectionStartSignalFuture
    )

    /**
     * Read fresh on every access. The `!!` throws if the device has no Bluetooth adapter.
     */
    private val scanner: BluetoothLeScanner
        get() = manager.adapter!!.bluetoothLeScanner

    override fun connect() {
        try {
            SdcLog.d("Starting connection [${Thread.currentThread().name}]")
            if (!manager.adapter.isEnabled) {
                throw BluetoothDisabledException()
            }
            scan()
            // Each get waits up to 5 Timeout.UNIT. A timeout at any step is turned into a
            // ConnectionTimeoutException below.
            scanFuture.get(5L, Timeout.UNIT)
            // The connection wait needs no start call of its own, because connectGatt was already
            // called in onScanResult before scanFuture completed.
            waitForConnectionFuture.get(5L, Timeout.UNIT)
            discoverService()
            discoverServiceFuture.get(5L, Timeout.UNIT)
            requestMtu()
            requestMtuFuture.get(5L, Timeout.UNIT)
            requestNotificationsOnState()
            requestNotificationsOnStateFuture.get(5L, Timeout.UNIT)
            requestNotificationOnServer2Client()
            requestNotificationsOnServer2ClientFuture.get(5L, Timeout.UNIT)
            sendConnectionStartSignal()
            sendConnectionStartSignalFuture.get(5L, Timeout.UNIT)
            SdcLog.d("Connection completed successfully [${Thread.currentThread().name}]")
        } catch (ex: TimeoutException) {
            // The original TimeoutException is kept as the cause so callers can still see which
            // wait ran out.
            throw ConnectionTimeoutException().apply { initCause(ex) }
        } catch (ex: ExecutionException) {
            // Unwraps the exception a callback stored in a future, so callers get
            // ScanFailedException, DisconnectedException and similar types directly. The wrapper
            // is rethrown only when it has no cause.
            throw ex.cause ?: ex
        }
    }

    private fun scan() {
        SdcLog.d("Starting scan [${Thread.currentThread().name}] serviceUuid=$serviceUuid")
        listener.logJourneyStep("scanning", "state" to "starting")

        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // A result already queued when the scan was stopped opens no second connection.
                if (scanCallback !== this) return
                SdcLog.d("Scan result received [${Thread.currentThread().name}] device=${result.device.address}")
                listener.logJourneyStep("scanning", "state" to "done")
                // Stops scanning after the first matching result, so only that device gets a
                // connection attempt.
                scanner.stopScan(this)
                scanCallback = null
                // With autoConnect false the platform attempts a direct connection, and
                // TRANSPORT_LE forces the LE transport. The outcome arrives in
                // callback.onConnectionStateChange.
                gatt = result.device.connectGatt(
                    context,
                    false,
                    callback,
                    BluetoothDevice.TRANSPORT_LE
                )
                // This future completes only after gatt has been assigned, so the later steps can
                // use gatt.
                scanFuture.complete(Unit)
            }

            // A scan failure reaches connect() as a ScanFailedException through the
            // ExecutionException unwrap.
            override fun onScanFailed(errorCode: Int) {
                SdcLog.e("Scan failed [${Thread.currentThread().name}] errorCode=$errorCode")
                scanFuture.completeExceptionally(ScanFailedException("Scan failed with error $errorCode"))
            }
        }

        // Filters on the advertised service UUID so that only peripherals offering serviceUuid are
        // reported.
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(serviceUuid))
            .build()
        val scanSettings = ScanSettings.Builder()
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(mutableListOf(scanFilter), scanSettings, scanCallback)
    }

    /**
     * These callbacks run on threads other than connect()'s caller. They complete the futures it
     * waits on and feed writeResults and onIncomingChunk.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            SdcLog.d(
                "onConnectionStateChange [${Thread.currentThread().name}] device=${gatt.device.address}, status=$status, newState=$newState"
            )
            listener.logJourneyStep(
                "connection", "state" to newState
            )
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Refreshes the connection's GATT cache before the future completes. connect()
                // does not call discoverService() until after this point.
                gatt.refresh()
                waitForConnectionFuture.complete(Unit)
            }
            // The identity check stops a disconnect event from some other BluetoothGatt object
            // from tearing down the current connection.
            if (newState == BluetoothProfile.STATE_DISCONNECTED &&
                this@IsoMdlBleCentralClientReader.gatt == gatt
            ) {
                // Any step connect() is blocked on then throws DisconnectedException instead of
                // waiting for its timeout.
                connectionFutures.forEach { future ->
                    future.completeExceptionally(DisconnectedException())
                }
                // Wakes a sender waiting for a write result. The offer may itself wait up to 5
                // Timeout.UNIT for room.
                writeResults.offer(
                    WriteResult.Failure,
                    5L,
                    Timeout.UNIT
                )
                // Closing and clearing the field means a later disconnect() skips the GATT calls
                // and only stops the scan.
                gatt.close()
                this@IsoMdlBleCentralClientReader.gatt = null
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            SdcLog.d(
                "onServicesDiscovered [${Thread.currentThread().name}] device=${gatt.device.address}, status=$status, services: ${gatt.services.map { it.uuid }}"
            )
            // Every rejection in discovery completes the future with a
            // MisconfiguredServiceException, which connect() rethrows unwrapped.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                discoverServiceFuture.completeExceptionally(
                    MisconfiguredServiceException("Invalid GATT status in onServicesDiscovered: $status")
                )
                return
            }
            val service = gatt.getService(serviceUuid)
            if (service == null) {
                discoverServiceFuture.completeExceptionally(
                    MisconfiguredServiceException("Null service")
                )
                return
            }
            val msc = MDocServiceCharacteristics
            val characteristicState = service.getCharacteristic(msc.state)
            val characteristicClient2Server = service.getCharacteristic(msc.client2Server)
            val characteristicServer2Client = service.getCharacteristic(msc.server2Client)
            // All three characteristics are required, so a service that exposes only some of them
            // is rejected.
            if (characteristicState == null || characteristicClient2Server == null || characteristicServer2Client == null) {
                discoverServiceFuture.completeExceptionally(
                    MisconfiguredServiceException("Null characteristic")
                )
                return
            }
            // Assigned before the future completes, so the notification and start-signal steps see
            // the new values.
            this@IsoMdlBleCentralClientReader.characteristicState = characteristicState
            this@IsoMdlBleCentralClientReader.characteristicClient2Server = characteristicClient2Server
            this@IsoMdlBleCentralClientReader.characteristicServer2Client = characteristicServer2Client
            discoverServiceFuture.complete(Unit)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            SdcLog.d(
                "onMtuChanged [${Thread.currentThread().name}] device=${gatt.device.address}, mtu=$mtu, status=$status"
            )
            // mtu changes only when the request succeeds, but the future completes either way. A
            // refused request keeps the previous mtu and does not fail the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this@IsoMdlBleCentralClientReader.mtu = mtu
            }
            requestMtuFuture.complete(Unit)
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            SdcLog.d(
                "onDescriptorWrite [${Thread.currentThread().name}] device=${gatt.device.address}, descriptor=${descriptor.uuid}, status=$status"
            )
            // Only writes to the Descriptors.cccd descriptor matter. Others are ignored.
            if (descriptor.uuid != Descriptors.cccd) {
                return
            }
            // Matches the descriptor's owning characteristic against the two that were subscribed
            // to. A write on any other characteristic is ignored.
            val future = when (descriptor.characteristic) {
                characteristicState -> requestNotificationsOnStateFuture
                characteristicServer2Client -> requestNotificationsOnServer2ClientFuture
                else -> return
            }
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> future.complete(Unit)
                else -> future.completeExceptionally(
                    NotificationsDisabledException("Invalid GATT status in onDescriptorWrite: $status")
                )
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            SdcLog.d(
                "onCharacteristicWrite [${Thread.currentThread().name}] device=${gatt.device.address}, characteristic=${characteristic.uuid}, status=$status"
            )
            // A write to state settles the start signal. A write to client2Server reports the
            // result for a single chunk through writeResults. Writes to any other characteristic
            // are ignored.
            when (characteristic) {
                // The byte written by disconnect() also lands here, but by then the start-signal
                // future is already completed, so it has no effect.
                characteristicState -> when (status) {
                    BluetoothGatt.GATT_SUCCESS -> sendConnectionStartSignalFuture.complete(Unit)
                    else -> sendConnectionStartSignalFuture.completeExceptionally(
                        StartSignalFailedException("Invalid GATT status in onCharacteristicWrite: $status")
                    )
                }
                characteristicClient2Server -> when (status) {
                    BluetoothGatt.GATT_SUCCESS -> writeResults.offer(
                        WriteResult.Success,
                        5L,
                        Timeout.UNIT
                    )
                    else -> writeResults.offer(
                        WriteResult.Failure,
                        5L,
                        Timeout.UNIT
                    )
                }
            }
        }

        // Older platforms deliver notifications only through this overload. It forwards to the
        // three-argument version so that handling lives in one place.
        @Deprecated("Deprecated in Tiramisu")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            SdcLog.d(
                "onCharacteristicChanged (deprecated) [${Thread.currentThread().name}] device=${gatt.device.address}, characteristic=${characteristic.uuid}, value=${characteristic.value.toHexString()}"
            )
            @Suppress("DEPRECATION")
            onCharacteristicChanged(gatt, characteristic, characteristic.value)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            SdcLog.d(
                "onCharacteristicChanged [${Thread.currentThread().name}] device=${gatt.device.address}, characteristic=${characteristic.uuid}, value=${value.toHexString()}"
            )
            // Only server2Client notifications are passed on as incoming chunks. Notifications on
            // state are logged and nothing more.
            when (characteristic) {
                characteristicServer2Client -> onIncomingChunk(value)
            }
        }
    }

    private fun discoverService() {
        SdcLog.d("Discovering services [${Thread.currentThread().name}]")
        // The result of the call is not checked. The outcome is seen through onServicesDiscovered,
        // or as a timeout if that callback never fires.
        (gatt ?: throw DisconnectedException()).discoverServices()
    }

    private fun requestMtu() {
        SdcLog.d("Requesting MTU [${Thread.currentThread().name}]")
        // Asks for 517. The granted value, which the peer may lower, arrives in onMtuChanged.
        (gatt ?: throw DisconnectedException()).requestMtu(517)
    }

    private fun requestNotificationsOnState() {
        SdcLog.d("Requesting notifications on state characteristic [${Thread.currentThread().name}]")
        requestNotifications(characteristicState)
    }

    private fun requestNotificationOnServer2Client() {
        SdcLog.d("Requesting notifications on server2client characteristic [${Thread.currentThread().name}]")
        requestNotifications(characteristicServer2Client)
    }

    /**
     * Enables notifications locally, then writes the enable value to the descriptor. Failures here
     * are thrown synchronously, and connect() does not catch them, so they propagate as they are.
     */
    private fun requestNotifications(characteristic: BluetoothGattCharacteristic) {
        if (!(gatt ?: throw DisconnectedException()).setCharacteristicNotification(characteristic, true)) {
            throw NotificationsDisabledException("BluetoothGatt.setCharacteristicNotification failed")
        }
        val cccd = characteristic.getDescriptor(Descriptors.cccd)
            ?: throw MisconfiguredServiceException("Null cccd")
        if (!(gatt ?: throw DisconnectedException()).writeDescriptorCompat(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            throw NotificationsDisabledException("BluetoothGatt.writeDescriptorCompat failed")
        }
    }

    private fun sendConnectionStartSignal() {
        SdcLog.d("Sending connection start signal [${Thread.currentThread().name}]")
        // Byte 1 is written to state as the start signal, and disconnect() writes byte 2.
        // Completion is awaited through onCharacteristicWrite.
        val signal = byteArrayOf(1)
        if (!(gatt ?: throw DisconnectedException()).writeCharacteristicCompat(
                characteristicState,
                signal,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            )
        ) {
            SdcLog.e("Failed to send connection start signal [${Thread.currentThread().name}]")
            throw StartSignalFailedException("Failed to send connection start signal")
        }
    }

    /**
     * Returns only whether the write was accepted for sending. The final status is reported later
     * through writeResults in onCharacteristicWrite.
     */
    override fun sendChunk(chunk: ByteArray): Boolean {
        return gatt!!.writeCharacteristicCompat(
            characteristicClient2Server,
            chunk,
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        )
    }

    override fun disconnect() {
        SdcLog.d("disconnect [${Thread.currentThread().name}]")
        gatt?.let {
            // Byte 2 is written only if discovery got far enough to assign characteristicState.
            if (::characteristicState.isInitialized) {
                val signal = byteArrayOf(2)
                it.writeCharacteristicCompat(
                    characteristicState,
                    signal,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
            }
            // The cleanup (failing the futures, closing gatt, clearing the field) happens when the
            // resulting STATE_DISCONNECTED callback arrives.
            it.disconnect()
        }
        // Stops a scan that is still running when disconnect() comes before any result.
        scanner.stopScan(scanCallback)
        scanCallback = null
    }

    private fun BluetoothGatt.writeDescriptorCompat(
        descriptor: BluetoothGattDescriptor,
        value: ByteArray
    ): Boolean {
        // On TIRAMISU and later, the value-taking overload returns a status code that is compared
        // with GATT_SUCCESS. Earlier versions store the value on the descriptor and return the
        // platform's Boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = value
            @Suppress("DEPRECATION")
            writeDescriptor(descriptor)
        }
    }

    private fun BluetoothGatt.writeCharacteristicCompat(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int
    ): Boolean {
        // Same version split as writeDescriptorCompat: a status code on TIRAMISU and later, or the
        // deprecated set-value-then-write path before it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            writeCharacteristic(characteristic)
        }
    }

    // Calls the hidden BluetoothGatt.refresh() through reflection.
    private fun BluetoothGatt.refresh() {
        // Any reflection failure is logged and swallowed, so a missing or failing refresh never
        // stops the connection.
        try {
            val localMethod = javaClass.getMethod("refresh")
            val result = localMethod.invoke(this) as Boolean
            SdcLog.d("BluetoothGatt refresh GATT status: $result")
        } catch (ex: Exception) {
            SdcLog.d("Failed to refresh GATT - $ex")
        }
    }

    /**
     * These subclasses of ConnectionException tell callers of connect() which setup step failed.
     */
    private class ScanFailedException(message: String) : ConnectionException(message)

    internal class NotificationsDisabledException(message: String) : ConnectionException(message)

    internal class MisconfiguredServiceException(message: String) : ConnectionException(message)

    internal class StartSignalFailedException(message: String) : ConnectionException(message)
}
