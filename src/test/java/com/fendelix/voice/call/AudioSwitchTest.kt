/*
 * Tests AudioSwitch on Robolectric's audio shadow. Each test starts with a headset, a speaker and
 * an earpiece as both outputs and communication devices, builds the switch and records its
 * device-change answers in changes. Requests go through set(), which returns the callback that
 * hears the answer. Earpiece and speaker answer at once, while Bluetooth SCO waits for the SCO
 * state broadcast or a three-second timeout. Arrivals and removals go through the shadow, and the
 * switch picks its device again when told.
 */
package com.fendelix.voice.call

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.alibaba.fastjson.JSONObject
import com.fendelix.RecordingCallback

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager

@RunWith(RobolectricTestRunner::class)
class AudioSwitchTest {
    private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    private lateinit var activity: FragmentActivity
    private lateinit var audio: ShadowAudioManager
    private lateinit var switch: AudioSwitch
    /**
     * Registered in setUp as the device-change callback; each answer's type is the new device's
     * type.
     */
    private val changes = RecordingCallback()

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        // Out of order, so that only sorting makes the headset the preferred device.
        audio.setOutputDevices(listOf(headset, speaker, earpiece))
        audio.setAvailableCommunicationDevices(listOf(headset, speaker, earpiece))
        switch = AudioSwitch(activity)
        switch.setDeviceChangeCallback(changes)
    }

    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Returns the callback that hears the answer to one setAudioDevice request.
     */
    private fun set(type: Int) = RecordingCallback().also { switch.setAudioDevice(type, it) }

    /**
     * Passing true makes the shadow notify listeners, so the switch hears the change and chooses
     * its device again.
     */
    private fun add(device: AudioDeviceInfo) = audio.addAvailableCommunicationDevice(device, true)

    private fun remove(device: AudioDeviceInfo) = audio.removeAvailableCommunicationDevice(device, true)

    private fun sco(state: Int) {
        // The SCO receiver runs on the main looper, hence the idle after the broadcast.
        activity.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state))
        idle()
    }

    /**
     * For set answers, type is success or fail; for changes, it is the device type.
     */
    private fun RecordingCallback.type(index: Int = answers.lastIndex) = json(index).get("type")

    @Test
    fun listsTheTypesAndTheCurrentDevice() {
        // The types come in the shadow's order, not in the order of preference.
        assertEquals(listOf(headset.type, speaker.type, earpiece.type), switch.getAvailableDeviceTypes())
        // Chosen from the devices there at construction.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, switch.getCurrentDeviceType())
    }

    @Test
    fun earpieceAndSpeakerAnswerAtOnceAndTheChangeIsReported() {
        for (device in listOf(earpiece, speaker)) {
            // The earpiece and the speaker succeed without waiting, and the current type changes
            // at once.
            assertEquals("success", set(device.type).type())
            assertEquals(device.type, switch.getCurrentDeviceType())
            // The change report is awaited by polling for up to 2000 ms of real time, not by
            // idling the looper.
            audio.callOnCommunicationDeviceChangedListeners(device)
            val deadline = System.currentTimeMillis() + 2000
            while (changes.answers.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals(device.type, changes.type())
            changes.answers.clear()
        }
    }

    @Test
    fun aTypeWithNoDeviceFails() {
        // No wired-headphones device is present, so the request fails at once.
        assertEquals(JSONObject(mapOf("type" to "fail", "msg" to "设置失败")), set(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).json())
    }

    @Test
    fun scoAnswersOnTheBroadcastAndRefusesASecondRequestMeanwhile() {
        // Passing false leaves the listeners untold, so the switch does not react to the SCO
        // device's arrival.
        audio.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), false)
        // The receiver ignores what arrives in the first second after construction.
        Thread.sleep(1100)
        val request = set(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        // An SCO request waits for the SCO broadcast, and while it waits, any other request is
        // refused.
        assertTrue(request.answers.isEmpty())
        assertEquals("设置失败，正在设置中", set(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).json().getString("msg"))

        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED)
        assertEquals("success", request.type())
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, changes.type())
        // Success also puts the audio manager into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, activity.getSystemService(AudioManager::class.java).mode)
    }

    @Test
    fun scoFailsWhenItsLinkDropsWhileSetting() {
        audio.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), false)
        Thread.sleep(1100)
        val request = set(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
        assertEquals(JSONObject(mapOf("type" to "fail", "msg" to "设置失败")), request.json())
        // A failed SCO switch reports no device change.
        assertTrue(changes.answers.isEmpty())
    }

    @Test
    fun scoFailsAfterThreeSecondsWithoutABroadcast() {
        // No broadcast is sent here, so the one-second wait is not needed.
        audio.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), false)
        val request = set(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        // There is nothing at 2.9 s, and the fail has come by 3.1 s of looper time.
        idle(Duration.ofMillis(2900))
        assertTrue(request.answers.isEmpty())
        idle(Duration.ofMillis(200))
        assertEquals(JSONObject(mapOf("type" to "fail", "msg" to "设置失败")), request.json())
    }

    @Test
    fun addedAndRemovedDevicesSelectThePreferredOne() {
        val headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        val sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        // The list is replaced without notifying, so only the remove below makes the switch choose
        // again.
        audio.setAvailableCommunicationDevices(listOf(headphones, headset, speaker, earpiece))
        remove(headphones)
        // Without the headphones, the headset is preferred over the speaker and the earpiece. An
        // arriving SCO device is then preferred over the headset.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, switch.getCurrentDeviceType())
        add(sco)
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, switch.getCurrentDeviceType())
        // Removing SCO ends its pending switch and picks again at once.
        remove(sco)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, switch.getCurrentDeviceType())
    }

    @Test
    fun resetClearsTheRouteAndStopsFollowingDevices() {
        switch.reset()
        // The later arrival of headphones is not followed, so the earpiece stays current.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, switch.getCurrentDeviceType())
        assertEquals(AudioManager.MODE_NORMAL, activity.getSystemService(AudioManager::class.java).mode)
        add(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES))
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, switch.getCurrentDeviceType())
    }
}
