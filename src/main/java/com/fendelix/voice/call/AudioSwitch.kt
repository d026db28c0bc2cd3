/*
 * Routes call audio between earpiece, speaker, wired devices and Bluetooth SCO, and reports
 * results and route changes to uni-app JS callbacks. Construction registers a device-change
 * callback, an SCO state broadcast receiver and, on API 31+, a communication device listener.
 * reset removes all three and restores normal audio mode. setAudioDevice moves state from Idle to
 * Setting and applies the route through trySetDevice. Plain devices get an answer at once, but
 * entering or leaving SCO waits for an SCO broadcast or a 3-second timeout. Device arrivals and
 * removals feed selectPreferredDevice, which picks a route by type order.
 */
package com.fendelix.voice.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.utils.UniLogUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioSwitch(val context: Context) {
    private val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)

    /**
     * Setting(type) marks a pending setAudioDevice call waiting for its result, and while it is
     * set further setAudioDevice calls are rejected; only Idle lets a new switch start.
     */
    private var state: State = State.Idle

    /**
     * Pending 3-second failure timer for SCO switches; cancelled when an SCO broadcast or an SCO
     * removal settles the switch first.
     */
    private  var timeoutJob: Job? = null
    /**
     * One-shot result callback of the pending switch. It is replaced only when a non-null callback
     * is passed, so a later call without one reports to the previous callback.
     */
    private var settingCallback: UniJSCallback? = null
    /**
     * Long-lived JS listener for route changes; invoked with invokeAndKeepAlive so it stays usable
     * for later events.
     */
    private var deviceChangeCallback: UniJSCallback? = null
    private var audioDeviceCallback: AudioDeviceCallback? = null
    private var scoReceiver: BroadcastReceiver? = null
    /**
     * Time of receiver registration; broadcasts within 1000 ms after it are ignored so the sticky
     * SCO state delivered on registration does not act as a new event.
     */
    private var scoStartTime = 0L
    /**
     * Held as Any and cast back on unregister; only assigned on API 31 and above.
     */
    private var commDeviceListener: Any? = null
    private var commDeviceExecutor: ExecutorService? = null
    sealed class State {
        object Idle: State()
        data class Setting(val type: Int): State()
    }
    /**
     * Registration happens only here, so once reset has run the instance no longer tracks devices.
     */
    init {
        registerDeviceCallback()
        registerScoReceiver()
        registerCommDeviceListener()
    }

    private fun notifyCommunicationDeviceChanged(device: AudioDeviceInfo?) {
        UniLogUtils.i("OnCommunicationDeviceChangedListener:${device?.type}")
        deviceChangeCallback?.invokeAndKeepAlive(
            JSONObject().apply {
                // A null device is reported as TYPE_UNKNOWN (0).
                put("type", device?.type?:AudioDeviceInfo.TYPE_UNKNOWN)
            }
        )
    }

    private fun registerCommDeviceListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (commDeviceListener != null) return
        val listener = AudioManager.OnCommunicationDeviceChangedListener {
            notifyCommunicationDeviceChanged(it)
        }
        commDeviceListener = listener
        // The listener runs on its own executor thread, so deviceChangeCallback is invoked off the
        // main thread. reset shuts that thread down.
        audioManager.addOnCommunicationDeviceChangedListener(Executors.newSingleThreadExecutor().also { commDeviceExecutor = it },listener)
    }

    private fun unregisterCommDeviceListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        (commDeviceListener as? AudioManager.OnCommunicationDeviceChangedListener)?.let {
            audioManager.removeOnCommunicationDeviceChangedListener(it)
        }
        commDeviceExecutor?.shutdown()
    }

    /**
     * On API 31+ lists devices usable for communication; below that, every output device, so types
     * setAudioDevice cannot route may appear, and a type appears once per matching device.
     */
    fun getAvailableDeviceTypes(): JSONArray {
        val jsonArray = JSONArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices
                .forEach {
                    jsonArray.add(it.type)
                }
        } else {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .forEach {
                    jsonArray.add(it.type)
                }
        }
        return jsonArray
    }

    /**
     * Falls back to the earpiece when no route is detected. Below API 31 the route is inferred
     * from flags in the order SCO, speaker, then any attached wired device; e.g. speaker on with a
     * wired headset plugged in gives speaker.
     */
    fun getCurrentDeviceType(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.type ?: AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        } else {
            when {
                audioManager.isBluetoothScoOn -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                audioManager.isSpeakerphoneOn -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else -> audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
                    ?.type ?: AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
        }
    }

    fun getDeviceChangeCallback(): UniJSCallback? = deviceChangeCallback

    private fun registerDeviceCallback() {
        if (audioDeviceCallback != null) return
        audioDeviceCallback = object : AudioDeviceCallback() {
            // Added devices, inputs and outputs alike, are sorted by type and passed straight to
            // selectPreferredDevice, so the pick is made from the new devices only; e.g. plugging
            // in a wired headset while SCO is present picks the headset.
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                addedDevices?.asSequence()
                    ?.filterNotNull()
                    ?.sortedWith(AddedDeviceComparator())
                    ?.toList()
                    ?.let {
                        selectPreferredDevice(it)
                    }
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo?>?) {
                UniLogUtils.i("onAudioDevicesRemoved:${removedDevices?.map { it?.type }}")
                // Losing SCO cancels any pending timeout and forces Idle so the following
                // selectPreferredDevice is not rejected as in progress. The elvis branch runs only
                // when no SCO device was removed, since this let yields Unit.
                removedDevices?.firstOrNull { it?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }?.let {
                    timeoutJob?.cancel()
                    state = State.Idle
                    selectPreferredDevice()
                } ?: removedDevices?.firstOrNull{it?.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it?.type == AudioDeviceInfo.TYPE_WIRED_HEADSET}?.let {
                    selectPreferredDevice()
                }
            }
        }
        // Registration also delivers the currently connected devices to onAudioDevicesAdded, so
        // construction starts with a preferred-device selection.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
    }


    private fun registerScoReceiver() {
        if (scoReceiver != null) return
        scoReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (System.currentTimeMillis() - scoStartTime <= 1000) return

                // A null intent or missing extra yields null or SCO_AUDIO_STATE_ERROR, matching
                // neither branch, so the event is ignored.
                val scoAudioState = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
                when(scoAudioState) {
                    AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                        UniLogUtils.i("SCO音频状态：已连接")
                        // Mirrors the broadcast into the SCO flag, which getCurrentDeviceType
                        // reads below API 31.
                        audioManager.setBluetoothScoOn(true)
                        // Only a pending switch is completed here; in Idle a connect just updates
                        // the flag.
                        when(this@AudioSwitch.state) {
                            is State.Setting -> {
                                timeoutJob?.cancel()
                                settingCallback?.invoke(JSONObject().apply {
                                    put("type", "success")
                                    put("msg", "设置成功")
                                })
                                deviceChangeCallback?.invokeAndKeepAlive(JSONObject().apply {
                                    put("type",  AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                                })
                                this@AudioSwitch.state = State.Idle
                                UniLogUtils.i("设置成功")
                            }
                            is State.Idle -> {

                            }
                        }

                    }
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                        UniLogUtils.i("SCO音频状态：已断开")
                        audioManager.setBluetoothScoOn(false)
                        // In Setting, a disconnect completes a switch away from SCO, so the
                        // requested type is reported; a switch to SCO whose link drops fails.
                        when(val s = this@AudioSwitch.state) {
                            is State.Setting -> {
                                timeoutJob?.cancel()
                                // Example: Setting(TYPE_BUILTIN_SPEAKER) started from SCO;
                                // trySetDevice stops SCO, the disconnect arrives, and speaker is
                                // reported as success.
                                val failed = s.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                settingCallback?.invoke(JSONObject().apply {
                                    put("type", if (failed) "fail" else "success")
                                    put("msg", if (failed) "设置失败" else "设置成功")
                                })
                                if (!failed) deviceChangeCallback?.invokeAndKeepAlive(JSONObject().apply {
                                    put("type", s.type)
                                })
                                this@AudioSwitch.state = State.Idle
                                UniLogUtils.i(if (failed) "设置失败" else "设置成功")
                            }
                            is State.Idle -> {
                                // An unrequested SCO drop reports the earpiece first, then
                                // selection may move to another device and report again.
                                deviceChangeCallback?.invokeAndKeepAlive(JSONObject().apply {
                                    put("type", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                                })
                                selectPreferredDevice()
                            }
                        }
                    }
                }
            }
        }
        context.registerReceiver(scoReceiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        scoStartTime = System.currentTimeMillis()
    }

    /**
     * Restores normal mode and routing, then removes the listeners and cancels the timer. Below
     * API 31 the earpiece routing turns the speaker off and stops SCO if it is on.
     */
    fun reset() {
        audioManager.apply {

            // 恢复系统默认模式
            mode = AudioManager.MODE_NORMAL

            // 清除所有设备状态
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                clearCommunicationDevice()
            } else {
                applyAudioRouting(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            }

            setBluetoothScoOn(false)

        }
        unregisterScoReceiver()
        timeoutJob?.cancel()
        unregisterDeviceCallback()
        unregisterCommDeviceListener()
    }

    /**
     * Routing below API 31 through the speaker and SCO flags. Any active SCO link is stopped
     * first, so every call starts from a non-SCO route; a type outside the listed cases only stops
     * SCO and leaves the speaker flag unchanged.
     */
    private fun applyAudioRouting(type: Int) {
        audioManager.apply {
            if(isBluetoothScoOn){
                stopBluetoothSco()
            }
            when (type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> {
                    isSpeakerphoneOn = false
                }

                // 蓝牙模式配置
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
                    // 优先使用蓝牙，关闭扬声器
                    isSpeakerphoneOn = false
                    // 需要先启动 SCO 连接
                    startBluetoothSco()
                }

                // 有线设备配置
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
                    // 自动路由到有线设备
                    isSpeakerphoneOn = false
                }

                // 扬声器模式
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
                    isSpeakerphoneOn = true
                }
            }
        }
    }


    // 主切换方法
    fun setAudioDevice(type: Int, callback: UniJSCallback? = null) {
        UniLogUtils.i("设置音频："+type)
        // A switch already in progress is refused with an immediate fail to this call's callback,
        // leaving state and settingCallback untouched.
        if (state is State.Setting) {
            //不允许操作
            callback?.invoke(JSONObject().apply {
                put("type", "fail")
                put("msg", "设置失败，正在设置中")
            })
            UniLogUtils.i("设置失败，正在设置中")
            return
        }
        callback?.let {
            settingCallback = it
        }
        // Read before trySetDevice changes the route, so leaving SCO is detected as well as
        // entering it.
        val oldType = getCurrentDeviceType()
        state = State.Setting(type)
        val successImmediatelly = trySetDevice(type)
        // SCO changes finish asynchronously, and successImmediatelly is not consulted here. The
        // result comes from the SCO broadcast receiver, or the timeout fails it after 3000 ms.
        // Example: from earpiece to SCO, a CONNECTED broadcast reports success, while no broadcast
        // within 3 s reports fail.
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || oldType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            //蓝牙相关，需要等待进入/退出SCO
            timeoutJob?.cancel()
            // Scheduled only when context is a LifecycleOwner; otherwise timeoutJob is null and
            // only a broadcast or an SCO removal ends Setting.
            timeoutJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
                delay(3000)
                settingCallback?.invoke(JSONObject().apply {
                    put("type", "fail")
                    put("msg", "设置失败")
                })
                state = State.Idle
            }
        } else {
            if (successImmediatelly) {
                settingCallback?.invoke(JSONObject().apply {
                    put("type", "success")
                    put("msg", "设置成功")
                })
                // 普通设备，立即回调，同时记录状态
                UniLogUtils.i("设置成功")
                // On API 31+ the communication device listener reports the change, so only older
                // versions report it here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    deviceChangeCallback?.invokeAndKeepAlive(JSONObject().apply {
                        put("type", type)
                    })
                }
            } else {
                settingCallback?.invoke(JSONObject().apply {
                    put("type", "fail")
                    put("msg", "设置失败")
                })
                UniLogUtils.i("设置失败")
            }
            // Non-SCO switches return to Idle synchronously, so the next request is accepted at
            // once.
            state = State.Idle
        }
    }

    // 尝试设置设备
    private fun trySetDevice(type: Int): Boolean {
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO){
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }else{
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // The previous device is cleared first, so a failed lookup leaves the default route
            // rather than the old one.
            audioManager.clearCommunicationDevice()
            return try {
                val target = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == type } ?: return false
                audioManager.setCommunicationDevice(target)
                true
            } catch (e: Throwable) {
                false
            }
        } else {
            // Older versions give no confirmation of the route here, so success is assumed.
            applyAudioRouting(type)
            return true
        }
    }

    fun setDeviceChangeCallback(
        callback: UniJSCallback?
    ) {
        deviceChangeCallback = callback
    }

    // 根据优先级选择最佳
    fun selectPreferredDevice(devices: List<AudioDeviceInfo>? = null,  callback: UniJSCallback? = null) {

        // Without a list, all current devices are sorted ascending by type. The scan runs from the
        // end, so the highest type constant among SCO, wired headphones, wired headset and speaker
        // wins, and other types, earpiece included, are skipped. Example: [earpiece, speaker,
        // wired headset, SCO] picks SCO, and [earpiece, speaker] picks speaker. An empty list, or
        // one with none of the four, changes nothing.
        val devices = devices ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices.sortedWith(CommunicationDeviceComparator())
        } else {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).sortedWith(DeviceListComparator())
        }

        for(i in devices.lastIndex downTo 0){
            val type = when (devices[i].type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> AudioDeviceInfo.TYPE_WIRED_HEADSET
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else -> null
            }
            type?.let {
                UniLogUtils.i("找到首选设备=$type")
                // Goes through setAudioDevice, so it is rejected while another switch is pending.
                setAudioDevice(type, callback)
                return
            }
        }
    }

    private fun unregisterDeviceCallback() {
        // 移除设备变化监听
        audioDeviceCallback?.let {
            // Nulled so a second reset does not unregister the callback twice.
            audioManager.unregisterAudioDeviceCallback(it)
            audioDeviceCallback = null
        }
    }

    private fun unregisterScoReceiver() {
        scoReceiver?.let {
            // Nulled so reset can run again without unregistering twice, which would throw
            // IllegalArgumentException.
            context.unregisterReceiver(it)
            scoReceiver = null
        }
    }
}
