// Working replacement for a BLE library that is not served: scans, connects, writes and notifies
// over android.bluetooth. Every result is delivered on the main thread.
package com.clj.fastble

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import com.clj.fastble.callback.ConnectCallback
import com.clj.fastble.callback.NotifyCallback
import com.clj.fastble.callback.ScanCallback
import com.clj.fastble.callback.WriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.ScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRule

import java.util.UUID

@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class BleManager private constructor() {
    companion object {
        private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val instance = BleManager()

        @JvmStatic
        fun getInstance() = instance
    }

    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var adapter: BluetoothAdapter? = null
    private var logEnabled = false
    private var connectOverTime = 10_000L
    private var scanRule = BleScanRule.Builder().build()
    private var leScanCallback: android.bluetooth.le.ScanCallback? = null
    private var finishScan: (() -> Unit)? = null
    private val stopScanTask = Runnable { stopScan() }
    private val links = HashMap<String, Link>()

    var scanSate = ScanState.STATE_IDLE
        private set

    fun init(app: Application) {
        context = app
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    fun enableLog(enable: Boolean): BleManager = apply { logEnabled = enable }

    /** A connect that has not succeeded after this many ms fails. */
    fun setConnectOverTime(time: Long): BleManager = apply { connectOverTime = time }

    fun setScanRule(rule: BleScanRule) {
        scanRule = rule
    }

    private fun log(msg: String) {
        if (logEnabled) Log.i("BleManager", msg)
    }

    fun scan(callback: ScanCallback) {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null || scanSate == ScanState.STATE_SCANNING) {
            callback.onScanStarted(false)
            return
        }
        val rule = scanRule
        val found = LinkedHashMap<String, BleDevice>()
        val leCallback = object : android.bluetooth.le.ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = BleDevice(result.device, result.rssi)
                if (device.mac !in found && rule.matchesName(device.name)) {
                    found[device.mac] = device
                    callback.onScanning(device)
                }
            }
        }
        leScanCallback = leCallback
        finishScan = { callback.onScanFinished(found.values.toList()) }
        scanSate = ScanState.STATE_SCANNING
        callback.onScanStarted(true)
        val filters = rule.serviceUuids.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }
        // No filter list at all when the rule names no service: an empty one would match nothing.
        scanner.startScan(filters.ifEmpty { null }, ScanSettings.Builder().build(), leCallback)
        handler.postDelayed(stopScanTask, rule.scanTimeOut)
    }

    fun stopScan() {
        val leCallback = leScanCallback ?: return
        handler.removeCallbacks(stopScanTask)
        leScanCallback = null
        scanSate = ScanState.STATE_IDLE
        adapter?.bluetoothLeScanner?.stopScan(leCallback)
        finishScan?.also { finishScan = null }?.invoke()
    }

    /**
     * Connects whether or not the adapter is on. FastBle's connect instead fails first with
     * Bluetooth not enable! when the adapter is off.
     */
    fun connect(mac: String, callback: ConnectCallback) {
        callback.onStartConnect()
        val device = try {
            BleDevice(adapter!!.getRemoteDevice(mac), 0)
        } catch (e: Exception) {
            callback.onConnectFail(null, BleException(BleException.ERROR_CODE_OTHER, e.toString()))
            return
        }
        val link = Link(device, callback)
        links.put(device.mac, link)?.close()
        link.gatt = device.device.connectGatt(context, false, link)
        handler.postDelayed(link.timeout, connectOverTime)
    }

    /** The device's connected link and the characteristic, or null once onFailure is told why not. */
    private fun target(
        device: BleDevice?,
        serviceUuid: String?,
        characteristicUuid: String?,
        onFailure: (BleException) -> Unit,
    ): Pair<Link, BluetoothGattCharacteristic>? {
        val link = device?.let { links[it.mac] }?.takeIf { it.connected }
            ?: return null.also { onFailure(BleException(BleException.ERROR_CODE_OTHER, "This device not connect!")) }
        val characteristic = link.characteristic(serviceUuid, characteristicUuid)
            ?: return null.also { onFailure(BleException(BleException.ERROR_CODE_OTHER, "characteristic not found")) }
        return link to characteristic
    }

    fun write(
        device: BleDevice?,
        serviceUuid: String?,
        characteristicUuid: String?,
        data: ByteArray,
        callback: WriteCallback,
    ) {
        // Any characteristic found is written, whatever its properties. FastBle's write instead
        // fails at once when the characteristic has neither write property.
        val (link, characteristic) = target(device, serviceUuid, characteristicUuid, callback::onWriteFailure) ?: return
        link.pendingWrite = { status ->
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reports the whole array as packet 1 of 1 after a single characteristic write.
                // FastBle by default splits data longer than 20 bytes into packets and reports
                // each packet's index and the total.
                callback.onWriteSuccess(1, 1, data)
            } else {
                callback.onWriteFailure(BleException(BleException.ERROR_CODE_GATT, "write failed, status=$status"))
            }
        }
        characteristic.value = data
        if (!link.gatt!!.writeCharacteristic(characteristic)) {
            link.pendingWrite = null
            callback.onWriteFailure(BleException(BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic fail"))
        }
    }

    fun startNotify(
        device: BleDevice?,
        serviceUuid: String?,
        characteristicUuid: String?,
        callback: NotifyCallback,
    ) {
        val (link, characteristic) = target(device, serviceUuid, characteristicUuid, callback::onNotifyFailure) ?: return
        val gatt = link.gatt!!
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
        val failure = BleException(BleException.ERROR_CODE_OTHER, "gatt setCharacteristicNotification fail")
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return callback.onNotifyFailure(failure)
        }
        link.notifyCallbacks[characteristic.uuid] = callback
        link.pendingWrite = { status ->
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onNotifyStart()
            } else {
                link.notifyCallbacks.remove(characteristic.uuid)
                callback.onNotifyFailure(failure)
            }
        }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(descriptor)) {
            link.pendingWrite = null
            link.notifyCallbacks.remove(characteristic.uuid)
            callback.onNotifyFailure(failure)
        }
    }

    fun disconnect(device: BleDevice?) {
        val link = device?.let { links[it.mac] } ?: return
        link.activeDisconnect = true
        link.gatt?.disconnect()
    }

    fun disconnectAll() {
        links.values.toList().forEach { disconnect(it.device) }
    }

    fun destroy() {
        stopScan()
        disconnectAll()
        links.values.forEach { it.close() }
        links.clear()
    }

    /** One device's GATT link; its callbacks are ignored once it is no longer the device's link. */
    private inner class Link(val device: BleDevice, val callback: ConnectCallback) : BluetoothGattCallback() {
        var gatt: BluetoothGatt? = null
        var connected = false
        var activeDisconnect = false
        var pendingWrite: ((Int) -> Unit)? = null
        val notifyCallbacks = HashMap<UUID, NotifyCallback>()
        val timeout = Runnable { fail(BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")) }

        fun characteristic(serviceUuid: String?, characteristicUuid: String?): BluetoothGattCharacteristic? = runCatching {
            gatt?.getService(UUID.fromString(serviceUuid))?.getCharacteristic(UUID.fromString(characteristicUuid))
        }.getOrNull()

        fun close() {
            handler.removeCallbacks(timeout)
            gatt?.close()
        }

        private fun fail(exception: BleException) {
            log("connect ${device.mac} failed: ${exception.description}")
            close()
            links.remove(device.mac, this)
            callback.onConnectFail(device, exception)
        }

        private fun onMain(block: () -> Unit) {
            handler.post { if (links[device.mac] === this) block() }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) fail(BleException(BleException.ERROR_CODE_GATT, "discover services failed"))
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    log("${device.mac} disconnected, active=$activeDisconnect")
                    close()
                    links.remove(device.mac)
                    callback.onDisconnect(activeDisconnect, device, gatt, status)
                } else {
                    fail(BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status=$status"))
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeCallbacks(timeout)
                connected = true
                callback.onConnectSuccess(device, gatt, status)
            } else {
                fail(BleException(BleException.ERROR_CODE_GATT, "discover services failed, status=$status"))
            }
        }

        private fun finishWrite(status: Int) = onMain { pendingWrite?.also { pendingWrite = null }?.invoke(status) }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            finishWrite(status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            finishWrite(status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            onMain { notifyCallbacks[characteristic.uuid]?.onCharacteristicChanged(value) }

        /** Below API 33 the value comes only on the characteristic. */
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            onCharacteristicChanged(gatt, characteristic, characteristic.value)
    }
}
