/*
 * Lets the user view and change the keystroke sender's stored settings, all kept in one private
 * SharedPreferences file whose key names and mode values sit in the companion object. onCreate
 * wires each control the same way: it first loads the stored value into the view, then attaches a
 * listener that writes any change back at once. The two InputStick text fields are the exception:
 * they are only filled on create and are written together in onPause. The connection-mode radio
 * group also switches which of the cable or dongle option groups is visible.
 */
package com.zalvefen.keystrokesender

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.zalvefen.keystrokesender.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Lazy, so the file is opened on first use, when the Activity already has a Context; every
     * read and write in this class goes through it.
     */
    private val prefs by lazy { getSharedPreferences("keystroke_sender_prefs", MODE_PRIVATE) }

    companion object {
        const val PREF_CONNECTION_MODE = "connection_mode"
        const val PREF_LAST_BAUD_RATE = "last_baud_rate"
        const val PREF_INPUTSTICK_DELAY_MS = "inputstick_delay_ms"
        const val PREF_INPUTSTICK_NAME = "inputstick_device_name"
        const val PREF_INPUTSTICK_HANDSHAKE = "inputstick_handshake"
        const val PREF_HEX_MODE = "hex_mode"
        const val PREF_IGNORE_LINE_ENDINGS = "ignore_line_endings"
        const val PREF_USE_CRLF = "use_crlf"
        const val PREF_ESCAPE_CHARS = "escape_chars"
        const val PREF_DEBUG_MODE = "debug_mode"

        /**
         * Stored values for PREF_CONNECTION_MODE; a missing or unknown stored value is read as
         * cable, because only an exact MODE_DONGLE match selects the dongle.
         */
        const val MODE_CABLE = "cable"
        const val MODE_DONGLE = "dongle"
    }

    private val commonBaudRates = listOf(
        "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        setupConnectionTypeSelector()
        setupBaudRateField()
        setupInputStickFields()
        setupSwitches()
        setupVersionInfo()
    }

    private fun setupVersionInfo() {
        // If the package lookup throws, a fixed version string is shown instead.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) { "0.0.2" }
        binding.tvVersion.text = getString(R.string.settings_version, versionName)
    }

    private fun setupConnectionTypeSelector() {
        val savedMode = prefs.getString(PREF_CONNECTION_MODE, MODE_CABLE)
        val isDongle = savedMode == MODE_DONGLE

        // Both buttons are checked before the change listener is attached below, so restoring the
        // saved mode does not write it back.
        binding.radioCable.isChecked = !isDongle
        binding.radioDongle.isChecked = isDongle

        applyConnectionTypeVisibility(isDongle)

        binding.radioGroupConnectionType.setOnCheckedChangeListener { _, checkedId ->
            val dongle = checkedId == binding.radioDongle.id
            prefs.edit().putString(PREF_CONNECTION_MODE, if (dongle) MODE_DONGLE else MODE_CABLE).apply()
            applyConnectionTypeVisibility(dongle)
        }
    }

    private fun applyConnectionTypeVisibility(isDongle: Boolean) {
        binding.groupCable.visibility = if (isDongle) View.GONE else View.VISIBLE
        binding.groupDongle.visibility = if (isDongle) View.VISIBLE else View.GONE
    }

    private fun setupBaudRateField() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, commonBaudRates)
        binding.actBaudRate.setAdapter(adapter)
        val saved = prefs.getString(PREF_LAST_BAUD_RATE, "9600") ?: "9600"
        // Passing false turns off filtering, so the dropdown still lists every rate rather than
        // only those matching the restored text, for example "9600".
        binding.actBaudRate.setText(saved, false)
        // Only picking a list entry saves the rate; text typed into the field is not written here
        // or in onPause.
        binding.actBaudRate.setOnItemClickListener { _, _, pos, _ ->
            prefs.edit().putString(PREF_LAST_BAUD_RATE, adapter.getItem(pos) ?: "").apply()
        }
    }

    private fun setupInputStickFields() {
        binding.etInputStickName.setText(prefs.getString(PREF_INPUTSTICK_NAME, "") ?: "")
        // The delay is stored as an Int, so the default pacing constant is converted with toInt()
        // for both the fallback and the displayed text.
        binding.etInputStickDelay.setText(prefs.getInt(PREF_INPUTSTICK_DELAY_MS, InputStickConnection.DEFAULT_PACKET_PACING_MS.toInt()).toString())
    }

    private fun setupSwitches() {
        // All switches are restored before any listener is attached, so these assignments trigger
        // no writes; after that, each toggle saves at once with apply().
        binding.switchHex.isChecked = prefs.getBoolean(PREF_HEX_MODE, false)
        binding.switchCr.isChecked = prefs.getBoolean(PREF_IGNORE_LINE_ENDINGS, false)
        binding.switchCrlf.isChecked = prefs.getBoolean(PREF_USE_CRLF, false)
        binding.switchEscape.isChecked = prefs.getBoolean(PREF_ESCAPE_CHARS, false)
        binding.switchDebug.isChecked = prefs.getBoolean(PREF_DEBUG_MODE, false)
        binding.switchHandshake.isChecked = prefs.getBoolean(PREF_INPUTSTICK_HANDSHAKE, false)

        binding.switchHex.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(PREF_HEX_MODE, checked).apply() }
        binding.switchCr.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(PREF_IGNORE_LINE_ENDINGS, checked).apply() }
        binding.switchCrlf.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(PREF_USE_CRLF, checked).apply() }
        binding.switchEscape.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(PREF_ESCAPE_CHARS, checked).apply() }
        binding.switchDebug.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(PREF_DEBUG_MODE, checked).apply() }
        binding.switchHandshake.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(PREF_INPUTSTICK_HANDSHAKE, checked).apply()
        }
    }

    override fun onPause() {
        super.onPause()
        // The InputStick name and delay have no change listeners, so they are saved here each time
        // the screen pauses. A delay that does not parse as an Int, such as an empty field or
        // "12a", is stored as the default pacing value instead.
        prefs.edit()
            .putString(PREF_INPUTSTICK_NAME, binding.etInputStickName.text?.toString() ?: "")
            .putInt(PREF_INPUTSTICK_DELAY_MS, binding.etInputStickDelay.text?.toString()?.toIntOrNull() ?: InputStickConnection.DEFAULT_PACKET_PACING_MS.toInt())
            .apply()
    }
}
