// Working replacement for a BLE library that is not served: a device that a scan found or a
// connect targets.
package com.clj.fastble.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

@SuppressLint("MissingPermission")
class BleDevice(val device: BluetoothDevice, val rssi: Int) {
    val mac: String get() = device.address

    val name: String? get() = device.name
}
