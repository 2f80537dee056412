/*
 * Carries bytes to and from an InputStick over Bluetooth LE using the Nordic UART Service. connect
 * opens a GATT connection. The callback object then discovers services, finds the write (RX) and
 * notify (TX) characteristics, enables notifications and requests a larger MTU. write splits
 * outgoing data into chunks sized from the negotiated MTU and sends them one at a time, gated by a
 * single-permit semaphore that the write-completion callback releases, while TX notifications are
 * pushed into a pipe whose reading end is returned by inputStream. The gatt, characteristic and
 * listener fields are shared between the caller's thread and the GATT callbacks, and disconnect
 * clears them and closes both pipe ends.
 */
package com.zalvefen.keystrokesender

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * BLE-transport naar een InputStick via de Nordic UART Service (GATT).
 */
class BleTransport : InputStickTransport {

    /**
     * Set by connect and cleared by disconnect; write throws IOException while it is null.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * The characteristic that write sends to. It is only filled in during service discovery, so
     * write fails with "Niet verbonden" until discovery has finished.
     */
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    private var listener: InputStickTransport.Listener? = null

    /**
     * Volatile because it is set from a GATT callback or a helper thread and read by callers
     * through isConnected.
     */
    @Volatile
    private var connected = false
    override val isConnected: Boolean
        get() = connected

    /**
     * Maximum bytes per characteristic write. It starts at 20 and is raised only after a
     * successful MTU change, so writes made before that use small chunks.
     */
    @Volatile
    private var chunkSize = DEFAULT_CHUNK
    /**
     * One permit means at most one characteristic write is outstanding: write takes it before each
     * chunk and onCharacteristicWrite gives it back.
     */
    private val writeSemaphore = Semaphore(1)

    /** Inkomende notificaties (TX) worden als byte-stream doorgegeven aan [inputStream]. */
    private val pipedIn = PipedInputStream(4096)
    /**
     * Connected to pipedIn at construction. With its 4096-byte buffer full and no reader,
     * handleIncoming blocks the callback thread.
     */
    private val pipedOut = PipedOutputStream(pipedIn)

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Other states are ignored. A drop resets connected and notifies the listener, but
            // leaves gatt and the pipes for disconnect to clean up.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    listener?.onLog("BLE verbonden, services zoeken...")
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connected = false
                    listener?.onDisconnected()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onLog("Service discovery mislukt (status $status).")
                return
            }

            val service = g.getService(SERVICE_UUID)
            rxCharacteristic = service?.getCharacteristic(CHARACTERISTIC_RX_UUID)
            txCharacteristic = service?.getCharacteristic(CHARACTERISTIC_TX_UUID)

            // Fallback when getService returns null or lacks the characteristics: every service is
            // scanned for a UUID whose text contains the service prefix, and the characteristics
            // are taken from the first match.
            if (rxCharacteristic == null || txCharacteristic == null) {
                listener?.onLog("Verwachte Nordic UART Service niet direct via UUID gevonden, handmatige scan...")
                for (svc in g.services) {
                    if (svc.uuid.toString().contains("6e400001", ignoreCase = true)) {
                        rxCharacteristic = svc.getCharacteristic(CHARACTERISTIC_RX_UUID)
                        txCharacteristic = svc.getCharacteristic(CHARACTERISTIC_TX_UUID)
                        break
                    }
                }
            }

            val rx = rxCharacteristic
            val tx = txCharacteristic
            // Logs each available service with the first eight characters of its characteristic
            // UUIDs, so the log shows what the device does offer.
            if (rx == null || tx == null) {
                val avail = g.services.joinToString(", ") { svc ->
                    "${svc.uuid} [${svc.characteristics.joinToString { it.uuid.toString().take(8) }}]"
                }
                listener?.onLog("Nordic UART Service (InputStick) niet gevonden.\nBeschikbare services: $avail")
                return
            }

            // Local notification routing alone is not enough; the CCCD on TX must also be written
            // so the device actually sends notifications. API 33+ passes the value directly, while
            // older versions set it on the descriptor first.
            g.setCharacteristicNotification(tx, true)
            val cccd = tx.getDescriptor(CCCD_UUID)
            if (cccd != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    g.writeDescriptor(cccd)
                }
            }

            // MTU-onderhandeling; daarna pas MTU-3 gebruiken als chunkSize.
            g.requestMtu(PREFERRED_MTU)

            // Marks the link usable after a fixed 250 ms on a separate thread rather than waiting
            // for the descriptor write or MTU callback, so the first writes may still use the
            // default chunk size.
            Thread {
                Thread.sleep(250)
                connected = true
                listener?.onConnected()
            }.start()
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Three bytes of each ATT packet are header, so a 247-byte MTU gives 244 payload
                // bytes; the result is clamped to 20..244, e.g. an MTU of 23 yields 20.
                chunkSize = (mtu - 3).coerceIn(DEFAULT_CHUNK, 244)
                listener?.onLog("BLE MTU onderhandeld: $mtu bytes (chunkgrootte: $chunkSize).")
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Releases the permit whatever the status, so a failed write still lets the next chunk
            // proceed.
            writeSemaphore.release()
        }

        // Pre-API-33 variant that reads the value from the characteristic; the three-argument
        // overload below serves newer versions.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == CHARACTERISTIC_TX_UUID) {
                @Suppress("DEPRECATION")
                handleIncoming(characteristic.value)
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            if (characteristic.uuid == CHARACTERISTIC_TX_UUID) handleIncoming(value)
        }
    }

    /**
     * Runs on the GATT callback thread; a null payload is dropped.
     */
    private fun handleIncoming(data: ByteArray?) {
        if (data == null) return
        try {
            pipedOut.write(data)
            pipedOut.flush()
        } catch (_: IOException) {
            // Pipe gesloten of lezer weg; de bytes worden genegeerd.
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(context: Context, device: BluetoothDevice, listener: InputStickTransport.Listener) {
        this.listener = listener
        listener.onLog("BLE-verbinding openen (GATT)...")
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE even for
        // dual-mode devices.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // Verbonden/mislukt komt later asynchroon binnen via onConnected()/onDisconnected().
    }

    @SuppressLint("MissingPermission")
    override fun write(data: ByteArray) {
        val g = gatt ?: throw IOException("Niet verbonden")
        val rx = rxCharacteristic ?: throw IOException("Niet verbonden")
        // Prefers write-without-response when the characteristic allows it, otherwise uses
        // acknowledged writes.
        val writeType = if ((rx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }

        var offset = 0
        // Example: 500 bytes with chunkSize 244 go out as 244, 244 and 12 bytes. chunkSize is read
        // per chunk, so an MTU change during a call affects the later chunks.
        while (offset < data.size) {
            val end = minOf(offset + chunkSize, data.size)
            val chunk = data.copyOfRange(offset, end)

            // Waits up to 3 seconds for the previous chunk's completion callback; on timeout the
            // remaining chunks are not sent.
            if (!writeSemaphore.tryAcquire(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IOException("BLE write timeout")
            }

            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(rx, chunk, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                rx.writeType = writeType
                @Suppress("DEPRECATION")
                rx.value = chunk
                @Suppress("DEPRECATION")
                g.writeCharacteristic(rx)
            }
            // A rejected write produces no completion callback, so the permit is returned here
            // before throwing.
            if (!ok) {
                writeSemaphore.release()
                throw IOException("BLE writeCharacteristic mislukt")
            }

            offset = end
        }
    }

    /**
     * Always the same pipe end; reads block until a notification arrives.
     */
    override fun inputStream(): InputStream = pipedIn

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        // Each step is wrapped separately so a failure in one does not skip closing the GATT or
        // the pipes.
        connected = false
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
        rxCharacteristic = null
        txCharacteristic = null
        try { pipedOut.close() } catch (_: IOException) {}
        try { pipedIn.close() } catch (_: IOException) {}
    }

    companion object {
        // Nordic UART Service UUID's.
        val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val CHARACTERISTIC_RX_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e") // Write
        val CHARACTERISTIC_TX_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e") // Notify
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * 247 leaves 244 payload bytes after the 3-byte header, matching the upper clamp in
         * onMtuChanged.
         */
        private const val PREFERRED_MTU = 247
        private const val DEFAULT_CHUNK = 20
        private const val WRITE_TIMEOUT_SECONDS = 3L
    }
}
