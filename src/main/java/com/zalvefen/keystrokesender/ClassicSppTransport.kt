/*
 * Opens an RFCOMM socket to the device's SPP service and keeps the socket and its two streams as
 * shared state for write, inputStream and isConnected until disconnect nulls them. connect blocks
 * until the link is up, then reports onConnected; on IOException it closes whatever was opened and
 * reports onDisconnected instead.
 */
package com.zalvefen.keystrokesender

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Classieke Bluetooth transport via SPP (RFCOMM).
 */
class ClassicSppTransport : InputStickTransport {

    companion object {
        /**
         * Standard Serial Port Profile service UUID; the remote device must advertise it for the
         * RFCOMM channel lookup to succeed.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override val isConnected: Boolean get() = socket?.isConnected == true

    override fun connect(context: Context, device: BluetoothDevice, listener: InputStickTransport.Listener) {
        try {
            listener.onLog("Klassieke Bluetooth (SPP) verbinding openen...")
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            // Fields are assigned only after connect succeeds, so a failed attempt leaves them
            // null and later write or inputStream calls throw.
            socket = s
            output = s.outputStream
            input = s.inputStream
            listener.onConnected()
        } catch (e: IOException) {
            listener.onLog("SPP-verbinding mislukt: ${e.message}")
            disconnect()
            listener.onDisconnected()
        }
    }

    override fun write(data: ByteArray) {
        val out = output ?: throw IOException("Niet verbonden")
        // Locking on the stream keeps concurrent writers from interleaving bytes of different
        // packets.
        synchronized(out) {
            out.write(data)
            out.flush()
        }
    }

    override fun inputStream(): InputStream = input ?: throw IOException("Niet verbonden")

    override fun disconnect() {
        // Each close is guarded separately so one failure does not stop the others from closing.
        try { input?.close() } catch (_: IOException) {}
        try { output?.close() } catch (_: IOException) {}
        try { socket?.close() } catch (_: IOException) {}
        socket = null
        input = null
        output = null
    }
}
