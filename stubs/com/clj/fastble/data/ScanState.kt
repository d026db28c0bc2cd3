// Working replacement for a BLE library that is not served: whether BleManager is scanning.
package com.clj.fastble.data

enum class ScanState {
    STATE_IDLE,
    STATE_SCANNING,
}
