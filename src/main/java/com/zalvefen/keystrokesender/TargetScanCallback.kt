/*
 * Connects to the first BLE scan result whose advertised or device name contains targetName,
 * ignoring case, after stopping the scan.
 */
package com.zalvefen.keystrokesender

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class TargetScanCallback(
    private val targetName: String,
    private val activity: MainActivity
) : ScanCallback() {
    private var found = false
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // The found flag drops results the scanner still delivers after the match, so only one
        // connection starts.
        if (found) return
        val name = result.scanRecord?.deviceName ?: result.device.name
        if (name != null && name.contains(targetName, ignoreCase = true)) {
            found = true
            activity.stopBleScan()
            activity.runOnUiThread {
                activity.connectToInputStick(result.device)
            }
        }
    }
}
