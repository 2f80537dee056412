// Stand-in for the usb-serial-for-android library (not served by Maven Central): a small working
// replacement with only the members this app calls, written on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

/** Finds the attached devices that can take serial data: those with a bulk OUT endpoint. */
class UsbSerialProber {

    /**
     * The library matches known chip IDs, but this accepts any device with a bulk OUT endpoint.
     */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.filter { device ->
            (0 until device.interfaceCount).any { bulkOutEndpoint(device.getInterface(it)) != null }
        }.map { UsbSerialDriver(it) }

    companion object {
        fun getDefaultProber() = UsbSerialProber()
    }
}
