// Working replacement for a BLE library that is not served: what BleManager scans for.
package com.clj.fastble.scan

import java.util.UUID

class BleScanRule private constructor(
    val serviceUuids: Array<UUID>,
    private val deviceName: String,
    private val fuzzy: Boolean,
) {
    /** How long a scan runs, in ms. */
    val scanTimeOut = 10_000L

    /** An empty rule name matches every device; fuzzy matches a name that contains it. */
    fun matchesName(name: String?): Boolean =
        deviceName.isEmpty() || name != null && if (fuzzy) name.contains(deviceName) else name == deviceName

    class Builder {
        private var serviceUuids = emptyArray<UUID>()
        private var deviceName = ""
        private var fuzzy = false

        fun setServiceUuids(uuids: Array<UUID>) = apply { serviceUuids = uuids }

        fun setDeviceName(fuzzy: Boolean, name: String) = apply {
            this.fuzzy = fuzzy
            deviceName = name
        }

        fun build() = BleScanRule(serviceUuids, deviceName, fuzzy)
    }
}
