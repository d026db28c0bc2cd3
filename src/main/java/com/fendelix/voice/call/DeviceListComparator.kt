/*
 * Orders output devices by ascending type; selectPreferredDevice sorts with it below API 31.
 */
package com.fendelix.voice.call

import android.media.AudioDeviceInfo
import java.util.Comparator

class DeviceListComparator: Comparator<AudioDeviceInfo> {
    override fun compare(
        o1: AudioDeviceInfo,
        o2: AudioDeviceInfo
    ): Int {
        return compareValues(o1.type,o2.type)
    }
}
