/*
 * Runs the cable path end to end under Robolectric. Each test starts the main screen, plugs in a
 * fake USB-serial device, connects through the menu and sends a script with the Send button, then
 * checks the log, the UI and the exact frames written to the port. keyFrame and typed build the
 * expected frames, and latestDialog and editTextIn drive the prompts that WAIT, INPUT and GOTO
 * open. The stop tests end sends from the button, the service notification or an unplug.
 */
package com.zalvefen.keystrokesender

import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zalvefen.keystrokesender.KeyboardController.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 6 to 9 and 12 to 15: the CH9329 cable, from the main screen's menu and buttons. */
@RunWith(RobolectricTestRunner::class)
class CableTest {

    /**
     * The cable is plugged before the screen starts, so the connect menu item finds it.
     */
    private fun connected(): MainScreen {
        plugCable()
        val screen = launchMain()
        screen.menu(R.id.action_connect)
        idle()
        return screen
    }

    /**
     * One 14-byte frame: 13 body bytes with the modifier at index 5 and the key at index 7, then
     * the low byte of their sum. For mod 0 and key 0x04 the sum is 272, so the last byte is 0x10,
     * the value the debug log test expects.
     */
    private fun keyFrame(mod: Int, key: Int): List<Int> {
        val body = listOf(0x57, 0xAB, 0x00, 0x02, 0x08, mod, 0, key, 0, 0, 0, 0, 0)
        return body + (body.sum() and 0xFF)
    }

    /**
     * Each press is followed by an all-zero frame, the release, so one character yields two
     * frames.
     */
    private fun typed(vararg keys: Pair<Int, Int>) = keys.flatMap { (mod, key) -> listOf(keyFrame(mod, key), keyFrame(0, 0)) }

    private fun latestDialog(after: android.app.Dialog?): AlertDialog {
        // Skips the dialog passed in, so a prompt still on record from an earlier step isn't taken
        // as the new one.
        waitFor("a dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== after && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Searches the dialog's view tree depth-first and returns the first EditText found.
     */
    private fun editTextIn(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editTextIn(g.getChildAt(it)) } }

    @Test
    fun connectAndSendTypesTheScript() {
        val screen = connected()
        screen.menu(R.id.action_refresh)
        assertTrue(screen.log.contains("Found: VID=0x1a86 PID=0x7523"))
        assertTrue(screen.log.contains("Connected at 9600 baud."))
        assertEquals(screen.activity.getString(R.string.status_connected), screen.activity.binding.ivStatusDot.contentDescription)
        val port = screen.activity.serialPort!!

        screen.type("Hi{ENTER}")
        val send = screen.activity.binding.btnSend
        assertTrue(send.isEnabled)
        send.performClick()
        assertEquals("Stop", send.text.toString())
        assertEquals(View.VISIBLE, screen.activity.binding.progressBar.visibility)
        waitFor("the send") { screen.log.contains("Sending completed.") }

        // H is LEFT_SHIFT with 0x0B, i is 0x0C with no modifier, and the ENTER tag gives 0x28.
        assertEquals(typed(Modifier.LEFT_SHIFT to 0x0B, 0 to 0x0C, 0 to 0x28), ch9329Frames(cableBytes(port)))
        assertEquals("Send", send.text.toString())
        assertEquals(100, screen.activity.binding.progressBar.progress)
    }

    @Test
    fun refreshWithoutCable() {
        val screen = launchMain()
        screen.menu(R.id.action_refresh)
        assertEquals(2, screen.log.lines().count { it == "No USB-serial device found." })
        screen.menu(R.id.action_connect)
        assertTrue(screen.log.contains("No device found. Please check the cable."))
    }

    @Test
    fun permissionIsAskedThenTheGrantOpensThePort() {
        prefs().edit().putString("last_baud_rate", "115200").commit()
        val device = plugCable(hasPermission = false)
        val screen = launchMain()
        screen.menu(R.id.action_connect)
        idle()
        assertNull(screen.activity.serialPort)

        // FLAG_NO_CREATE only returns an existing PendingIntent, so non-null shows the app asked
        // for USB permission with this action; it also lets the test send the answer itself.
        val asked = PendingIntent.getBroadcast(app, 0, Intent("com.zalvefen.keystrokesender.USB_PERMISSION").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull(asked)
        app.getSystemService(UsbManager::class.java).grantPermission(device)
        // Granting in UsbManager and then firing the reply with EXTRA_PERMISSION_GRANTED stands in
        // for the system's answer; the port then opens at the baud rate stored in the prefs.
        asked.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        idle()
        assertTrue(screen.log.contains("Connected at 115200 baud."))
        assertNotNull(screen.activity.serialPort)
    }

    @Test
    fun stopFromTheButtonAndFromTheNotification() {
        val screen = connected()
        val send = screen.activity.binding.btnSend
        // The long DELAY keeps the send busy after the first key, so both stops land inside pause
        // and b is never typed.
        screen.type("a{DELAY:10000}b")
        send.performClick()
        waitFor("the first key") { screen.activity.binding.progressBar.progress > 0 }
        send.performClick()
        waitFor("the stop") { screen.log.contains("Sending stopped.") }
        assertTrue(screen.log.contains("Stop requested..."))

        send.performClick()
        waitFor("the second send's first key") {
            screen.activity.binding.progressBar.progress > 0 && shadowOf(screen.service).lastForegroundNotification != null
        }
        val notification = shadowOf(screen.service).lastForegroundNotification
        val stop = shadowOf(notification.actions.single { it.title == "Stop" }.actionIntent).savedIntent
        assertEquals(SendService.ACTION_STOP, stop.action)
        // The notification's Stop intent is fed straight to onStartCommand, as the system would
        // deliver it.
        screen.service.onStartCommand(stop, 0, 2)
        waitFor("the second stop") { screen.log.lines().count { it == "Sending stopped." } == 2 }
        // Two sends, each stopped after a: two presses of 0x04, each with its release.
        assertEquals(typed(0 to 0x04) + typed(0 to 0x04), ch9329Frames(cableBytes(screen.activity.serialPort!!)))
    }

    @Test
    fun stopWhileADialogWaitsForAnAnswer() {
        val screen = connected()
        val port = screen.activity.serialPort!!
        val stop = Intent(app, SendService::class.java).setAction(SendService.ACTION_STOP)
        screen.type("{WAIT}a")
        screen.activity.binding.btnSend.performClick()
        val wait = latestDialog(null)
        screen.service.onStartCommand(stop, 0, 1)
        waitFor("the stop during WAIT") { screen.log.contains("Sending stopped.") }

        screen.type("{INPUT:Name?}a")
        screen.activity.binding.btnSend.performClick()
        latestDialog(wait)
        screen.service.onStartCommand(stop, 0, 2)
        waitFor("the stop during INPUT") { screen.log.lines().count { it == "Sending stopped." } == 2 }
        // Both stops come before a, so nothing reaches the port.
        assertEquals(0, cableBytes(port).size)
    }

    @Test
    fun sendOutlivesTheScreen() {
        val screen = connected()
        val port = screen.activity.serialPort!!
        screen.type("a{DELAY:300}b")
        screen.activity.binding.btnSend.performClick()
        waitFor("the first key") { screen.activity.binding.progressBar.progress > 0 }
        // Recreating the activity mid-send checks that the send keeps running without its screen
        // and that the port is closed once it ends.
        screen.controller.recreate()
        waitFor("the send") { screen.log.contains("Sending completed.") }
        assertFalse(screen.log.contains("Error"))
        assertFalse(port.isOpen)

        // With no screen left to answer it, a WAIT goes on by itself.
        screen.menu(R.id.action_connect)
        val second = screen.activity.serialPort!!
        screen.type("{DELAY:300}{WAIT}a{DELAY:300}")
        screen.activity.binding.btnSend.performClick()
        idle()
        // The activity is torn down during the first DELAY, so the WAIT finds no screen to ask.
        screen.controller.pause().stop().destroy()
        waitFor("the key after WAIT") { cableBytes(second).isNotEmpty() }
        waitFor("the end of the send") { !screen.service.isCurrentlySending() }
        assertFalse(second.isOpen)
    }

    @Test
    fun unplugDuringSendStopsAndClosesThePort() {
        val screen = connected()
        val device = screen.activity.serialPort!!.driver.device
        screen.type("{DELAY:10000}a")
        screen.activity.binding.btnSend.performClick()
        waitFor("the send") { screen.service.isCurrentlySending() }

        // Removes the device and sends the detach broadcast, the two things a real unplug causes.
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitFor("the stop") { screen.log.contains("Sending stopped.") }
        assertTrue(screen.log.contains("Cable disconnected."))
        assertNull(screen.activity.serialPort)
        assertFalse(screen.activity.binding.btnSend.isEnabled)
        assertEquals(screen.activity.getString(R.string.status_disconnected), screen.activity.binding.ivStatusDot.contentDescription)
    }

    @Test
    fun sendWithoutPortOrWithALostPort() {
        val screen = launchMain()
        screen.type("a")
        screen.activity.binding.btnSend.performClick()
        assertTrue(screen.log.contains("Not connected. Please connect the cable first."))

        plugCable()
        screen.menu(R.id.action_connect)
        // Removing the device without a broadcast leaves the app holding a dead port that only the
        // next send notices.
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(screen.activity.serialPort!!.driver.device)
        screen.activity.binding.btnSend.performClick()
        idle()
        assertTrue(screen.log.contains("Cable connection lost. Please reconnect the cable and tap Connect."))
        assertNull(screen.activity.serialPort)
        assertFalse(screen.service.isCurrentlySending())
    }

    @Test
    fun hexEscapeAndDebugSettings() {
        prefs().edit().putBoolean("hex_mode", true).putBoolean("debug_mode", true).commit()
        val screen = connected()
        val port = screen.activity.serialPort!!
        // Hex mode sends each byte as a key code, so 04 and 0x28 become two presses.
        screen.type("04 0x28")
        screen.activity.binding.btnSend.performClick()
        waitFor("the hex send") { screen.log.contains("Sending completed.") }
        assertEquals(typed(0 to 0x04, 0 to 0x28), ch9329Frames(cableBytes(port)))
        assertTrue(screen.log.contains("HEX mode: sending..."))
        // Raw holds the 13 body bytes in hex followed by the sum byte 0x10 worked out in keyFrame.
        assertTrue(screen.log.contains("DEBUG (Kabel) HID: Keys=[0x04], Raw: 57AB0002080000040000000000" + "10"))

        prefs().edit().putBoolean("hex_mode", false).putBoolean("debug_mode", false).putBoolean("escape_chars", true).commit()
        // With escape_chars on, the braces are typed as characters instead of being read as a tag:
        // Shift+0x2F, n, o, Shift+0x30.
        screen.type("{no}")
        screen.activity.binding.btnSend.performClick()
        waitFor("the escaped send") { screen.log.lines().count { it == "Sending completed." } == 2 }
        // Only the second send's presses are expected, so cableBytes yields just the bytes written
        // since its previous call.
        assertEquals(typed(Modifier.LEFT_SHIFT to 0x2F, 0 to 0x11, 0 to 0x12, Modifier.LEFT_SHIFT to 0x30), ch9329Frames(cableBytes(port)))
    }

    @Test
    fun inputAndWaitDialogsAnswerTheScript() {
        val screen = connected()
        val port = screen.activity.serialPort!!
        // Runs INPUT, WAIT and then a loop: x is typed once, and declining the GOTO prompt ends
        // the script instead of jumping back to the label.
        screen.type("{INPUT:Name?}{WAIT}{LABEL:A}x{GOTO:A}")
        screen.activity.binding.btnSend.performClick()

        val input = latestDialog(null)
        editTextIn(input.window!!.decorView)!!.setText("ok")
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val wait = latestDialog(input)
        wait.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val goto = latestDialog(wait)
        goto.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the send") { screen.log.contains("Sending completed.") }

        // The answer ok gives 0x12 and 0x0E, then x gives 0x1B.
        assertEquals(typed(0 to 0x12, 0 to 0x0E, 0 to 0x1B), ch9329Frames(cableBytes(port)))
    }
}
