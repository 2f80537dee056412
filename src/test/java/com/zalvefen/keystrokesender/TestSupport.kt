package com.zalvefen.keystrokesender

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.hoho.android.usbserial.driver.UsbSerialPort
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** The main screen as the system starts it: the launcher entry, with SendService bound to it. */
class MainScreen(val controller: ActivityController<MainActivity>, val service: SendService) {
    val activity: MainActivity get() = controller.get()
    val log: String get() = activity.binding.tvLog.text.toString()

    fun menu(id: Int) = shadowOf(activity).clickMenuItem(id)

    fun type(text: String) {
        activity.binding.etScript.setText(text)
        idle()
    }
}

val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences("keystroke_sender_prefs", Context.MODE_PRIVATE)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while background threads do their work. */
fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        idle()
        Thread.sleep(5)
    }
    idle()
}

fun launchMain(): MainScreen {
    val service = Robolectric.buildService(SendService::class.java).create().get()
    shadowOf(RuntimeEnvironment.getApplication())
        .setComponentNameAndServiceForBindService(ComponentName(app, SendService::class.java), service.onBind(null))
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val entry = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch.setClassName(app, entry.name)).setup()
    idle()
    return MainScreen(controller, service)
}

/** A CH9329 cable (CH340 USB-serial, VID 0x1a86 PID 0x7523) plugged into the phone. */
fun plugCable(hasPermission: Boolean = true): UsbDevice {
    val out = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)
    val inn = UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)
    val intf = UsbInterface(0, 0, "serial", 0xff, 0, 0).apply { setEndpoints(arrayOf(out, inn)) }
    val cfg = UsbConfiguration(1, "c", 0, 100).apply { setInterfaces(arrayOf(intf)) }
    val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0xff, 0, 0, "QinHeng", "CH340", "1.0",
        arrayOf(cfg), "SN1", false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "SN1" })
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, hasPermission)
    return device
}

/** Every byte the app has written to the cable's port so far. */
fun cableBytes(port: UsbSerialPort): ByteArray {
    val connection = ReflectionHelpers.getField<UsbDeviceConnection>(port, "connection")
    val stream = shadowOf(connection).outgoingDataStream
    return ByteArray(stream.available()).also { stream.read(it) }
}

/** Splits CH9329 bytes into frames: 57 AB addr cmd len payload checksum. */
fun ch9329Frames(bytes: ByteArray): List<List<Int>> {
    val frames = mutableListOf<List<Int>>()
    var i = 0
    while (i < bytes.size) {
        val len = bytes[i + 4].toInt() and 0xFF
        frames += bytes.copyOfRange(i, i + 6 + len).map { it.toInt() and 0xFF }
        i += 6 + len
    }
    return frames
}
