// Working replacement for a BLE library that is not served: whether h6.BleManager is scanning.
package k6

enum class ScanState {
    STATE_IDLE,
    STATE_SCANNING,
}
