/*
 * Handles the GATT server events of a BLE peripheral that serves one connected central at a time,
 * passing that central's reads, writes and signals into the shared reader object. Connection
 * events set or clear reader.connectedDevice under a lock on this callback; every other handler
 * checks that field first and ignores requests from any other device. Writes to the state
 * characteristic carry the start value 1 and the END value 2. Data written to the client-to-server
 * characteristic is handed to reader.onIncomingChunk, and reads of the ident characteristic are
 * answered from reader.ident. Notification outcomes are queued on reader.writeResults, and
 * onServiceAdded completes gattServiceAdded.
 */
package com.belritra.datacapture.id.internal.module.isomdl

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import com.belritra.datacapture.id.internal.module.iso_mdl.NativeIsoMdlBleListener
import kotlin.text.toHexString

@Suppress("DEPRECATION", "CyclomaticComplexMethod")
internal class IsoMdlBlePeripheralServerReaderCallback(
    private val listener: NativeIsoMdlBleListener,
    private val reader: IsoMdlBlePeripheralServerReader,
    private val handler: Handler
) : BluetoothGattServerCallback() {

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        SdcLog.d("onConnectionStateChange [${Thread.currentThread().name}] device=${device.address}, status=$status, newState=$newState")
        listener.logJourneyStep("connection", "state" to newState)

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                with(reader) {
                    // The lock is this callback instance, the same one isConnectedDevice takes, so
                    // checking and setting connectedDevice happens as one step even when callbacks
                    // arrive on different threads.
                    synchronized(this@IsoMdlBlePeripheralServerReaderCallback) {
                        if (connectedDevice != null) {
                            SdcLog.d("Rejecting additional connection attempt from device=${device.address} as device=${connectedDevice?.address} is already connected [${Thread.currentThread().name}]")
                            // The first central keeps the link, and any later central has its
                            // connection cancelled.
                            gattServer!!.cancelConnection(device)
                        } else {
                            connectedDevice = device
                        }
                    }
                }
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                with(reader) {
                    synchronized(this@IsoMdlBlePeripheralServerReaderCallback) {
                        // Only the tracked device triggers teardown, so the disconnect of a
                        // rejected second central changes nothing.
                        if (connectedDevice == device) {
                            // Code that is waiting for the start signal fails with
                            // DisconnectedException instead of waiting on a link that is gone.
                            startSignalFuture.completeExceptionally(IsoMdlBleReader.DisconnectedException())
                            // A Failure is queued so that a sender waiting on writeResults is
                            // released; the offer waits at most 5 units of the reader's timeout
                            // unit.
                            writeResults.offer(
                                IsoMdlBleReader.WriteResult.Failure,
                                5L,
                                IsoMdlBleReader.Companion.Timeout.UNIT
                            )
                            connectedDevice = null
                            // disconnect is posted to the handler, so it runs on the handler's
                            // thread after this synchronized block has been left.
                            handler.post { disconnect() }
                        }
                    }
                }
            }
        }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        SdcLog.d("onMtuChanged [${Thread.currentThread().name}] device=${device.address}, mtu=$mtu")

        // An MTU change from any device other than the connected one is ignored.
        if (!isConnectedDevice(device)) {
            return
        }

        reader.mtu = mtu
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray
    ) {
        SdcLog.d("onDescriptorWriteRequest [${Thread.currentThread().name}] device=${device.address}, requestId=$requestId, descriptor=${descriptor.uuid}, preparedWrite=$preparedWrite, responseNeeded=$responseNeeded, offset=$offset, value=${value.toHexString()}")

        // The descriptor write is acknowledged with success before the device is checked, so
        // devices that are not connected also get a success response.
        if (responseNeeded) {
            reader.gattServer!!.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
        }

        // A device that is not the connected one gets an END signal on the state-characteristic
        // once it has written to the state-characteristic descriptor.
        if (!isConnectedDevice(device) && descriptor.characteristic == reader.characteristicState) {
            SdcLog.d("Sending END signal to not connected device=${device.address}.")

            with(reader) {
                // The false argument sends this as a notification, not an indication, and the
                // payload is the same END value 2 that the state handler accepts.
                gattServer!!.notifyCharacteristicChangedCompat(
                    device,
                    characteristicState,
                    false,
                    byteArrayOf(2)
                )
            }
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
        SdcLog.d("onCharacteristicWriteRequest [${Thread.currentThread().name}] device=${device.address}, requestId=$requestId, characteristic=${characteristic.uuid}, preparedWrite=$preparedWrite, responseNeeded=$responseNeeded, offset=$offset, value=${value.toHexString()}")

        // The status depends on which characteristic was written, and any characteristic other
        // than these two gets GATT_REQUEST_NOT_SUPPORTED.
        val status = when (characteristic) {
            reader.characteristicClient2Server ->
                onClient2ServerCharacteristicWriteRequest(device, preparedWrite, value)

            reader.characteristicState ->
                onStateCharacteristicWriteRequest(device, value)

            else ->
                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
        }

        // The response repeats the request's offset and carries no value, whichever status was
        // chosen.
        if (responseNeeded) {
            reader.gattServer!!.sendResponse(
                device,
                requestId, status,
                offset, null
            )
        }
    }

    /**
     * @return gatt status code
     */
    private fun onStateCharacteristicWriteRequest(device: BluetoothDevice, value: ByteArray): Int {
        SdcLog.d("onStateCharacteristicWriteRequest [${Thread.currentThread().name}] device=${device.address}, value=${value.toHexString()}")

        // A write from a device that is not connected gets GATT_FAILURE and changes no state.
        if (!isConnectedDevice(device)) {
            return BluetoothGatt.GATT_FAILURE
        }

        // The value must be exactly one byte: [1] starts, [2] ends, and something like [1, 0] gets
        // GATT_REQUEST_NOT_SUPPORTED.
        if (value.contentEquals(byteArrayOf(1))) {
            // Advertising stops once the connected device sends the start value, and then
            // startSignalFuture completes.
            reader.advertiser!!.stopAdvertising(reader.advertiseCallback)
            reader.startSignalFuture.complete(Unit)
        } else if (value.contentEquals(byteArrayOf(2))) {
            // Cancelling the link leads to STATE_DISCONNECTED for this device, which runs the
            // teardown in onConnectionStateChange.
            reader.gattServer!!.cancelConnection(device)
        } else {
            return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
        }

        return BluetoothGatt.GATT_SUCCESS
    }

    /**
     * @return gatt status code
     */
    private fun onClient2ServerCharacteristicWriteRequest(
        device: BluetoothDevice,
        preparedWrite: Boolean,
        value: ByteArray
    ): Int {
        SdcLog.d("onStateCharacteristicWriteRequest [${Thread.currentThread().name}] device=${device.address}, preparedWrite=$preparedWrite, value=${value.toHexString()}")

        if (!isConnectedDevice(device)) {
            return BluetoothGatt.GATT_FAILURE
        }

        // Empty writes and prepared (queued long) writes are refused, so each accepted write
        // reaches onIncomingChunk as exactly one chunk.
        if (value.isEmpty() || preparedWrite) {
            return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
        }

        reader.onIncomingChunk(value)
        return BluetoothGatt.GATT_SUCCESS
    }

    override fun onCharacteristicReadRequest(
        device: BluetoothDevice,
        requestId: Int,
        offset: Int,
        characteristic: BluetoothGattCharacteristic
    ) {
        SdcLog.d("onCharacteristicReadRequest [${Thread.currentThread().name}] device=${device.address}, requestId=$requestId, offset=$offset, characteristic=${characteristic.uuid}")

        val responseStatus: Int
        val responseData: ByteArray?
        if (characteristic == reader.characteristicIdent) {
            // Reads are served from offset to the end of ident. For a 16-byte ident, offset 10
            // returns the last 6 bytes and offset 16 returns GATT_INVALID_OFFSET.
            if (offset >= reader.ident.size) {
                responseStatus = BluetoothGatt.GATT_INVALID_OFFSET
                responseData = null
            } else {
                responseStatus = BluetoothGatt.GATT_SUCCESS
                responseData = reader.ident.copyOfRange(offset, reader.ident.size)
            }
        } else {
            // Reads of any characteristic other than ident get GATT_REQUEST_NOT_SUPPORTED with no
            // data.
            responseStatus = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
            responseData = null
        }

        // A response is sent for every read request, because this callback has no responseNeeded
        // flag to check.
        reader.gattServer!!.sendResponse(device, requestId, responseStatus, offset, responseData)
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        SdcLog.d("onNotificationSent [${Thread.currentThread().name}] device=${device.address}, status=$status")
        // Each completed notification adds one result to writeResults, so a sender can wait for
        // the outcome of each chunk it sends.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            reader.writeResults.offer(
                IsoMdlBleReader.WriteResult.Success,
                5L,
                IsoMdlBleReader.Companion.Timeout.UNIT
            )
        } else {
            reader.writeResults.offer(
                IsoMdlBleReader.WriteResult.Failure,
                5L,
                IsoMdlBleReader.Companion.Timeout.UNIT
            )
        }
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        SdcLog.d("onServiceAdded: status=$status, uuid=${service.uuid}")
        // Both the status and the UUID must match; if any other service is added, or the add
        // fails, gattServiceAdded completes with AddServiceFailureException.
        if (status == BluetoothGatt.GATT_SUCCESS && service.uuid == reader.serviceUuid) {
            reader.gattServiceAdded.complete(Unit)
        } else {
            reader.gattServiceAdded.completeExceptionally(
                IsoMdlBlePeripheralServerReader.AddServiceFailureException(
                    "Failure in onServiceAdded - Status: $status - Expected UUID: ${reader.serviceUuid} - Actual UUID: ${service.uuid}"
                )
            )
        }
    }

    /**
     * Compares against connectedDevice under the same lock as onConnectionStateChange, and logs
     * each request it rejects.
     */
    private fun isConnectedDevice(device: BluetoothDevice): Boolean =
        synchronized(this@IsoMdlBlePeripheralServerReaderCallback) {
            reader.connectedDevice == device
        }.also { isConnectedDevice ->
            if (!isConnectedDevice) {
                SdcLog.d("Ignoring request from another device [${Thread.currentThread().name}] device=${device.address}")
            }
        }
}
