// Working replacement for a BLE library that is not served: the callbacks of BleManager.
package com.clj.fastble.callback

import android.bluetooth.BluetoothGatt

import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

interface ScanCallback {
    fun onScanStarted(success: Boolean)

    /** Once per new device that matches the scan rule. */
    fun onScanning(result: BleDevice?)

    /** When the scan time ends or the scan is stopped, with every device found. */
    fun onScanFinished(scanResultList: List<BleDevice>?)
}

interface ConnectCallback {
    fun onStartConnect()

    fun onConnectFail(bleDevice: BleDevice?, exception: BleException?)

    /** After the services are discovered. */
    fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int)

    /** The link dropped; isActiveDisConnected is true when BleManager.disconnect asked for it. */
    fun onDisconnect(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int)
}

interface WriteCallback {
    fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?)

    fun onWriteFailure(exception: BleException?)
}

interface NotifyCallback {
    fun onNotifyStart()

    fun onNotifyFailure(exception: BleException?)

    fun onCharacteristicChanged(data: ByteArray)
}
