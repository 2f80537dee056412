/*
 * Drives a keyboard and mouse emulator over a USB serial port by building framed command packets
 * and writing them to the port. Each packet starts with the 0x57, 0xAB header, an address byte, a
 * command byte and a payload length, followed by the payload. createPacket turns it into bytes
 * with a one-byte sum checksum, and sendPacket optionally logs it and writes it. Typing a
 * character, clicking and scrolling are built from the press, release and relative-move packets.
 * The log callback is only set through setDebugMode, so write errors are reported only after that
 * call.
 */
package com.zalvefen.keystrokesender

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

class Ch9329Controller(private val port: UsbSerialPort) : KeyboardController {

    private var debugMode = false
    private var logCallback: ((String) -> Unit)? = null

    override fun setDebugMode(enabled: Boolean, callback: (String) -> Unit) {
        this.debugMode = enabled
        this.logCallback = callback
    }

    // ------------------------------------------------------------------
    // Internal: Packet builder & sender
    // ------------------------------------------------------------------

    private fun createPacket(data: List<Int>, addChecksum: Boolean): ByteArray {
        // Each int is truncated to its low byte. The checksum is the sum of all bytes mod 256,
        // e.g. the release-all packet 57 AB 00 02 08 plus eight zeros sums to 268, giving 0x0C.
        val result = data.map { it.toByte() }.toMutableList()
        if (addChecksum) {
            var total = 0
            for (b in data) total += b
            result.add((total and 0xFF).toByte())
        }
        return result.toByteArray()
    }

    private fun sendPacket(data: ByteArray) {
        // In debug mode, a packet of at least 14 bytes with header 57 AB and command 0x02 is
        // decoded as a keyboard report: byte 5 is the modifier and bytes 7 to 12 are the key
        // codes, with zeros omitted.
        if (debugMode) {
            val hex = data.joinToString("") { "%02X".format(it) }
            if (data.size >= 14
                && data[0] == 0x57.toByte()
                && data[1] == 0xAB.toByte()
                && data[3] == 0x02.toByte()
            ) {
                val modifier = data[5].toInt() and 0xFF
                val keys = (7..12).map { data[it].toInt() and 0xFF }.filter { it != 0 }
                val keysStr = if (keys.isEmpty()) "NONE" else keys.joinToString(",") { "0x%02X".format(it) }
                val modStr = if (modifier != 0) " (Mod=0x%02X)".format(modifier) else ""
                logCallback?.invoke("DEBUG (Kabel) HID: Keys=[$keysStr]$modStr, Raw: $hex")
            } else {
                logCallback?.invoke("DEBUG (Kabel) RAW: $hex")
            }
        }

        // Checked before writing so a closed port yields a clear IOException rather than a driver
        // error.
        if (!port.isOpen) {
            logCallback?.invoke("Error: Serial port is closed.")
            throw IOException("Serial port is closed (cable disconnected?)")
        }
        try {
            // Times out after 1000 ms; any failure is logged and rethrown to the caller.
            port.write(data, 1000)
        } catch (e: Exception) {
            logCallback?.invoke("Write Error (${e.javaClass.simpleName}): ${e.message}")
            throw e
        }
        // A 1 ms pause after every packet spaces consecutive reports; an interrupt only ends the
        // pause early.
        try { Thread.sleep(1) } catch (_: InterruptedException) {}
    }

    // ------------------------------------------------------------------
    // Keyboard
    // ------------------------------------------------------------------

    override fun keyDown(modifier: Int, key1: Int, key2: Int, key3: Int, key4: Int, key5: Int, key6: Int) {
        // Packet: [0x57, 0xAB, Addr, Cmd(0x02), Len, Modifier, Reserved(0), Key1..Key6, Checksum]
        // Note: CMD_SEND_KB_GENERAL_DATA payload = Modifier + reserved + 6 Key codes = 8 bytes
        val payload = listOf(modifier, 0, key1, key2, key3, key4, key5, key6)
        // The length byte is payload.size, 8, so the full frame is 14 bytes including the
        // checksum, which is what the debug decoder expects.
        sendPacket(createPacket(
            listOf(0x57, 0xAB, 0x00, 0x02, payload.size) + payload,
            addChecksum = true
        ))
    }

    override fun keyUpAll() {
        // An all-zero modifier and key set tells the host that every key is released.
        val payload = listOf(0, 0, 0, 0, 0, 0, 0, 0)
        sendPacket(createPacket(
            listOf(0x57, 0xAB, 0x00, 0x02, payload.size) + payload,
            addChecksum = true
        ))
    }

    override fun charKeyType(modifier: Int, key: Int) {
        // Press followed immediately by release, so one call types a single keystroke.
        keyDown(modifier, key)
        keyUpAll()
    }

    // ------------------------------------------------------------------
    // Mouse
    // ------------------------------------------------------------------

    override fun mouseMoveRelative(dx: Int, dy: Int, buttons: Int, wheel: Int) {
        // CMD_SEND_MS_REL_DATA: total payload length = 5
        // Payload: [0x01, Buttons, X(signed), Y(signed), Wheel(signed)]
        sendPacket(createPacket(listOf(
            0x57, 0xAB, 0x00, 0x05, 5,
            0x01,
            buttons and 0xFF,
            (dx.coerceIn(-127, 127) and 0xFF),
            (dy.coerceIn(-127, 127) and 0xFF),
            (wheel.coerceIn(-127, 127) and 0xFF)
        ), true))
    }

    /**
     * Scales x and y from 0..screen size to 0..4095, sent low byte first: x 960 on a 1920-wide
     * screen gives 2047, sent as 0xFF then 0x07. Out-of-range coordinates are clamped to the edge,
     * and a size of 0 is divided as 1.
     */
    override fun mouseMoveAbsolute(x: Int, y: Int, buttons: Int, wheel: Int, screenWidth: Int, screenHeight: Int) {
        // CMD_SEND_MS_ABS_DATA: total payload length = 7
        // Payload: [0x02, Buttons, X_low, X_high, Y_low, Y_high, Wheel]
        val ax = (x.coerceIn(0, screenWidth) * 4095 / screenWidth.coerceAtLeast(1))
        val ay = (y.coerceIn(0, screenHeight) * 4095 / screenHeight.coerceAtLeast(1))
        sendPacket(createPacket(listOf(
            0x57, 0xAB, 0x00, 0x04, 7,
            0x02,
            buttons and 0xFF,
            ax and 0xFF,
            (ax shr 8) and 0xFF,
            ay and 0xFF,
            (ay shr 8) and 0xFF,
            (wheel.coerceIn(-127, 127) and 0xFF)
        ), true))
    }

    override fun mouseButtonDown(button: Int) {
        // Send a relative event with 0 movement and the desired button bitmask.
        mouseMoveRelative(0, 0, button)
    }

    override fun mouseButtonUp() {
        // Send a final relative event with 0 movement and 0 buttons to release.
        mouseMoveRelative(0, 0, 0)
    }

    /**
     * Holds the button for 20 ms between press and release, blocking the calling thread.
     */
    override fun mouseClick(button: Int) {
        mouseButtonDown(button)
        Thread.sleep(20)
        mouseButtonUp()
    }

    /**
     * The amount is clamped to -127..127 in mouseMoveRelative and sent as a two's-complement byte,
     * e.g. -200 becomes 0x81.
     */
    override fun mouseScroll(amount: Int) {
        mouseMoveRelative(0, 0, 0, amount)
    }
}
