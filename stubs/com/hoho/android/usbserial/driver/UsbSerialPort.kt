// Stand-in for the usb-serial-for-android library (not served by Maven Central): a serial port on
// the first interface of the device that has a bulk OUT endpoint, written with bulkTransfer.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/** The interface's first bulk OUT endpoint, where serial data is written, or null. */
internal fun bulkOutEndpoint(intf: UsbInterface): UsbEndpoint? =
    (0 until intf.endpointCount).map { intf.getEndpoint(it) }.firstOrNull {
        it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
    }

class UsbSerialPort(val driver: UsbSerialDriver) {

    private var connection: UsbDeviceConnection? = null
    private var claimed: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null

    val isOpen: Boolean get() = connection != null

    fun open(connection: UsbDeviceConnection) {
        if (isOpen) throw IOException("Already open")
        val device = driver.device
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            val out = bulkOutEndpoint(intf) ?: continue
            if (!connection.claimInterface(intf, true)) throw IOException("Could not claim interface $i")
            this.connection = connection
            claimed = intf
            outEndpoint = out
            return
        }
        throw IOException("No bulk OUT endpoint")
    }

    /** Sends the CDC line coding (SET_LINE_CODING) for the claimed interface. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val conn = connection ?: throw IOException("Port not open")
        if (baudRate <= 0) throw IllegalArgumentException("Invalid baud rate: $baudRate")
        // Any stop-bits value other than STOPBITS_1 is sent as 2, so 1.5 stop bits becomes 2 here,
        // unlike the library.
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            (if (stopBits == STOPBITS_1) 0 else 2).toByte(), parity.toByte(), dataBits.toByte()
        )
        // Every device gets CDC SET_LINE_CODING, whereas the library uses each chip's own
        // protocol, such as FTDI's or CP210x's.
        if (conn.controlTransfer(0x21, 0x20, 0, claimed!!.id, coding, coding.size, 1000) < 0) {
            throw IOException("Setting $baudRate baud failed")
        }
    }

    fun write(src: ByteArray, timeout: Int) {
        val conn = connection ?: throw IOException("Port not open")
        var offset = 0
        while (offset < src.size) {
            val n = conn.bulkTransfer(outEndpoint, src, offset, src.size - offset, timeout)
            if (n <= 0) throw IOException("Write failed after $offset of ${src.size} bytes")
            offset += n
        }
    }

    fun close() {
        val conn = connection ?: throw IOException("Port not open")
        connection = null
        claimed?.let { conn.releaseInterface(it) }
        conn.close()
    }

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
