/*
 * Exposes Bluetooth LE operations to uni-app JavaScript through a shared BleManager: setup,
 * adapter state events, scanning, connecting, writing, notifications and teardown. initBle must
 * run first, because it initialises the manager and registers the broadcast receiver that turns
 * system Bluetooth broadcasts into "bluetoothState" global events. connectDevice stores the
 * connected device in bleDevice; the write and notify methods read it, and disconnect, releaseBle
 * or a dropped link clear it. openBluetooth parks its callback in a field until onActivityResult
 * answers request code 1. Results go back as JSON objects whose "type" is "fail", "success" or
 * "scanning".
 */
package com.fendelix.unimp.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.clj.fastble.BleManager
import com.clj.fastble.callback.ConnectCallback
import com.clj.fastble.callback.NotifyCallback
import com.clj.fastble.callback.ScanCallback
import com.clj.fastble.callback.WriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.ScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRule

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniDestroyableModule
import io.dcloud.feature.uniapp.utils.UniLogUtils

import java.io.IOException
import java.util.UUID

@Suppress("unused")
class BleModule : UniDestroyableModule() {

    /**
     * Created on first use without locking; every method here works on this one shared manager
     * instance.
     */
    private val bleManager by lazy(LazyThreadSafetyMode.NONE) { BleManager.getInstance() }
    /**
     * Set by openBluetooth and read by onActivityResult; it is not cleared afterwards.
     */
    private var openBluetoothCallback: UniJSCallback? = null

    /**
     * Forwards adapter on/off transitions and ACL link changes to JS as "bluetoothState" events
     * with a state name and message. Only STATE_OFF also acts on the manager, dropping all
     * connections.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra yields -1, which matches no branch, so no event is fired.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        BluetoothAdapter.STATE_ON -> {
                            mUniSDKInstance.fireGlobalEventCallback(
                                "bluetoothState", mapOf(
                                    "state" to "STATE_ON",
                                    "msg" to "蓝牙已打开",
                                )
                            )
                        }

                        BluetoothAdapter.STATE_OFF -> {
                            bleManager.disconnectAll()
                            mUniSDKInstance.fireGlobalEventCallback(
                                "bluetoothState", mapOf(
                                    "state" to "STATE_OFF",
                                    "msg" to "蓝牙已关闭",
                                )
                            )
                        }

                        BluetoothAdapter.STATE_TURNING_ON -> {
                            mUniSDKInstance.fireGlobalEventCallback(
                                "bluetoothState", mapOf(
                                    "state" to "STATE_TURNING_ON",
                                    "msg" to "蓝牙正在打开",
                                )
                            )
                        }

                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            mUniSDKInstance.fireGlobalEventCallback(
                                "bluetoothState", mapOf(
                                    "state" to "STATE_TURNING_OFF",
                                    "msg" to "蓝牙正在关闭",
                                )
                            )
                        }
                    }
                }

                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    // If the extra is absent, the event still fires with null name and mac.
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    mUniSDKInstance.fireGlobalEventCallback(
                        "bluetoothState", mapOf(
                            "state" to "ACTION_ACL_CONNECTED",
                            "msg" to "蓝牙设备已连接",
                            "name" to device?.name,
                            "mac" to device?.address,
                        )
                    )
                }

                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    mUniSDKInstance.fireGlobalEventCallback(
                        "bluetoothState", mapOf(
                            "state" to "ACTION_ACL_DISCONNECTED",
                            "msg" to "蓝牙设备已断开",
                            "name" to device?.name,
                            "mac" to device?.address,
                        )
                    )
                }
            }
        }
    }
    /**
     * The device from the last successful connect; null means no device is connected for writes,
     * notify and disconnect.
     */
    private var bleDevice: BleDevice? = null

    /**
     * A null list produces an empty array. Each device becomes an object with mac, name and rssi.
     */
    private fun bleDevicesToJson(bleDevices: List<BleDevice>?) = JSONArray().apply {
        bleDevices?.forEach { bleDevice ->
            add(JSONObject().apply {
                put("mac", bleDevice.mac)
                put("name", bleDevice.name)
                put("rssi", bleDevice.rssi)
            })
        }
    }

    /**
     * Flattens services into one entry per characteristic, each paired with its service UUID. For
     * example, two services with 3 and 1 characteristics give 4 entries.
     */
    private fun gattToJson(gatt: BluetoothGatt): JSONArray {
        return JSONArray().apply {
            for (service in gatt.services) {
                for (characteristic in service.characteristics) {
                    add(JSONObject().apply {
                        put("serviceUUID", characteristic.service.uuid.toString())
                        put("uuid", characteristic.uuid.toString())
                    })
                }
            }
        }
    }

    /**
     * Plain invoke delivers once. The keep-alive variant below leaves the callback usable, so it
     * can report repeatedly.
     */
    private fun UniJSCallback.invokeJSON(block: JSONObject.() -> Unit) = this.invoke(JSONObject().apply(block))

    private fun UniJSCallback.invokeJSONAndKeepAlive(block: JSONObject.() -> Unit) =
        this.invokeAndKeepAlive(JSONObject().apply(block))

    /**
     * Registration errors are swallowed, so initBle still completes without state events.
     */
    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        try {
            mUniSDKInstance.context.registerReceiver(receiver, filter)
        } catch (_: Throwable) {
        }
    }

    // region Uni-App Module

    @UniJSMethod(uiThread = true)
    fun initBle() {
        // The application context is used so the manager does not hold on to the activity.
        val context = mUniSDKInstance.context.applicationContext as Application
        bleManager.apply {
            init(context)
            // Library logging is on and the connect timeout is set to 6000 before any scan or
            // connect.
            enableLog(true).setConnectOverTime(6000)
        }
        registerReceiver()
    }

    @UniJSMethod(uiThread = false)
    fun isEnabled(): Boolean {
        val context = mUniSDKInstance.context.applicationContext
        // Asks the system Bluetooth service directly, independent of the library's state.
        val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.getAdapter()
        return bluetoothAdapter.isEnabled
    }

    @SuppressLint("MissingPermission")
    @UniJSMethod(uiThread = true)
    fun openBluetooth(callback: UniJSCallback) {
        // From API 31 the enable request needs BLUETOOTH_CONNECT. Without it the callback gets a
        // plain message string and no request is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mUniSDKInstance.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                callback.invoke("缺少权限" + Manifest.permission.BLUETOOTH_CONNECT)
                return
            }
        }
        // Kept so onActivityResult can answer once the system enable dialog closes.
        openBluetoothCallback = callback
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        val activity = mUniSDKInstance.context as Activity
        try {
            // Request code 1 is the one onActivityResult checks. If launching fails, the callback
            // gets the exception message instead.
            activity.startActivityForResult(intent, 1)
        } catch (t: Throwable) {
            UniLogUtils.e(t.message)
            callback.invoke(t.message)
        }
    }

    @Throws(IOException::class)
    @UniJSMethod(uiThread = true)
    fun scanDevices(json: JSONObject, uniCallback: UniJSCallback) {
        // API 31+ needs both scan and connect permissions; older versions need fine location. The
        // failure message lists every required permission, even if only one is missing.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val context = mUniSDKInstance.context
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                uniCallback.invokeJSON {
                    put("type", "fail")
                    put("msg", "缺少权限" + permissions.joinToString())
                }
                return
            }
        }
        if (!isEnabled()) {
            uniCallback.invokeJSON {
                put("type", "fail")
                put("msg", "蓝牙未开启")
            }
            return
        }

        // Both options are optional: no name gives an empty name filter and no serviceUUIDs gives
        // an empty filter list.
        val name = json.getString("name") ?: ""
        val serviceUUIDs = json.getJSONArray("serviceUUIDs") ?: JSONArray()
        val uuidList = mutableListOf<UUID>()
        // Malformed entries are logged and skipped rather than failing the scan. For example, two
        // strings with one malformed one yield a one-element filter list.
        for (i in 0 until serviceUUIDs.size) {
            val uuidStr = serviceUUIDs.getString(i)
            try {
                uuidList.add(UUID.fromString(uuidStr))
            } catch (t: Throwable) {
                UniLogUtils.e("$uuidStr" + "格式错误")
            }
        }
        val scanRuleConfig = BleScanRule.Builder()
            .setDeviceName(true, name)
            .setServiceUuids(uuidList.toTypedArray())
            .build()
        // The rule is stored on the shared manager, so it also applies to later scans until
        // replaced.
        bleManager.setScanRule(scanRuleConfig)
        // The same callback gets a "scanning" message per device (kept alive), then one "success"
        // with the whole result list, or "fail" if the scan could not start.
        bleManager.scan(object : ScanCallback {

            override fun onScanStarted(success: Boolean) {
                if (!success) {
                    uniCallback.invokeJSON {
                        put("type", "fail")
                        put("msg", "扫描失败")
                    }
                }
            }

            override fun onScanning(result: BleDevice?) {
                if (result == null) {
                    return
                }
                val jsonObject = JSONObject().apply {
                    put("mac", result.mac)
                    put("name", result.name)
                    put("rssi", result.rssi)
                }
                uniCallback.invokeJSONAndKeepAlive {
                    put("type", "scanning")
                    put("data", jsonObject)
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>?) {
                val jsonArray = bleDevicesToJson(scanResultList)
                uniCallback.invokeJSON {
                    put("type", "success")
                    put("data", jsonArray)
                }
            }
        })
    }

    @UniJSMethod(uiThread = true)
    fun cancelScan() {
        if (bleManager.scanSate == ScanState.STATE_SCANNING) {
            bleManager.stopScan()
        }
    }

    @UniJSMethod(uiThread = true)
    fun connectDevice(mac: String, uniCallback: UniJSCallback) {
        // Only one permission is checked here: connect on API 31+, fine location before that.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.context, permission) == PackageManager.PERMISSION_DENIED) {
            uniCallback.invokeJSON {
                put("type", "fail")
                put("msg", "缺少权限$permission")
            }
            return
        }
        if (!isEnabled()) {
            uniCallback.invokeJSON {
                put("type", "fail")
                put("msg", "蓝牙未开启")
            }
            return
        }
        if (mac.isEmpty()) {
            uniCallback.invokeJSON {
                put("type", "fail")
                put("msg", "mac不能为空")
            }
            return
        }
        // Connects by MAC address. Success answers with keep-alive so that a later disconnect can
        // still report on the same callback.
        bleManager.connect(mac, object : ConnectCallback {
            override fun onStartConnect() {
            }

            // Falls back to a fixed message when the library gives no exception.
            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                uniCallback.invokeJSON {
                    put("type", "fail")
                    put("msg", exception?.description ?: "连接失败")
                }
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                bleDevice?.let {
                    this@BleModule.bleDevice = it
                }
                // The data is the flattened characteristic list from gattToJson, which JS can use
                // for the write and notify UUIDs.
                uniCallback.invokeJSONAndKeepAlive {
                    put("type", "success")
                    put("data", gattToJson(gatt))
                }
            }

            override fun onDisconnect(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                UniLogUtils.i("断开连接，是否主动断开=$isActiveDisConnected")
                // Cleared when the current device drops, whether the app or the peer dropped the
                // link, so writes fail until the next connect.
                if (bleDevice?.mac == device?.mac) bleDevice = null
                // Reported as a "fail" result and delivered once, with isActive telling whether
                // the app itself closed the link.
                uniCallback.invokeJSON {
                    put("type", "fail")
                    put("msg", "断开连接")
                    put("isActive", isActiveDisConnected)
                    put("name", device?.name)
                    put("mac", device?.mac)
                }
            }

        })
    }

    @UniJSMethod(uiThread = true)
    fun writeString(json: JSONObject, uniCallback: UniJSCallback) {
        // All three fields are required; a missing key reads as null and takes the fail branch.
        val dataStr = json.getString("data")
        val writeServiceUUID = json.getString("writeServiceUUID")
        val writeUUID = json.getString("writeUUID")

        if (bleDevice == null || dataStr.isNullOrEmpty() || writeServiceUUID == null || writeUUID == null) {
            uniCallback.invokeJSON {
                put("type", "fail")
                put("msg", "设备未连接或 data/writeServiceUUID/writeUUID 为空")
            }
        } else {
            // The text is sent as its UTF-8 encoding, not parsed as hex.
            val data = dataStr.toByteArray(Charsets.UTF_8)
            // Success is answered with a fixed message; the current and total counts from the
            // library are not passed on.
            bleManager.write(bleDevice, writeServiceUUID, writeUUID, data, object : WriteCallback {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    uniCallback.invokeJSON {
                        put("type", "success")
                        put("data", "写入成功")
                    }
                }

                override fun onWriteFailure(exception: BleException?) {
                    uniCallback.invokeJSON {
                        put("type", "fail")
                        put("msg", exception?.description)
                    }
                }
            })
        }
    }

    @UniJSMethod(uiThread = true)
    fun writeHexString(json: JSONObject, uniCallback: UniJSCallback) {
        val dataStr = json.getString("data")
        val writeServiceUUID = json.getString("writeServiceUUID")
        val writeUUID = json.getString("writeUUID")

        // Same preconditions as writeString; only the byte conversion differs.
        if (bleDevice == null || dataStr.isNullOrEmpty() || writeServiceUUID == null || writeUUID == null) {
            uniCallback.invokeJSON {
                put("type", "fail")
                put("msg", "设备未连接或 data/writeServiceUUID/writeUUID 为空")
            }
        } else {
            val data: ByteArray
            try {
                // The Kotlin standard-library parser needs an even number of hex digits with no
                // separators. For example, "0A1b" gives the bytes 0x0A and 0x1B, while "0A1" or
                // "zz" take the fail branch.
                data = dataStr.hexToByteArray()
            } catch (_: Throwable) {
                uniCallback.invokeJSON {
                    put("type", "fail")
                    put("msg", "data非十六进制字符串")
                }
                return
            }
            bleManager.write(bleDevice, writeServiceUUID, writeUUID, data, object : WriteCallback {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    uniCallback.invokeJSON {
                        put("type", "success")
                        put("data", "写入成功")
                    }
                }

                override fun onWriteFailure(exception: BleException?) {
                    uniCallback.invokeJSON {
                        put("type", "fail")
                        put("msg", exception?.description)
                    }
                }
            })
        }
    }

    @UniJSMethod(uiThread = true)
    fun notifyCharacteristicChange(json: JSONObject, uniCallback: UniJSCallback) {
        // Uses the device stored by connectDevice; no check is made here that one is connected.
        val serviceUUID = json.getString("notifyServiceUUID")
        val uuid = json.getString("notifyUUID")
        bleManager.startNotify(bleDevice, serviceUUID, uuid, object : NotifyCallback {
            override fun onNotifyStart() {

            }

            override fun onNotifyFailure(exception: BleException?) {
                // Failures are sent with keep-alive too, so the same callback stays attached to
                // this subscription.
                uniCallback.invokeJSONAndKeepAlive {
                    put("type", "fail")
                    put("msg", exception?.description)
                }
            }

            // Each change is reported twice over: as UTF-8 text and as lowercase hex. For example,
            // the bytes 0x41 0x42 give data "AB" and hexData "4142". A conversion that throws
            // yields an empty string for that field only.
            override fun onCharacteristicChanged(data: ByteArray) {
                val str = runCatching {
                    String(data, Charsets.UTF_8)
                }.getOrDefault("")
                val hexStr = runCatching {
                    data.toHexString()
                }.getOrDefault("")
                uniCallback.invokeJSONAndKeepAlive {
                    put("type", "success")
                    put("data", str)
                    put("hexData", hexStr)
                }
            }

        })
    }

    @UniJSMethod(uiThread = true)
    fun releaseBle() {
        // Drops the tracked device first, then every other connection, then tears down the
        // manager; after this initBle is needed again.
        disconnect()
        bleManager.disconnectAll()
        bleManager.destroy()
        // Unregistering is wrapped because the receiver may never have been registered if
        // registration failed or initBle was not called.
        runCatching {
            mUniSDKInstance.context.unregisterReceiver(receiver)
        }
    }

    @UniJSMethod(uiThread = true)
    fun disconnect() {
        // No-op when nothing is connected, so repeated calls are harmless.
        if (bleDevice == null) {
            return
        }
        bleManager.disconnect(bleDevice)
        // Cleared here as well as in onDisconnect, so writes fail straight away after an explicit
        // disconnect.
        bleDevice = null
    }

    // endregion

    // region OverRide
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reports the adapter's actual state instead of the dialog's result code, so the JS side
        // gets true only if Bluetooth is on now.
        if (requestCode == 1) {
            openBluetoothCallback?.invoke(isEnabled())
        }
    }

    // endregion

    override fun destroy() {
        // Module teardown releases the manager and the receiver exactly as an explicit releaseBle
        // call would.
        releaseBle()
    }

}
