// Stand-in for the usb-serial-for-android library (not served by Maven Central): one driver per
// attached device, with a single port.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class UsbSerialDriver(val device: UsbDevice) {
    /**
     * The library gives chips with several channels one port per channel, but this always gives
     * exactly one.
     */
    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(this))
}
