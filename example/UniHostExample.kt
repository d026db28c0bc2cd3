// Plays the uni-app host (not served here): opens a page, hands it to the modules and calls their
// JS methods with JSON as the JavaScript side would, printing each answer. It runs under
// Robolectric, whose shadows play the Bluetooth radio, a peripheral and the audio devices:
//     mvn -B test -Dtest=UniHostExample
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.alibaba.fastjson.JSONObject
import com.fendelix.duijiang.MyAppModule
import com.fendelix.unimp.ble.BleModule
import com.fendelix.voice.call.AudioSwitch

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback

import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * Each run prints the host's calls in order, one line per call in the form call -> answer; the
 * result of every module call goes through say, either directly or through js.
 */
@RunWith(RobolectricTestRunner::class)
class UniHostExample {
    private fun say(call: String, answer: Any?) = println("$call -> $answer")

    /**
     * Stands in for a JS callback for the named call. The final answer and each kept-alive answer,
     * such as a scan's streamed devices, print the same way, so the output does not show which
     * answer ended the call.
     */
    private fun js(call: String) = object : UniJSCallback {
        override fun invoke(data: Any?) = say(call, data)

        override fun invokeAndKeepAlive(data: Any?) = say(call, data)
    }

    /**
     * Runs the main looper's due tasks after moving its clock on by duration. The modules' posted
     * results and timeouts only arrive through this call.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun run() {
        val page = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val www = File(page.get().filesDir, "www").apply { mkdirs() }
        fun open() = UniSDKInstance(page.get(), "file:$www/index.html") { name, params -> say("event $name", params) }

        val app = MyAppModule().apply { mUniSDKInstance = open() }
        say("appFlavor()", app.appFlavor())
        val zip = File(page.get().filesDir, "update.zip")
        // A one-entry update archive. As MyAppModuleTest checks, updateMP unpacks it into the
        // folder that the page URL names, which is www here.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<h1>v2</h1>".toByteArray())
        }
        app.updateMP(zip.path)
        // The file is already replaced before this call; idle only runs the activity recreation
        // that updateMP queued on the main looper.
        idle()
        say("updateMP(\"${zip.name}\")", "www/index.html = " + File(www, "index.html").readText())

        // The recreated page.
        val activity = page.get()
        // Without both permissions, the BLE calls answer with a 缺少权限 failure instead of running.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val peripheral = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(peripheral).setName("Walkie-01")
        // This is the only scan result. Its name starts with Walkie, so it passes the name filter
        // below, and its scan record is null.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(peripheral, null, -48, 0L))

        val ble = BleModule().apply { mUniSDKInstance = open() }
        ble.initBle()
        say("initBle()", "done")
        say("isEnabled()", ble.isEnabled())
        ble.scanDevices(JSONObject(mapOf("name" to "Walkie")), js("scanDevices({name:\"Walkie\"})"))
        // Ten seconds of looper time let the scan end, so the last answer printed for scanDevices
        // is the success list.
        idle(Duration.ofSeconds(10))
        ble.releaseBle()
        say("releaseBle()", "done")

        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        val devices = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        // The earpiece and the speaker are offered both as outputs and as communication devices,
        // and the switch lists and chooses among these.
        audio.setOutputDevices(devices)
        audio.setAvailableCommunicationDevices(devices)
        val audioSwitch = AudioSwitch(activity)
        say("getAvailableDeviceTypes()", audioSwitch.getAvailableDeviceTypes())
        say("getCurrentDeviceType()", audioSwitch.getCurrentDeviceType())
        // The earpiece answers at once, with no broadcast to wait for, so no idle is needed before
        // the current type is read again.
        audioSwitch.setAudioDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, js("setAudioDevice(TYPE_BUILTIN_EARPIECE)"))
        say("getCurrentDeviceType()", audioSwitch.getCurrentDeviceType())
        // Returns to the earpiece and MODE_NORMAL, and the switch stops following device changes.
        audioSwitch.reset()
    }
}
