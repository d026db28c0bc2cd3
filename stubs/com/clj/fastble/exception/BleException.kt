// Working replacement for a BLE library that is not served: why a BLE operation failed.
package com.clj.fastble.exception

class BleException(val code: Int, val description: String) {
    companion object {
        const val ERROR_CODE_TIMEOUT = 100
        const val ERROR_CODE_GATT = 101
        const val ERROR_CODE_OTHER = 102
    }

    override fun toString() = "BleException(code=$code, description=$description)"
}
