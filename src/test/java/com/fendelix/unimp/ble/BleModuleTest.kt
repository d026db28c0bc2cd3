/*
 * Tests BleModule against Robolectric's Bluetooth shadows, with both permissions granted and the
 * adapter on before initBle. A peripheral is faked through a connection interceptor that publishes
 * one service holding a write characteristic and a notify characteristic. connect() drives the
 * shadow connection and idles until the success answer lands. Answers are collected in
 * RecordingCallbacks, whose closed flag shows whether a call streamed its answers or ended. Global
 * events named bluetoothState are collected for the state tests.
 */
package com.fendelix.unimp.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.alibaba.fastjson.JSONObject
import com.fendelix.RecordingCallback

import io.dcloud.feature.uniapp.UniSDKInstance

import java.time.Duration
import java.util.UUID

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleModuleTest {
    private val mac = "AA:BB:CC:DD:EE:01"
    /**
     * All three UUIDs use the Bluetooth base UUID with a 16-bit part, so advertise(…, 0xfff0)
     * announces exactly serviceUuid.
     */
    private val serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val writeUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    private val notifyUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    /**
     * This is the descriptor that the BLE layer writes to turn notifications on. The notify
     * characteristic must carry it, or the notification setup fails.
     */
    private val configUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private lateinit var activity: FragmentActivity
    private lateinit var module: BleModule
    /**
     * A getter, so each use asks for the default adapter again instead of keeping the one from
     * before setUp.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val events = mutableListOf<Map<String, Any?>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        module = BleModule().apply {
            mUniSDKInstance = UniSDKInstance(activity, "file:///www/index.html") { name, params ->
                if (name == "bluetoothState") events += params
            }
        }
        module.initBle()
    }

    @After
    fun tearDown() {
        module.destroy()
    }

    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    private fun writeJson(data: String) =
        json("data" to data, "writeServiceUUID" to serviceUuid.toString(), "writeUUID" to writeUuid.toString())

    /**
     * Adds one scan result whose record holds a single AD structure. It is a length byte that
     * counts the type byte and the id bytes, then type 0x03 (complete list of 16-bit service
     * UUIDs), then each id low byte first. For 0xfff0 the record is 3, 0x03, 0xf0, 0xff; with no
     * ids it is 1, 0x03.
     */
    private fun advertise(address: String, name: String, vararg service16: Int) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val uuids = service16.flatMap { listOf((it and 0xff).toByte(), (it shr 8).toByte()) }
        val record = ScanRecord.parseFromBytes(byteArrayOf((1 + uuids.size).toByte(), 0x03) + uuids.toByteArray())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))
    }

    /** A peripheral with a write and a notify characteristic; returns the device. */
    private fun peripheral(): BluetoothDevice {
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(configUuid, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        service.addCharacteristic(notify)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName("Walkie-01")
        // Runs when connectGatt creates the gatt, so the service is there to discover and the
        // notify characteristic accepts notification before the module asks.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(notify)
        }
        return device
    }

    private fun connect(callback: RecordingCallback = RecordingCallback()): BluetoothGatt {
        val device = peripheral()
        module.connectDevice(mac, callback)
        // bluetoothGatts keeps every gatt opened for the device, so the last one is the link that
        // this connectDevice made.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Reports the connection. The link then asks for service discovery, and idle runs the
        // results it posted to the main looper, up to the success answer.
        shadowOf(gatt).notifyConnection(mac)
        idle()
        return gatt
    }

    /**
     * Receivers run on the main looper, so each broadcast is idled before the next one is sent,
     * and the events keep their order.
     */
    private fun broadcast(intent: Intent) {
        activity.sendBroadcast(intent)
        idle()
    }

    @Test
    fun isEnabledFollowsTheAdapter() {
        assertTrue(module.isEnabled())
        shadowOf(adapter).setEnabled(false)
        assertFalse(module.isEnabled())
    }

    @Test
    fun stateBroadcastsBecomeGlobalEventsAndAdapterOffDropsLinks() {
        val link = RecordingCallback()
        connect(link)
        // Drops whatever the connection itself fired, so only the six broadcasts below are
        // counted.
        events.clear()
        val states = listOf(
            BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON,
            BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
        )
        for (state in states) {
            broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        val device = adapter.getRemoteDevice(mac)
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

        assertEquals(
            listOf("STATE_TURNING_ON", "STATE_ON", "STATE_TURNING_OFF", "STATE_OFF", "ACTION_ACL_CONNECTED", "ACTION_ACL_DISCONNECTED"),
            events.map { it["state"] },
        )
        // Index 4 is ACL_CONNECTED. The name comes from peripheral(), and the mac comes from the
        // device that the intent carries.
        assertEquals("Walkie-01", events[4]["name"])
        assertEquals(mac, events[5]["mac"])
        // STATE_OFF dropped the link, and the connect callback heard of it.
        assertEquals("断开连接", link.json().getString("msg"))
        // isActive is true because the module dropped the link itself on STATE_OFF. A drop by the
        // peripheral gives false, as in the connect test.
        assertTrue(link.json().getBooleanValue("isActive"))
    }

    @Test
    fun openBluetoothAsksTheSystemAndAnswersTheAdapterState() {
        val callback = RecordingCallback()
        module.openBluetooth(callback)
        // The request is started for a result with request code 1, and the test then feeds that
        // result to the module by hand.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(1, request.requestCode)
        module.onActivityResult(1, Activity.RESULT_OK, null)
        // The answer is a bare true, not a JSON object.
        assertEquals(listOf<Any?>(true), callback.answers)
    }

    @Test
    fun scanStreamsMatchingDevicesAndEndsWithTheList() {
        // Of these three, 02 matches both name and service, 03 fails the name and 04 advertises
        // 0x180d instead of 0xfff0, so only 02 is reported.
        advertise("AA:BB:CC:DD:EE:02", "Walkie-02", 0xfff0)
        advertise("AA:BB:CC:DD:EE:03", "Other", 0xfff0)
        advertise("AA:BB:CC:DD:EE:04", "Walkie-04", 0x180d)
        val callback = RecordingCallback()
        // The malformed UUID in serviceUUIDs does not stop the scan, and the valid one still
        // filters.
        module.scanDevices(json("name" to "Walkie", "serviceUUIDs" to listOf(serviceUuid.toString(), "not-a-uuid")), callback)

        // The first device is streamed before any idle, because the shadow scanner hands its
        // results over as the scan starts; the callback stays open.
        assertEquals("scanning", callback.json(0).getString("type"))
        assertEquals("AA:BB:CC:DD:EE:02", callback.json(0).getJSONObject("data").getString("mac"))
        assertFalse(callback.closed)
        // Ten seconds of looper time reach the scan's end, which sends the collected list as the
        // closing answer.
        idle(Duration.ofSeconds(10))
        assertEquals("success", callback.json().getString("type"))
        assertEquals(listOf("Walkie-02"), callback.json().getJSONArray("data").map { (it as JSONObject).getString("name") })
        assertTrue(callback.closed)
    }

    @Test
    fun cancelScanStopsARunningScan() {
        advertise("AA:BB:CC:DD:EE:02", "Walkie-02")
        val callback = RecordingCallback()
        // An empty option object scans with no name or service filter.
        module.scanDevices(JSONObject(), callback)
        module.cancelScan()

        // Ending is synchronous. The streamed device and the final list of one are both there
        // without idling, and no scan callback is left registered.
        assertEquals(2, callback.answers.size)
        assertEquals("success", callback.json().getString("type"))
        assertEquals(1, callback.json().getJSONArray("data").size)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun connectListsCharacteristicsAndReportsALaterDisconnect() {
        val callback = RecordingCallback()
        val gatt = connect(callback)

        val success = callback.json()
        assertEquals("success", success.getString("type"))
        // One entry per characteristic, in the order the service holds them: the write one first,
        // then the notify one.
        assertEquals(
            listOf("$serviceUuid/$writeUuid", "$serviceUuid/$notifyUuid"),
            success.getJSONArray("data").map { (it as JSONObject).run { getString("serviceUUID") + "/" + getString("uuid") } },
        )
        // The connect callback stays open after success, so a later disconnect can still be
        // reported through it.
        assertFalse(callback.closed)

        // This time the peripheral drops the link, so isActive is false and the answer closes the
        // callback.
        shadowOf(gatt).notifyDisconnection(mac)
        idle()
        assertEquals("断开连接", callback.json().getString("msg"))
        assertFalse(callback.json().getBooleanValue("isActive"))
        assertEquals(mac, callback.json().getString("mac"))
        assertTrue(callback.closed)
    }

    /** Writes data with the given module method on a connected peripheral; returns the bytes it got. */
    private fun written(write: (JSONObject, RecordingCallback) -> Unit, data: String): ByteArray? {
        val gatt = connect()
        val callback = RecordingCallback()
        write(writeJson(data), callback)
        idle()
        assertEquals("success", callback.json().getString("type"))
        return shadowOf(gatt).latestWrittenBytes
    }

    @Test
    fun writeStringSendsUtf8() {
        assertArrayEquals("对讲 hi".toByteArray(Charsets.UTF_8), written(module::writeString, "对讲 hi"))
    }

    @Test
    fun writeHexStringSendsTheBytes() {
        // The digit case is mixed on purpose; ff becomes -1 as a signed byte.
        assertArrayEquals(byteArrayOf(0x0a, 0x1b, -1), written(module::writeHexString, "0a1BfF"))
    }

    @Test
    fun notificationsStreamAsTextAndHex() {
        val gatt = connect()
        val callback = RecordingCallback()
        module.notifyCharacteristicChange(
            json("notifyServiceUUID" to serviceUuid.toString(), "notifyUUID" to notifyUuid.toString()), callback,
        )
        // Runs the descriptor write that turns notification on. It adds no answer, since only the
        // two changes below are counted.
        idle()
        val characteristic = gatt.getService(serviceUuid).getCharacteristic(notifyUuid)
        // The changes are injected straight into the gatt's callback, as the peripheral would send
        // them.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, "ok".toByteArray())
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(0x01, 0x7f))
        idle()

        assertEquals(2, callback.answers.size)
        // Each change gives text data plus lowercase hex. o and k are 0x6f and 0x6b, so ok becomes
        // 6f6b, and the bytes 0x01, 0x7f give 017f.
        assertEquals(json("type" to "success", "data" to "ok", "hexData" to "6f6b"), callback.json(0))
        assertEquals("017f", callback.json(1).getString("hexData"))
        assertFalse(callback.closed)
    }

    @Test
    fun disconnectDropsTheLinkAndLaterWritesAreRefused() {
        val link = RecordingCallback()
        val gatt = connect(link)
        // disconnect takes no device and drops the current link, which the module itself ends, so
        // isActive is true.
        module.disconnect()
        idle()
        assertTrue(link.json().getBooleanValue("isActive"))
        assertFalse(shadowOf(gatt).isConnected)

        val write = RecordingCallback()
        module.writeString(writeJson("hi"), write)
        // The write fails at once, since the device no longer has a connected link.
        assertEquals("fail", write.json().getString("type"))
    }

    @Test
    fun releaseDropsLinksAndStopsStateEvents() {
        val gatt = connect()
        // Closes the gatt and unregisters the state receiver, so the STATE_ON broadcast below
        // gives no event.
        module.releaseBle()
        idle()
        assertTrue(shadowOf(gatt).isClosed)

        events.clear()
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertTrue(events.isEmpty())
    }

    @Test
    fun checksRefuseBeforeAnythingRuns() {
        // Runs one call with a fresh callback, asserts that its last answer is a fail and returns
        // its message.
        fun failMsg(call: (RecordingCallback) -> Unit) = RecordingCallback().also(call).json().run {
            assertEquals("fail", getString("type"))
            getString("msg")
        }
        // The empty mac and the write without a connection are refused while the adapter is still
        // on.
        assertEquals("mac不能为空", failMsg { module.connectDevice("", it) })
        assertEquals("设备未连接或 data/writeServiceUUID/writeUUID 为空", failMsg { module.writeString(writeJson("hi"), it) })

        shadowOf(adapter).setEnabled(false)
        assertEquals("蓝牙未开启", failMsg { module.scanDevices(JSONObject(), it) })
        assertEquals("蓝牙未开启", failMsg { module.connectDevice(mac, it) })

        // The adapter is still off here, so these answers show the permission checks run before
        // the adapter check. The scan case only checks the prefix, while connect names
        // BLUETOOTH_CONNECT.
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(failMsg { module.scanDevices(JSONObject(), it) }.startsWith("缺少权限"))
        assertEquals("缺少权限" + Manifest.permission.BLUETOOTH_CONNECT, failMsg { module.connectDevice(mac, it) })
        val open = RecordingCallback()
        module.openBluetooth(open)
        // openBluetooth answers with the bare message string, not a fail object.
        assertEquals(listOf<Any?>("缺少权限" + Manifest.permission.BLUETOOTH_CONNECT), open.answers)
    }

    @Test
    fun nonHexDataIsRefusedBeforeWriting() {
        val gatt = connect()
        // zz has non-hex digits and abc has an odd count of digits. Both are refused, and nothing
        // reaches the gatt.
        for (data in listOf("zz", "abc")) {
            val callback = RecordingCallback()
            module.writeHexString(writeJson(data), callback)
            assertEquals("data非十六进制字符串", callback.json().getString("msg"))
        }
        assertEquals(null, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun connectThatNeverSucceedsTimesOut() {
        peripheral()
        val callback = RecordingCallback()
        module.connectDevice(mac, callback)
        // There is no answer at 5.9 s, and the timeout fail has come by 6.1 s. Its message is the
        // BLE layer's timeout text, passed through unchanged.
        idle(Duration.ofMillis(5900))
        assertTrue(callback.answers.isEmpty())
        idle(Duration.ofMillis(200))
        assertEquals(json("type" to "fail", "msg" to "Timeout Exception Occurred!"), callback.json())
    }
}
