package com.zalvefen.keystrokesender

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListPopupWindow
import com.zalvefen.keystrokesender.databinding.ActivitySettingsBinding
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Jobs 21 to 25: the settings screen, opened from the main screen's menu, and what the main screen reads. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val main = launchMain()

    private fun openSettings(): ActivityController<SettingsActivity> {
        main.menu(R.id.action_settings)
        val started = shadowOf(main.activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, started).setup()
    }

    private fun connectIcon(): Drawable {
        main.controller.pause().resume()
        idle()
        return main.activity.binding.toolbar.menu.findItem(R.id.action_connect).icon!!
    }

    @Test
    fun connectionTypeSwitchesGroupsAndTheMainScreen() {
        val settings = openSettings()
        val b = settings.get()
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.groupCable).visibility)
        assertEquals(View.GONE, b.findViewById<View>(R.id.groupDongle).visibility)
        assertEquals(R.drawable.ic_usb, shadowOf(connectIcon()).createdFromResId)

        b.findViewById<View>(R.id.radioDongle).performClick()
        assertEquals("dongle", prefs().getString("connection_mode", null))
        assertEquals(View.GONE, b.findViewById<View>(R.id.groupCable).visibility)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.groupDongle).visibility)
        assertEquals(R.drawable.ic_bluetooth, shadowOf(connectIcon()).createdFromResId)
        main.menu(R.id.action_refresh)
        assertTrue(main.log.contains("Refresh is not applicable in Dongle mode."))
    }

    @Test
    fun everyControlIsSavedAndLoaded() {
        val settings = openSettings()
        val b = settings.get().let { ActivitySettingsBinding.bind(it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)) }
        assertEquals("9600", b.actBaudRate.text.toString())
        b.actBaudRate.showDropDown()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        ReflectionHelpers.getField<ListPopupWindow>(b.actBaudRate, "mPopup").performItemClick(3)
        assertEquals("19200", prefs().getString("last_baud_rate", null))

        b.etInputStickName.setText("InputStick-01")
        b.etInputStickDelay.setText("abc")
        listOf(b.switchHandshake, b.switchHex, b.switchCr, b.switchCrlf, b.switchEscape, b.switchDebug).forEach { it.performClick() }
        settings.pause()
        assertEquals("InputStick-01", prefs().getString("inputstick_device_name", null))
        assertEquals(45, prefs().getInt("inputstick_delay_ms", 0))
        listOf("inputstick_handshake", "hex_mode", "ignore_line_endings", "use_crlf", "escape_chars", "debug_mode")
            .forEach { assertTrue(it, prefs().getBoolean(it, false)) }

        prefs().edit().putInt("inputstick_delay_ms", 20).commit()
        val again = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        val c = ActivitySettingsBinding.bind(again.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals("19200", c.actBaudRate.text.toString())
        assertEquals("InputStick-01", c.etInputStickName.text.toString())
        assertEquals("20", c.etInputStickDelay.text.toString())
        assertTrue(c.switchHandshake.isChecked && c.switchHex.isChecked && c.switchCr.isChecked && c.switchCrlf.isChecked &&
            c.switchEscape.isChecked && c.switchDebug.isChecked)
        assertEquals("Version 0.0.2", c.tvVersion.text.toString())
    }
}
