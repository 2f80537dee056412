package com.zalvefen.keystrokesender

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.IOException
import java.io.InputStream

/**
 * Transport-agnostic interface for InputStick communication.
 */
interface InputStickTransport {
    val isConnected: Boolean

    /**
     * Open the transport to [device].
     */
    fun connect(context: Context, device: BluetoothDevice, listener: Listener)

    /**
     * Close the transport.
     */
    fun disconnect()

    /** Write a packet. */
    @Throws(IOException::class, InterruptedException::class)
    fun write(data: ByteArray)

    /** Returns the `InputStream` for the connection. */
    @Throws(IOException::class)
    fun inputStream(): InputStream?

    /** Callback for connection lifecycle events. */
    interface Listener {
        // Events an implementation reports about a connection opened with connect. onLog carries
        // text messages.
        fun onConnected()
        fun onDisconnected()
        fun onLog(message: String)
    }
}
