/*
 * Runs an InputStick session over a classic or BLE transport chosen at connect time, acting as
 * that transport's listener. Once the transport connects, a daemon reader thread starts and two
 * startup packets are sent. Each keyboard operation then packs 8-byte HID reports into
 * queue-keyboard-reports packets, writes them, and waits for either a response permit released by
 * the reader thread or a fixed pacing sleep. The semaphore is drained before each write so
 * responses to earlier packets do not satisfy the wait. stopRequested ends the reader loop and
 * halts typeText between chunks; the mouse operations do nothing.
 */
package com.zalvefen.keystrokesender

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * High-level InputStick session: wires the chosen [InputStickTransport] to the
 * Key Code Packet (0x21) protocol and exposes the operations a key-press app
 * needs.
 */
class InputStickConnection(private val listener: Listener) : InputStickTransport.Listener, KeyboardController {

    interface Listener {
        fun onLog(message: String)
        fun onConnected()
        fun onDisconnected()
        fun onProgress(sent: Int, total: Int)
    }

    private var transport: InputStickTransport? = null
    private var readerThread: Thread? = null
    /**
     * Volatile because disconnect and the transport callbacks set it on other threads while the
     * reader thread and typeText poll it.
     */
    @Volatile private var stopRequested = false

    /**
     * When true, each write waits for a dongle response instead of sleeping; the flag is also
     * passed into buildPacket.
     */
    @Volatile var useHandshaking = false
    @Volatile var packetPacingMs = DEFAULT_PACKET_PACING_MS
    /**
     * Starts with no permits; the reader thread releases one per response packet, and
     * waitForAckOrPacing takes one.
     */
    private val responseSemaphore = Semaphore(0)
    private var debugMode = false
    private var logCallback: ((String) -> Unit)? = null

    val isConnected: Boolean get() = transport?.isConnected == true

    /**
     * transport is assigned before t.connect because the transport calls back into onConnected,
     * whose writes go through this field.
     */
    fun connect(context: Context, device: BluetoothDevice, mode: ConnectionMode) {
        stopRequested = false
        val t: InputStickTransport = when (mode) {
            ConnectionMode.CLASSIC_SPP -> ClassicSppTransport()
            ConnectionMode.BLE -> BleTransport()
        }
        transport = t
        t.connect(context, device, this)
    }

    // --- Transport listener ---
    override fun onLog(message: String) = listener.onLog(message)

    override fun onConnected() {
        // The reader is started before the startup packets so their responses are read off the
        // stream.
        startReaderThread()
        // Send the initial 0x04 and 0x10 packets, with a short pause in between.
        try {
            writePacket(InputStickProtocol.buildPacket(InputStickProtocol.CMD_RUN_FIRMWARE, 0))
            Thread.sleep(50)
            writePacket(InputStickProtocol.buildPacket(InputStickProtocol.CMD_GET_FIRMWARE_INFO, 0))
            listener.onLog("Connected to InputStick!")
        } catch (e: IOException) {
            listener.onLog("Initialization failed: ${e.message}")
        }
        // Reported even when the startup writes failed; that failure appears only in the log.
        listener.onConnected()
    }

    override fun onDisconnected() {
        // Stops the reader loop and any typeText in progress, and keeps the reader from reporting
        // the disconnect a second time.
        stopRequested = true
        listener.onDisconnected()
    }

    private fun startReaderThread() {
        // Reads dongle responses and releases a permit for each one, for handshaking.
        readerThread = Thread {
            // With no transport or no open stream, the thread exits without reading.
            val stream = try {
                transport?.inputStream()
            } catch (e: IOException) {
                null
            } ?: return@Thread
            
            while (!stopRequested) {
                val pkt = try {
                    InputStickProtocol.readPacket(stream)
                } catch (e: IOException) {
                    null
                } ?: break
                
                // Only response packets release a permit; any other incoming packet is read and
                // ignored.
                if (pkt.resp) {
                    responseSemaphore.release()
                    if (debugMode && logCallback != null) {
                        logCallback?.invoke("DEBUG (Dongle) RESP: CMD=0x${pkt.cmd.toString(16)} Code=0x${pkt.codeOrFirstDataByte.toString(16)}")
                    }
                }
            }
            if (!stopRequested) listener.onDisconnected()
        }.apply { isDaemon = true; start() }
    }

    private fun writePacket(packet: ByteArray) {
        if (debugMode) {
            val hex = packet.joinToString("") { "%02X".format(it) }
            // If it's a key packet (0x21), let's try to decode it too
            if (packet.size >= 14 && packet[6].toInt() == InputStickProtocol.CMD_QUEUE_KEYBOARD_REPORTS) {
                val numReports = packet[7].toInt() and 0xFF
                val keysHex = mutableListOf<String>()
                for (i in 0 until numReports) {
                    val offset = i * 8
                    val modPos = offset + 8
                    val keyPos = offset + 10
                    // Reports whose key byte would fall past the packet end are skipped rather
                    // than read out of bounds.
                    if (keyPos < packet.size) {
                        val mod = packet[modPos].toInt() and 0xFF
                        val key = packet[keyPos].toInt() and 0xFF
                        val modStr = if (mod != 0) " (Mod=0x%02X)".format(mod) else ""
                        keysHex.add("0x%02X%s".format(key, modStr))
                    }
                }
                logCallback?.invoke("DEBUG (Dongle) HID: Keys=[${keysHex.joinToString("|")}], Raw: $hex")
            } else {
                logCallback?.invoke("DEBUG (Dongle) RAW: $hex")
            }
        }
        // The elvis throws only when transport is null; IOExceptions from the transport's own
        // write propagate to the caller.
        transport?.write(packet) ?: throw IOException("Not connected")
    }
    
    private fun waitForAckOrPacing(pacing: Long) {
        if (useHandshaking) {
            // A timeout only logs a warning; sending then continues as though the packet had been
            // acknowledged.
            if (!responseSemaphore.tryAcquire(5, TimeUnit.SECONDS)) {
                listener.onLog("Warning: Handshake timeout waiting for dongle response.")
            }
        } else {
            Thread.sleep(pacing)
        }
    }

    /** Key down (does not intrinsically release keys). Implements KeyboardController. */
    override fun keyDown(modifier: Int, key1: Int, key2: Int, key3: Int, key4: Int, key5: Int, key6: Int) {
        // keyboardReport fills the modifier and first key, and key2 to key6 go into bytes 3 to 7,
        // so key2 lands at index 3 and key6 at index 7.
        val report = InputStickProtocol.keyboardReport(modifier, key1)
        listOf(key2, key3, key4, key5, key6).forEachIndexed { i, key -> report[3 + i] = key.toByte() }
        try {
            responseSemaphore.drainPermits()
            writePacket(InputStickProtocol.buildPacket(InputStickProtocol.CMD_QUEUE_KEYBOARD_REPORTS, 1, report, useHandshaking))
            waitForAckOrPacing(packetPacingMs)
        } catch (e: Exception) {
            listener.onLog("Error sending report: ${e.message}")
        }
    }

    /** Key up all. Implements KeyboardController. */
    override fun keyUpAll() {
        try {
            responseSemaphore.drainPermits()
            writePacket(InputStickProtocol.buildPacket(InputStickProtocol.CMD_QUEUE_KEYBOARD_REPORTS, 1, InputStickProtocol.EMPTY_KEYBOARD_REPORT, useHandshaking))
            waitForAckOrPacing(packetPacingMs)
        } catch (e: Exception) {
            listener.onLog("Error sending keyUpAll: ${e.message}")
        }
    }

    /** Press and release a character. Implements KeyboardController. */
    override fun charKeyType(modifier: Int, key: Int) {
        // The press and release reports are packed back to back into one packet, and the wait
        // scales with their count; for example, two reports at 45 ms pacing sleep 90 ms.
        val reports = InputStickProtocol.reportsForChar(modifier, key)
        val buffer = ByteArray(reports.size * 8)
        reports.forEachIndexed { i, report -> System.arraycopy(report, 0, buffer, i * 8, 8) }
        try {
            responseSemaphore.drainPermits()
            writePacket(InputStickProtocol.buildPacket(InputStickProtocol.CMD_QUEUE_KEYBOARD_REPORTS, reports.size, buffer, useHandshaking))
            waitForAckOrPacing(packetPacingMs * reports.size)
        } catch (e: Exception) {
            listener.onLog("Error sending charKeyType: ${e.message}")
        }
    }
    
    /** Enable or disable debug logging of dongle traffic. Implements KeyboardController. */
    override fun setDebugMode(enabled: Boolean, callback: (String) -> Unit) {
        this.debugMode = enabled
        this.logCallback = callback
    }

    // --- Mouse (no-ops) ---
    override fun mouseMoveRelative(dx: Int, dy: Int, buttons: Int, wheel: Int) {}
    override fun mouseMoveAbsolute(
        x: Int, y: Int, buttons: Int, wheel: Int, screenWidth: Int, screenHeight: Int
    ) {}
    override fun mouseClick(button: Int) {}
    override fun mouseButtonDown(button: Int) {}
    override fun mouseButtonUp() {}
    override fun mouseScroll(amount: Int) {}

    /** Types a full string of text; \r is ignored, so \r\n becomes a single Enter. */
    fun typeText(text: String) {
        val reports = mutableListOf<ByteArray>()
        var dropped = 0
        
        for (ch in text) {
            val pair = HidKeyMap.lookup(ch)
            if (pair == null) {
                // Characters with no mapping are skipped and counted, except \r, which lookup
                // leaves unmapped on purpose.
                if (ch != '\r') dropped++ // \r is skipped silently
                continue
            }
            val (mod, key) = pair
            reports += InputStickProtocol.reportsForChar(mod, key)
        }
        
        if (dropped > 0) listener.onLog("$dropped unsupported characters skipped.")
        
        var index = 0
        var total = 0
        
        while (index < reports.size) {
            // Checked between chunks, so a disconnect stops typing after the current packet and
            // skips the final log line.
            if (stopRequested) return
            
            // At most 24 reports go into one packet, so 50 reports are sent as chunks of 24, 24
            // and 2, each followed by one pacing delay or acknowledgement.
            val chunk = reports.subList(index, min(index + REPORTS_PER_PACKET_LIMIT, reports.size))
            val buffer = ByteArray(chunk.size * 8)
            chunk.forEachIndexed { i, report -> System.arraycopy(report, 0, buffer, i * 8, 8) }
            
            try {
                responseSemaphore.drainPermits()
                writePacket(InputStickProtocol.buildPacket(InputStickProtocol.CMD_QUEUE_KEYBOARD_REPORTS, chunk.size, buffer, useHandshaking))
                
                waitForAckOrPacing(packetPacingMs)
            } catch (e: IOException) {
                listener.onLog("Error sending text chunk: ${e.message}")
                break
            }
            
            total += chunk.size
            index += chunk.size
            // Progress is counted in HID reports, not in characters.
            listener.onProgress(total, reports.size)
        }
        
        listener.onLog("Done: $total HID reports sent.")
    }

    fun disconnect() {
        // Set before closing so that the reader thread's failing read is not reported as a lost
        // connection.
        stopRequested = true
        transport?.disconnect()
        transport = null
    }

    companion object {
        /**
         * Milliseconds to sleep after each packet when handshaking is off.
         */
        const val DEFAULT_PACKET_PACING_MS = 45L
        private const val REPORTS_PER_PACKET_LIMIT = 24
    }
}
