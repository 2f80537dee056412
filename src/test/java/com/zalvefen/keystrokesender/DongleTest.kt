/*
 * Runs the BLE dongle path under Robolectric, with the test playing the dongle. dongleAnswers
 * waits for the app's GATT connection, puts a Recorder in front of the app's callback and
 * publishes the service the app looks for, so every later characteristic write is captured in
 * written. packets and reports parse those bytes back into packets and keyboard reports, and typed
 * builds the reports expected for a string. Tests cover finding the dongle bonded or by scan,
 * failing before a connection, handshake mode waiting for the dongle's reply, and stopping or
 * pausing a send.
 */
package com.zalvefen.keystrokesender

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.zalvefen.keystrokesender.KeyboardController.Modifier
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder
import org.robolectric.shadows.BluetoothGattServiceBuilder
import org.robolectric.shadows.ShadowDialog

/** Jobs 10 to 12: the InputStick dongle over BLE (Nordic UART), from the main screen. */
@RunWith(RobolectricTestRunner::class)
class DongleTest {

    /**
     * A getter, so each use reads the adapter from the current app.
     */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val address = "AA:BB:CC:DD:EE:01"
    /**
     * Created on first use, after the app and adapter exist, and named so the app sees it with
     * that name.
     */
    private val dongle: BluetoothDevice by lazy { adapter.getRemoteDevice(address).also { shadowOf(it).setName("InputStick-01") } }
    private val rx = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(BleTransport.CHARACTERISTIC_RX_UUID)
        .setProperties(BluetoothGattCharacteristic.PROPERTY_WRITE).build()
    private val tx = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(BleTransport.CHARACTERISTIC_TX_UUID)
        .setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY).build()
    private lateinit var gatt: BluetoothGatt

    /** Every byte the app wrote to RX, in order. */
    private val written = CopyOnWriteArrayList<Byte>()

    /** Passes each GATT event on to the app's callback, noting what was written to RX. */
    private inner class Recorder(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        // c.value holds what the app just wrote; it is recorded before the event is passed on, so
        // written keeps the order of writes.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            written.addAll(c.value.toList())
            app.onCharacteristicWrite(g, c, status)
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(g, c, value)
    }

    /** The InputStick packets written so far, as (command, data) pairs. */
    private fun packets(): List<Pair<Int, ByteArray>> {
        val bytes = written.toByteArray()
        val out = mutableListOf<Pair<Int, ByteArray>>()
        var i = 0
        while (i < bytes.size) {
            assertEquals(0x55, bytes[i].toInt())
            // The low five bits of the second byte count 16-byte blocks: 2 means 32 bytes of data,
            // so that packet spans 34 bytes with its two header bytes.
            val size = (bytes[i + 1].toInt() and 0x1F) * 16
            // The command is the fifth byte of the data.
            out += (bytes[i + 6].toInt() and 0xFF) to bytes.copyOfRange(i + 2, i + 2 + size)
            i += 2 + size
        }
        return out
    }

    /** The keyboard reports of the 0x21 packets, each as (modifier, key). */
    private fun reports(): List<Pair<Int, Int>> = packets().filter { it.first == 0x21 }.flatMap { (_, body) ->
        (0 until body[5].toInt()).map { r -> body[6 + r * 8].toInt() to body[8 + r * 8].toInt() }
    }

    /**
     * The dongle gets three reports per key: the modifier alone, modifier plus key, then all zero,
     * so H gives (SHIFT, 0), (SHIFT, 0x0B), (0, 0).
     */
    private fun typed(vararg keys: Pair<Int, Int>) = keys.flatMap { (mod, key) -> listOf(mod to 0, mod to key, 0 to 0) }

    @Before
    fun dongleMode() {
        // A 5 ms delay keeps the sends short in every test.
        prefs().edit().putString("connection_mode", "dongle").putString("inputstick_device_name", "inputstick")
            .putInt("inputstick_delay_ms", 5).commit()
        // Granting the runtime Bluetooth permissions and enabling the adapter lets the connect
        // path get past its checks.
        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    /** Plays the dongle's side once the app has opened its GATT connection. */
    private fun dongleAnswers(screen: MainScreen) {
        waitFor("the GATT connection") { shadowOf(dongle).bluetoothGatts.isNotEmpty() }
        gatt = shadowOf(dongle).bluetoothGatts.single()
        // Swapped in as soon as the app's GATT object exists and before the connection is
        // reported, so no write is missed.
        shadowOf(gatt).setGattCallback(Recorder(shadowOf(gatt).gattCallback))
        // The notify characteristic gets its CCCD descriptor so the app can turn notifications on.
        tx.addDescriptor(BluetoothGattDescriptor(BleTransport.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattServiceBuilder.newBuilder().setUuid(BleTransport.SERVICE_UUID).build()
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(tx)
        // The connection is reported only after the service is in place, so discovery finds RX and
        // TX.
        shadowOf(gatt).notifyConnection(address)
        waitFor("the dongle link") { screen.log.contains("Connected to InputStick!") && screen.activity.binding.ivStatusDot.contentDescription == "Connected" }
    }

    private fun connectedBonded(): MainScreen {
        shadowOf(adapter).setBondedDevices(setOf(dongle))
        val screen = launchMain()
        screen.menu(R.id.action_connect)
        dongleAnswers(screen)
        return screen
    }

    @Test
    fun connectToBondedDongleAndSend() {
        val screen = connectedBonded()
        assertTrue(screen.log.contains("Bonded device found. Connecting..."))
        // Two packets go out while connecting, before any key.
        assertEquals(listOf(0x04, 0x10), packets().map { it.first })

        screen.type("Hi{ENTER}")
        val send = screen.activity.binding.btnSend
        send.performClick()
        assertEquals("Stop", send.text.toString())
        waitFor("the send") { send.text.toString() == "Send" }
        assertEquals(typed(Modifier.LEFT_SHIFT to 0x0B, 0 to 0x0C, 0 to 0x28), reports())
        assertTrue(screen.log.contains("Dongle mode: sending to InputStick..."))
        assertEquals(100, screen.activity.binding.progressBar.progress)

        // A disconnect from the dongle's side must mark the link down and disable Send.
        shadowOf(gatt).notifyDisconnection(address)
        waitFor("the disconnect") { screen.activity.binding.ivStatusDot.contentDescription == "Disconnected" }
        assertFalse(send.isEnabled)
    }

    @Test
    fun foundByScan() {
        val screen = launchMain()
        // No bonded devices are set here, so the app must find the dongle through this scan
        // result.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(dongle, null, -40, 0L))
        screen.menu(R.id.action_connect)
        dongleAnswers(screen)
        assertFalse(screen.log.contains("Bonded device found."))
    }

    @Test
    fun notFoundEmptyNameAndBluetoothOff() {
        val screen = launchMain()
        screen.menu(R.id.action_connect)
        // Advances the main looper 15 s so the search can run out with nothing found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(screen.log.contains("Device not found."))

        // A name of only spaces counts as empty.
        prefs().edit().putString("inputstick_device_name", " ").commit()
        screen.menu(R.id.action_connect)
        assertTrue(screen.log.contains("Please enter the Dongle Name in Settings first."))

        prefs().edit().putString("inputstick_device_name", "inputstick").commit()
        shadowOf(adapter).setEnabled(false)
        screen.menu(R.id.action_connect)
        assertTrue(screen.log.contains("Bluetooth is off or not supported."))
    }

    @Test
    fun handshakeWaitsForTheDongleReply() {
        // With a 10 s delay setting, the second key can only come quickly if the reply releases
        // it.
        prefs().edit().putBoolean("inputstick_handshake", true).putInt("inputstick_delay_ms", 10_000)
            .putBoolean("debug_mode", true).commit()
        val screen = connectedBonded()
        screen.type("ab")
        screen.activity.binding.btnSend.performClick()
        // A reply to the key command, fed to the app as a TX notification.
        val reply = InputStickProtocol.buildPacket(0x21, 0, requestResponse = true)

        waitFor("the first key packet") { reports().isNotEmpty() }
        // A short wait shows that no further packet goes out before the dongle answers.
        Thread.sleep(300)
        assertEquals(typed(0 to 0x04), reports())
        // The last packet is 34 bytes long, so this reads its second byte, whose high bit must be
        // set in handshake mode.
        assertTrue((written[written.size - 34 + 1].toInt() and 0x80) != 0)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, reply)
        // Six reports means the second key's packet arrived, at three reports per key.
        waitFor("the second key packet") { reports().size == 6 }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, reply)
        waitFor("the end of the send") { screen.activity.binding.btnSend.text.toString() == "Send" }
        assertEquals(typed(0 to 0x04, 0 to 0x05), reports())
        assertTrue(screen.log.contains("DEBUG (Dongle) HID: Keys=[0x00|0x04|0x00], Raw: 55"))
        assertTrue(screen.log.contains("DEBUG (Dongle) RESP: CMD=0x21 Code=0x0"))
    }

    @Test
    fun stopAndDialogs() {
        val screen = connectedBonded()
        val send = screen.activity.binding.btnSend
        // The stop arrives during the 10 s DELAY, so only a is sent.
        screen.type("a{DELAY:10000}b")
        send.performClick()
        waitFor("the first key") { reports().isNotEmpty() }
        send.performClick()
        waitFor("the stop") { send.text.toString() == "Send" }
        assertTrue(screen.log.contains("Stop requested (Dongle)..."))
        assertEquals(typed(0 to 0x04), reports())

        screen.type("{WAIT}c")
        send.performClick()
        waitFor("the wait dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // While the WAIT dialog is open nothing new is sent.
        assertEquals(typed(0 to 0x04), reports())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the send") { send.text.toString() == "Send" }
        // Confirming the dialog lets c, key 0x06, go out.
        assertEquals(typed(0 to 0x04, 0 to 0x06), reports())
    }
}
