// Stand-in for the usb-serial-for-android library (not served by Maven Central): a small working
// replacement with only the members this app calls, written on Android's own USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager

/** Finds the attached devices that can take serial data: those with a bulk OUT endpoint. */
class UsbSerialProber {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.filter { device ->
            (0 until device.interfaceCount).any { i ->
                val intf = device.getInterface(i)
                (0 until intf.endpointCount).any { e ->
                    val ep = intf.getEndpoint(e)
                    ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT
                }
            }
        }.map { UsbSerialDriver(it) }

    companion object {
        fun getDefaultProber() = UsbSerialProber()
    }
}
