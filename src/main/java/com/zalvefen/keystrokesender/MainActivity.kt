/*
 * Hosts a keystroke-script editor and sends the script through a USB-serial cable or to an
 * InputStick dongle over Bluetooth, choosing the path from the connection-mode preference each
 * time it is read. In cable mode, the USB permission and detach broadcasts drive openConnection
 * and closeConnection, which set or clear serialPort, and a send hands that port to the bound
 * SendService. In dongle mode, a bonded-device lookup or a BLE scan finds the device, and a
 * lifecycleScope coroutine sends while dongleSending stays true. Editor changes feed a grouped
 * undo history and a tag-completion popup, and the Send button doubles as Stop during either kind
 * of send.
 */
package com.zalvefen.keystrokesender

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.Editable
import android.text.Layout
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListPopupWindow
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zalvefen.keystrokesender.databinding.ActivityMainBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.File
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), InputStickConnection.Listener {

    /**
     * Public and assigned in onCreate; any access before inflation throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Created in onCreate before the TextWatcher is attached, because every text change calls
     * updateTagSuggestions, which uses this popup.
     */
    private lateinit var tagPopup: ListPopupWindow
    private lateinit var tagAdapter: TagSuggestionAdapter
    /**
     * Lazy so that getSharedPreferences runs on first use, after the activity has its context, and
     * not while property initializers run during construction.
     */
    private val prefs by lazy { getSharedPreferences("keystroke_sender_prefs", MODE_PRIVATE) }
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; binding completes
     * asynchronously after onCreate, so every use checks for null.
     */
    private var sendService: SendService? = null
    /**
     * Records that bindService was called, so onDestroy unbinds only once and only when a binding
     * exists.
     */
    private var serviceBound = false

    private var usbManager: UsbManager? = null
    /**
     * The open cable port, or null when none is open; openConnection publishes it only after its
     * parameters are set, and closeConnection clears it.
     */
    var serialPort: UsbSerialPort? = null
        private set
    /**
     * Result of the latest probe; every connect path uses only the first driver in it.
     */
    private var availableDrivers: List<UsbSerialDriver> = emptyList()

    /**
     * Set on the main thread when a dongle send starts and cleared on stop or when the coroutine
     * ends; it is volatile so other threads see each write without locking.
     */
    @Volatile
    var dongleSending = false
        private set

    private var inputStickConnection: InputStickConnection? = null
    /**
     * Kept so sendToInputStick can tell whether the previous dongle send has fully ended, even
     * after a stop tap has already cleared dongleSending.
     */
    private var dongleJob: Job? = null

    // BLE Scan Callback holder for cleanup
    private var bleScanCallback: ScanCallback? = null

    // Undo/Redo
    private val undoHistory = UndoRedoHistory()
    /**
     * Main-looper handler that holds the delayed group commit; removeCallbacks on it cancels a
     * pending commit.
     */
    private val undoHandler = Handler(Looper.getMainLooper())
    /**
     * True while applyEditorState rewrites the editor, so the text-change callback that follows is
     * not recorded as a user edit.
     */
    private var applyingUndoRedo = false
    /**
     * Last undo/redo availability pushed to the menu; refreshUndoRedoButtons compares against
     * these values to skip redundant menu invalidations.
     */
    private var lastCanUndo = false
    private var lastCanRedo = false

    /**
     * Closes the current group of edits using the editor state at the moment it runs;
     * onEditorTextChangedForUndo reposts it on every edit, so it runs only after typing pauses for
     * UNDO_GROUP_DELAY_MS.
     */
    private val commitUndoGroup = Runnable { undoHistory.commitGroup(currentEditorState()); refreshUndoRedoButtons() }

    // Notification permission launcher
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * If every requested permission is granted, checkAndPromptBluetooth runs again and continues
     * to the enable prompt; an empty result map, as from an interrupted request, counts as a
     * denial.
     */
    private val btPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        if (perms.isNotEmpty() && perms.values.all { it }) {
            checkAndPromptBluetooth()
        } else {
            log("Bluetooth permission denied; cannot connect to InputStick.")
        }
    }

    /**
     * Lazy lookup that is null when the device has no Bluetooth; every caller returns early in
     * that case.
     */
    private val bluetoothAdapter by lazy {
        getSystemService(BluetoothManager::class.java)?.adapter
    }

    /**
     * Android 12 (S) and later use the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions;
     * earlier versions need the legacy pair plus fine location, which BLE scanning required there.
     */
    private fun getRequiredBtPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /** Returns true when the app is configured to send via the InputStick dongle (BLE). */
    val isDongleMode: Boolean get() = prefs.getString(SettingsActivity.PREF_CONNECTION_MODE, SettingsActivity.MODE_CABLE) == SettingsActivity.MODE_DONGLE

    /**
     * Runs on resume in dongle mode and after a permission grant. Without permissions it launches
     * the request, whose result calls back here; with them, it asks the system to turn Bluetooth
     * on if it is off. Without an adapter it does nothing.
     */
    private fun checkAndPromptBluetooth() {
        val adapter = bluetoothAdapter ?: return

        if (!hasBtPermissions()) {
            btPermissionLauncher.launch(getRequiredBtPermissions())
            return
        }

        if (!adapter.isEnabled) {
            // request enable
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // A missing handler for the enable action is logged, so the resume does not crash.
            try { startActivity(enableBtIntent) } catch (e: Exception) { log("Could not request Bluetooth enable.") }
        }
    }

    /**
     * Shows a one-line text prompt and passes the typed text to onResult, or null on cancel,
     * dismiss or failure. When the activity is finishing or destroyed, no dialog is shown and null
     * is delivered at once.
     */
    fun showInputDialog(prompt: String, onResult: (String?) -> Unit) {
        if (isFinishing || isDestroyed) { onResult(null); return }
        try {
            // The prompt serves as the hint and, when it is not empty, as the title; an empty
            // prompt falls back to the default title string.
            val input = EditText(this).apply { hint = prompt; setSingleLine(true); requestFocus() }

            // Wrap input in a FrameLayout to provide horizontal padding
            val container = FrameLayout(this).apply {
                // 16 dp converted to pixels: at density 2.0 that gives 32 px on each side and 16
                // px on top, with no bottom padding.
                val paddingHorizontal = (16 * resources.displayMetrics.density).toInt()
                setPadding(paddingHorizontal, paddingHorizontal / 2, paddingHorizontal, 0)
                addView(input)
            }

            // Deliver the result only once: a button press is followed by the dismiss listener.
            var called = false
            val callback: (String?) -> Unit = { value ->
                if (!called) {
                    called = true
                    onResult(value)
                }
            }

            // The negative button, cancelling with back or an outside tap, and a plain dismiss all
            // map to null.
            MaterialAlertDialogBuilder(this)
                .setTitle(prompt.ifEmpty { getString(R.string.dialog_input_title) })
                .setView(container)
                .setPositiveButton(R.string.dialog_ok) { _, _ -> callback(input.text.toString()) }
                .setNegativeButton(R.string.dialog_cancel) { _, _ -> callback(null) }
                .setOnCancelListener { callback(null) }
                .setOnDismissListener { callback(null) }
                .show()
        } catch (e: Exception) {
            // An exception while building or showing the dialog still calls onResult with null on
            // this path.
            log("Input dialog error: ${e.message ?: e.toString()}")
            onResult(null)
        }
    }

    /**
     * selectionStart and selectionEnd are -1 when the field has no selection, so they are clamped
     * to 0 before being stored.
     */
    private fun currentEditorState(): UndoRedoHistory.State {
        val etScript = binding.etScript
        val text = etScript.text?.toString() ?: ""
        return UndoRedoHistory.State(text, etScript.selectionStart.coerceAtLeast(0), etScript.selectionEnd.coerceAtLeast(0))
    }

    /**
     * Makes the current text the starting point of the history; it runs after the whole text has
     * been replaced programmatically.
     */
    private fun resetUndoHistory() {
        // The setText that comes before a reset has already posted a commit through the
        // TextWatcher; removing it here stops that commit from running after the reset.
        undoHandler.removeCallbacks(commitUndoGroup)
        undoHistory.reset(currentEditorState())
        refreshUndoRedoButtons()
    }

    /**
     * Each user edit marks the history as edited and pushes the commit back by
     * UNDO_GROUP_DELAY_MS. For keystrokes 300 ms apart, the commit runs once, 800 ms after the
     * last one.
     */
    private fun onEditorTextChangedForUndo() {
        if (applyingUndoRedo) return
        undoHistory.onUserEdit()
        undoHandler.removeCallbacks(commitUndoGroup)
        undoHandler.postDelayed(commitUndoGroup, UNDO_GROUP_DELAY_MS)
        refreshUndoRedoButtons()
    }

    /**
     * The pending group commit is cancelled first so it cannot fire after the restored text is
     * applied. The live editor state is passed to undo, and only a non-null returned state is
     * applied.
     */
    private fun performUndo() {
        undoHandler.removeCallbacks(commitUndoGroup)
        undoHistory.undo(currentEditorState())?.let(::applyEditorState)
        refreshUndoRedoButtons()
    }

    /**
     * Works like performUndo but calls redo; a null result leaves the editor unchanged but still
     * refreshes the menu.
     */
    private fun performRedo() {
        undoHandler.removeCallbacks(commitUndoGroup)
        undoHistory.redo(currentEditorState())?.let(::applyEditorState)
        refreshUndoRedoButtons()
    }

    /**
     * setText runs the TextWatcher synchronously, so the flag is raised first and lowered in
     * finally, even if setting the text or the selection throws.
     */
    private fun applyEditorState(state: UndoRedoHistory.State) {
        applyingUndoRedo = true
        try {
            val etScript = binding.etScript
            etScript.setText(state.text)
            val length = etScript.text?.length ?: 0
            // Stored offsets are clamped to the new text length, because setSelection throws on
            // out-of-range offsets. For example, a selection end of 12 against 8 characters
            // becomes 8.
            etScript.setSelection(
                state.selectionStart.coerceIn(0, length),
                state.selectionEnd.coerceIn(0, length),
            )
            // The TextWatcher still calls updateTagSuggestions during setText; any popup it opened
            // is closed here.
            tagPopup.dismiss()
        } catch (e: Exception) {
            logError("Undo/redo failed", e)
        } finally {
            applyingUndoRedo = false
        }
    }

    /**
     * Only a change in undo or redo availability invalidates the options menu, so ordinary typing
     * does not rebuild the menu on every key; onPrepareOptionsMenu then reads the new values.
     */
    private fun refreshUndoRedoButtons() {
        val canUndo = undoHistory.canUndo
        val canRedo = undoHistory.canRedo
        if (canUndo == lastCanUndo && canRedo == lastCanRedo) return
        lastCanUndo = canUndo
        lastCanRedo = canRedo
        invalidateOptionsMenu()
    }

    /**
     * Receives the PendingIntent broadcast from requestConnection. A grant goes to openConnection,
     * which probes the drivers again; a refusal is only logged.
     */
    private val usbPermissionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                synchronized(this) {
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (granted) {
                        openConnection()
                    } else {
                        log("USB access denied by user/system.")
                    }
                }
            }
        }
    }

    // Cable Detach Receiver
    private val usbDetachReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Any throwable is caught and logged here instead of escaping onReceive.
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.action) {
                    // With no open port there is nothing to tear down, so detaches of other
                    // devices are ignored.
                    val port = serialPort ?: return

                    // Android 13 (TIRAMISU) added the typed getParcelableExtra; older versions use
                    // the deprecated untyped form.
                    val detachedDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }

                    // Only react when the detached device is our cable
                    val currentDevice = port.driver.device
                    // Devices are matched by deviceName. A detach broadcast without a device extra
                    // is treated as the cable's own, so the port is closed in that case too.
                    if (detachedDevice == null || detachedDevice.deviceName == currentDevice.deviceName) {
                        log("Cable disconnected.")
                        val service = sendService
                        // A running cable send is stopped before the port is closed under it.
                        if (service != null && service.isCurrentlySending()) {
                            service.stopSending()
                        }
                        closeConnection()
                        updateSendButtonState()
                    }
                }
            } catch (e: Throwable) {
                logError("Error handling cable disconnect", e)
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        // The binder is cast to SendService.LocalBinder, so this connection works only with the
        // in-process service.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val localService = (binder as SendService.LocalBinder).getService()
            sendService = localService
            localService.setCallback(sendCallback)
            // updateSendButtonState returns early while a send is running, so when the service is
            // already sending, the Stop form and the enabled state are set here directly.
            if (localService.isCurrentlySending()) {
                setSendButtonSendingState(true)
                binding.btnSend.isEnabled = true
            } else {
                updateSendButtonState()
            }
        }

        // The system calls this when the connection drops, not on unbindService; clearing the
        // reference makes sendViaCable log that the service is not connected.
        override fun onServiceDisconnected(name: ComponentName) {
            sendService = null
        }
    }

    /** Receives [SendService] callbacks and keeps the UI in sync with the send job. */
    val sendCallback: MainActivitySendCallback = MainActivitySendCallback(this)

    /**
     * True only when the port's device is still attached (matched by deviceName), the port reports
     * that it is open, and USB permission is still held. A missing UsbManager or any exception
     * gives false.
     */
    fun isSerialPortStillAvailable(port: UsbSerialPort): Boolean = try {
        val manager = usbManager ?: return false
        val portDeviceName = port.driver.device.deviceName
        manager.deviceList.values.any { it.deviceName == portDeviceName } &&
            port.isOpen &&
            manager.hasPermission(port.driver.device)
    } catch (e: Throwable) {
        Log.w(TAG, "Could not check serial port state", e)
        false
    }

    /**
     * The picker accepts text/plain and any other type; a cancelled pick delivers null and does
     * nothing.
     */
    private val openScriptLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { loadScriptFromUri(it) }
    }

    /**
     * The suggested file name comes from the launch call; a cancelled create delivers null.
     */
    private val saveScriptLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        uri?.let { saveScriptToUri(it) }
    }

    /**
     * Only RESULT_OK with non-empty content replaces the editor; the name appears only in the log
     * line, as "Unspecified" when absent.
     */
    private val macroLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val content = result.data?.getStringExtra(MacroActivity.EXTRA_SELECTED_MACRO_CONTENT)
            val name = result.data?.getStringExtra(MacroActivity.EXTRA_SELECTED_MACRO_NAME)
            if (!content.isNullOrEmpty()) {
                binding.etScript.setText(content)
                // The loaded macro becomes the new undo baseline instead of an undoable edit.
                resetUndoHistory()
                log("Macro loaded: ${name ?: "Unspecified"}")
            }
        }
    }

    /**
     * The binding is inflated first because nearly everything below uses it. The popup exists
     * before the TextWatcher is added. The service bind is asynchronous, so sendService stays null
     * until onServiceConnected. The undo history is reset last, once the editor holds its initial
     * text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbar.title = null

        usbManager = getSystemService(USB_SERVICE) as UsbManager
        inputStickConnection = InputStickConnection(this)

        // On Android 13 and later, both receivers are registered as not exported; the permission
        // broadcast still arrives because requestConnection addresses it to this package.
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        val detachFilter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(usbDetachReceiver, detachFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbPermissionReceiver, filter)
            registerReceiver(usbDetachReceiver, detachFilter)
        }

        binding.btnSend.setOnClickListener { onSendClicked() }
        binding.btnSaveScript.setOnClickListener { showSaveOptionsDialog() }
        // The dot starts in the disconnected state until a port or dongle connects.
        updateStatusDot(false)

        // Starts with an empty suggestion list and is given tagDescriptions for its rows.
        tagAdapter = TagSuggestionAdapter(
            this,
            mutableListOf(),
            tagDescriptions
        )
        tagPopup = ListPopupWindow(this).apply {
            anchorView = binding.etScript
            setAdapter(tagAdapter)
            // Non-modal, so the editor keeps focus and typing continues while suggestions are
            // shown.
            isModal = false
            setOnItemClickListener { _, _, position, _ ->
                tagAdapter.getItem(position)?.let { insertTagSuggestion(it) }
            }
        }

        binding.etScript.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every change runs these steps in order: undo tracking, Send button enablement, then
            // tag suggestions.
            override fun afterTextChanged(s: Editable?) {
                onEditorTextChangedForUndo()
                updateSendButtonState()
                updateTagSuggestions()
            }
        })
        binding.etScript.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) tagPopup.dismiss() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        val intent = Intent(this, SendService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; serviceBound is set right away, so
        // onDestroy unbinds even if the connection has not arrived yet.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        serviceBound = true

        // In cable mode, the first device is probed and logged at startup; nothing is opened until
        // Connect is tapped.
        if (!isDongleMode) refreshDeviceList()

        resetUndoHistory()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The restored editor text becomes the new starting point of the undo history.
        resetUndoHistory()
    }

    /**
     * Re-checks Bluetooth on every resume in dongle mode, and invalidates the menu so that a mode
     * changed in settings swaps the connect icon.
     */
    override fun onResume() {
        super.onResume()
        if (isDongleMode) checkAndPromptBluetooth()
        invalidateOptionsMenu()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The callback is cleared before unbinding, so the service stops calling into this
        // destroyed activity.
        sendService?.setCallback(null)
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }

        undoHandler.removeCallbacks(commitUndoGroup)

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try { unregisterReceiver(usbPermissionReceiver) } catch (_: IllegalArgumentException) {}
        try { unregisterReceiver(usbDetachReceiver) } catch (_: IllegalArgumentException) {}
        tagPopup.dismiss()
        // A running send keeps its port, and closes it when it ends.
        val service = sendService
        if (service != null && service.isCurrentlySending()) service.closePortWhenDone() else closeConnection()
        // Any pending scan is stopped and the dongle is disconnected whatever the current mode.
        stopBleScan()
        inputStickConnection?.disconnect()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        val item = menu.findItem(R.id.action_connect)
        // The icon reflects the mode at inflation time; invalidateOptionsMenu in onResume runs
        // this again.
        item.setIcon(if (isDongleMode) R.drawable.ic_bluetooth else R.drawable.ic_usb)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        setMenuItemEnabled(menu.findItem(R.id.action_undo), undoHistory.canUndo)
        setMenuItemEnabled(menu.findItem(R.id.action_redo), undoHistory.canRedo)
        return super.onPrepareOptionsMenu(menu)
    }

    /** Gray out menu items that aren't available. */
    private fun setMenuItemEnabled(item: MenuItem?, enabled: Boolean) {
        if (item == null) return
        item.isEnabled = enabled
        // mutate gives this item its own drawable state, so changing the alpha does not dim other
        // users of the same drawable; enabled items get full 255 alpha and disabled ones the lower
        // 0x61.
        val icon = item.icon?.mutate()
        icon?.alpha = if (enabled) 255 else 0x61
        item.icon = icon
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled actions return true and other ids go to the superclass; Refresh and Connect
        // branch on the mode.
        when (item.itemId) {
            R.id.action_undo -> {
                performUndo(); return true
            }
            R.id.action_redo -> {
                performRedo(); return true
            }
            R.id.action_refresh -> {
                if (isDongleMode) log("Refresh is not applicable in Dongle mode.") else refreshDeviceList()
                return true
            }
            R.id.action_connect -> {
                if (isDongleMode) requestInputStickConnection() else requestConnection()
                return true
            }
            R.id.action_load -> {
                openScriptLauncher.launch(arrayOf("text/plain", "*/*"))
                return true
            }
            R.id.action_macros -> {
                val intent = Intent(this, MacroActivity::class.java)
                // The current editor text goes to MacroActivity, and a chosen macro comes back
                // through macroLauncher.
                intent.putExtra(MacroActivity.EXTRA_CURRENT_TEXT, binding.etScript.text.toString())
                macroLauncher.launch(intent)
                return true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Tag autocompletion
    private val namedKeys = listOf(
        "ENTER", "ESC", "ESCAPE", "TAB", "SPACE", "BACKSPACE", "BS", "DEL", "DELETE", "INS", "INSERT",
        "HOME", "END", "PGUP", "PAGEUP", "PGDN", "PAGEDOWN", "UP", "DOWN", "LEFT", "RIGHT", "WIN", "WINDOWS",
        "APPS", "MENU", "PRTSC", "PRINTSCREEN", "PAUSE", "CAPSLOCK", "NUMLOCK", "SCROLLLOCK"
    ) + (1..24).map { "F$it" }

    // Single letters and digits are only offered after a modifier (e.g. CTRL+C)
    private val comboOnlyKeys = ('A'..'Z').map { it.toString() } + ('0'..'9').map { it.toString() }

    /**
     * Modifiers that may prefix a combo; a combo part not in this list makes suggestionsFor return
     * nothing.
     */
    private val modifierNames = listOf("CTRL", "ALT", "SHIFT", "WIN", "ALTGR")

    /**
     * Templates offered only before any '+'; placeholders such as dx,dy are inserted literally for
     * the user to overwrite.
     */
    private val standaloneTagTemplates = listOf(
        "MOUSE:MOVE,dx,dy", "MOUSE:MOVETO,x,y", "MOUSE:LCLICK", "MOUSE:RCLICK", "MOUSE:MCLICK",
        "MOUSE:DBLCLICK", "MOUSE:SCROLL,n", "MOUSE:DOWN", "MOUSE:UP", "DELAY:500", "DELAY:10s",
        "DEFAULTDELAY:50", "RANDOMDELAY:5,500", "INPUT:Your question?", "U+00E9", "CRLF", "LF", "IGNORE-CR",
        "MACRO:description", "WAIT", "LABEL:NAME", "GOTO:LABEL", "VIBRATE", "BEEP", "LOG:TEXT", "STOP"
    )

    /**
     * Keys are fully upper-case, including placeholders such as MOUSE:MOVE,DX,DY, while the
     * templates keep lower-case placeholders; the 24 function keys are appended at the end.
     */
    private val tagDescriptions: Map<String, String> = mapOf(
        "ENTER" to "Enter",
        "ESC" to "Escape",
        "ESCAPE" to "Escape",
        "TAB" to "Tab",
        "SPACE" to "Space",
        "BACKSPACE" to "Backspace",
        "BS" to "Backspace",
        "DEL" to "Delete",
        "DELETE" to "Delete",
        "INS" to "Insert",
        "INSERT" to "Insert",
        "HOME" to "Home",
        "END" to "End",
        "PGUP" to "Page Up",
        "PAGEUP" to "Page Up",
        "PGDN" to "Page Down",
        "PAGEDOWN" to "Page Down",
        "UP" to "Up Arrow",
        "DOWN" to "Down Arrow",
        "LEFT" to "Left Arrow",
        "RIGHT" to "Right Arrow",
        "WIN" to "Windows Key",
        "WINDOWS" to "Windows Key",
        "APPS" to "Context Menu",
        "MENU" to "Context Menu",
        "PRTSC" to "Print Screen",
        "PRINTSCREEN" to "Print Screen",
        "PAUSE" to "Pause/Break",
        "CAPSLOCK" to "Caps Lock",
        "NUMLOCK" to "Num Lock",
        "SCROLLLOCK" to "Scroll Lock",
        "CTRL+" to "+ Ctrl Combination",
        "ALT+" to "+ Alt Combination",
        "SHIFT+" to "+ Shift Combination",
        "WIN+" to "+ Win Combination",
        "ALTGR+" to "+ AltGr Combination",
        "INPUT:YOUR QUESTION?" to "Prompt user for text input",
        "MOUSE:MOVE,DX,DY" to "Relative Mouse Move",
        "MOUSE:MOVETO,X,Y" to "Absolute Mouse Move",
        "MOUSE:LCLICK" to "Left Click",
        "MOUSE:RCLICK" to "Right Click",
        "MOUSE:MCLICK" to "Middle Click",
        "MOUSE:DBLCLICK" to "Double Click",
        "MOUSE:SCROLL,N" to "Scrolling",
        "MOUSE:DOWN" to "Hold Mouse Button",
        "MOUSE:UP" to "Release Mouse Button",
        "DELAY:500" to "Wait (ms)",
        "DELAY:10S" to "Wait (sec)",
        "DEFAULTDELAY:50" to "Set Default Delay",
        "RANDOMDELAY:5,500" to "Random Delay (min,max)",
        "U+00E9" to "Unicode Character",
        "CRLF" to "Line Ending",
        "LF" to "Line Ending",
        "IGNORE-CR" to "Ignore line endings (CR/LF)",
        "MACRO:DESCRIPTION" to "Macro header (first line, ignores CR/LF)",
        "WAIT" to "Pause script until OK",
        "LABEL:NAME" to "Define jump point",
        "GOTO:LABEL" to "Conditional jump",
        "VIBRATE" to "Vibrate phone",
        "BEEP" to "Play beep sound",
        "LOG:TEXT" to "Log a message",
        "STOP" to "End script immediately"
    ) + (1..24).associate { "F$it" to "Function Key F$it" }

    /**
     * Finds the '{' that opens the tag under the cursor by scanning back along the current line,
     * stopping at a newline or '}'. For "a {ct" with the cursor at the end, openBrace is 2 and the
     * partial "ct" yields "CTRL+". If no tag is found or nothing matches, currentTagStart is
     * cleared and the popup hides.
     */
    private fun updateTagSuggestions() {
        val editText = binding.etScript
        val editable = editText.text ?: return
        val cursor = editText.selectionStart
        // selectionStart is -1 with no selection, so that and any offset past the text close the
        // popup.
        if (cursor < 0 || cursor > editable.length) { tagPopup.dismiss(); return }
        var openBrace = -1
        for (i in cursor - 1 downTo 0) {
            val c = editable[i]
            if (c == '\n' || c == '}') break
            if (c == '{') { openBrace = i; break }
        }
        if (openBrace == -1) { currentTagStart = -1; tagPopup.dismiss(); return }
        val partial = editable.subSequence(openBrace + 1, cursor).toString()
        val suggestions = suggestionsFor(partial)
        if (suggestions.isEmpty()) { currentTagStart = -1; tagPopup.dismiss(); return }
        currentTagStart = openBrace
        // The adapter contents are replaced and the popup is moved to the cursor before it is
        // shown.
        tagAdapter.clear(); tagAdapter.addAll(suggestions); tagAdapter.notifyDataSetChanged()
        positionPopupAtCursor(cursor); tagPopup.show()
    }

    /**
     * Matching is a case-insensitive prefix match on the upper-cased text. Without '+', it offers
     * modifiers with '+' appended, named keys and templates, but no single letters or digits.
     */
    private fun suggestionsFor(partial: String): List<String> {
        val filter = partial.uppercase()

        // With '+', every part before the last must be a modifier, and the last part is matched
        // against unused modifiers and all keys, including letters and digits. For example,
        // "ctrl+s" gives the base "CTRL+" and returns CTRL+SHIFT+, CTRL+SPACE, CTRL+SCROLLLOCK and
        // CTRL+S.
        if (filter.contains("+")) {
            val parts = filter.split("+")
            if (parts.size < 2) return emptyList()
            val currentModifiers = parts.dropLast(1)
            val partialKey = parts.last()
            // An empty or unknown modifier, as in "CTRL++" or "FOO+A", yields no suggestions.
            if (currentModifiers.any { m -> modifierNames.none { it.equals(m, ignoreCase = true) } }) return emptyList()
            val base = currentModifiers.joinToString("+") { it.uppercase() } + "+"
            // Modifiers already in the combo are not offered again, so "ctrl+c" does not suggest
            // CTRL+CTRL+ even though CTRL starts with C.
            val available = (modifierNames.filter { m -> currentModifiers.none { it.equals(m, ignoreCase = true) } }.filter { it.startsWith(partialKey, true) }.map { base + it + "+" } + (namedKeys + comboOnlyKeys).filter { it.startsWith(partialKey, true) }.map { base + it })
            // WIN is both a modifier and a named key, so "CTRL+WIN+" and "CTRL+WIN" are different
            // strings and both survive distinct.
            return available.distinct()
        } else {
            // No + yet: show modifiers (with + appended), standalone keys, and standalone tags
            return (modifierNames.filter { it.startsWith(filter, true) }.map { "$it+" } + namedKeys.filter { it.startsWith(filter, true) } + standaloneTagTemplates.filter { it.startsWith(filter, true) }).distinct()
        }
    }

    /**
     * Offsets come from the editor's text layout: x is the cursor's horizontal position and y is
     * the bottom of its line, each shifted by the editor padding. Without a layout, nothing is
     * repositioned.
     */
    private fun positionPopupAtCursor(cursor: Int) {
        val editText = binding.etScript
        val layout: Layout = editText.layout ?: return
        val line = layout.getLineForOffset(cursor)
        val x = layout.getPrimaryHorizontal(cursor).toInt() + editText.paddingLeft
        val y = layout.getLineBottom(line) + editText.paddingTop
        tagPopup.horizontalOffset = x; tagPopup.verticalOffset = y; tagPopup.width = ListPopupWindow.WRAP_CONTENT
    }

    /**
     * Replaces the text between the '{' and the cursor with the chosen tag. A tag ending in '+'
     * stays open so the popup can offer the next key. For example, "{ctr" plus CTRL+ becomes
     * "{CTRL+", while "{ent" plus ENTER becomes "{ENTER}", after which the backward scan hits '}'
     * and the popup closes.
     */
    private fun insertTagSuggestion(tag: String) {
        val editText = binding.etScript
        val editable = editText.text ?: return
        val start = currentTagStart; val end = editText.selectionStart
        // Returns without editing when no tag is open (-1), when the cursor is at or before the
        // brace, or when the brace index lies past the end of the text.
        if (start < 0 || start >= end || start + 1 > editable.length) return
        val text = if (tag.endsWith("+")) tag else "$tag}"
        editable.replace(start + 1, end, text)
        // The cursor lands right after the inserted text, clamped to the text length.
        val newCursor = (start + 1 + text.length).coerceAtMost(editable.length)
        editText.setSelection(newCursor); updateTagSuggestions()
    }

    /**
     * Probes for USB-serial drivers and logs the first one's vendor and product IDs in hex; it
     * opens nothing.
     */
    private fun refreshDeviceList() {
        val manager = usbManager ?: return
        availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        if (availableDrivers.isEmpty()) { log("No USB-serial device found."); return }
        val device = availableDrivers.first().device
        log("Found: VID=0x${device.vendorId.toString(16)} PID=0x${device.productId.toString(16)}")
    }

    /**
     * Uses only the first probed driver: with permission it opens at once, otherwise it asks
     * UsbManager, and the answer arrives through usbPermissionReceiver.
     */
    private fun requestConnection() {
        val manager = usbManager ?: return
        try {
            availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
            if (availableDrivers.isEmpty()) {
                log("No device found. Please check the cable.")
                return
            }
            val device = availableDrivers.first().device
            if (manager.hasPermission(device)) {
                openConnection()
            } else {
                // UsbManager adds the device and EXTRA_PERMISSION_GRANTED to this intent when it
                // fires; from Android 12 an immutable PendingIntent would not carry them, and from
                // Android 14 a mutable one needs an explicit intent, hence the package.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0
                val permissionIntent = PendingIntent.getBroadcast(
                    this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags
                )
                manager.requestPermission(device, permissionIntent)
            }
        } catch (e: Exception) {
            log("Connection error: ${e.message}")
        }
    }

    /**
     * Probes again instead of reusing availableDrivers, because it also runs from the asynchronous
     * permission broadcast.
     */
    private fun openConnection() {
        val manager = usbManager ?: return
        try {
            availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
            val driver = availableDrivers.firstOrNull()
            if (driver == null) {
                log("No device found.")
                updateStatusDot(false)
                return
            }
            val connection = manager.openDevice(driver.device)
            if (connection == null) {
                log("Could not open connection (denied or unsupported).")
                updateStatusDot(false)
                return
            }
            val port = driver.ports.first()
            // The baud rate comes from a string preference, and missing or non-numeric values fall
            // back to 9600: "115200" gives 115200 and "fast" gives 9600. Framing is fixed at 8
            // data bits, 1 stop bit and no parity.
            val baudRate = prefs.getString(SettingsActivity.PREF_LAST_BAUD_RATE, "9600")?.toIntOrNull() ?: 9600
            port.open(connection)
            try {
                port.setParameters(baudRate, UsbSerialPort.DATABITS_8,
                    UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            } catch (e: Exception) {
                // The port is not published, so it is closed here or nothing would close it.
                try { port.close() } catch (_: Exception) {}
                throw e
            }
            // Published only after open and setParameters both succeed; any exception leaves
            // serialPort untouched and the dot disconnected.
            serialPort = port
            log("Connected at $baudRate baud.")
            updateStatusDot(true)
            updateSendButtonState()
        } catch (e: Exception) {
            log("Error opening port: ${e.message}")
            updateStatusDot(false)
        }
    }

    /**
     * Public so other code can release the port; close errors are ignored and the field is cleared
     * regardless.
     */
    fun closeConnection() {
        try { serialPort?.close() } catch (_: Exception) {}
        serialPort = null
        updateStatusDot(false)
    }

    private fun updateStatusDot(connected: Boolean) {
        val dotColor = if (connected) {
            ContextCompat.getColor(this, R.color.status_connected)
        } else {
            ContextCompat.getColor(this, R.color.status_disconnected)
        }
        binding.ivStatusDot.setColorFilter(dotColor, PorterDuff.Mode.SRC_IN)
        // The dot itself is color-only on screen; TalkBack needs the state stated explicitly.
        binding.ivStatusDot.contentDescription = getString(
            if (connected) R.string.status_connected else R.string.status_disconnected
        )
    }

    /**
     * While either kind of send is active, this returns without touching the button, which stays
     * enabled as Stop. Otherwise Send is enabled only with non-empty text and a live link: an
     * InputStick connection in dongle mode, an open serialPort in cable mode.
     */
    fun updateSendButtonState() {
        val svc = sendService
        if (svc != null && svc.isCurrentlySending()) return
        if (dongleSending) return

        val hasText = (binding.etScript.text?.isNotEmpty() == true)
        val isConnected = if (isDongleMode) (inputStickConnection?.isConnected == true) else (serialPort != null)

        binding.btnSend.isEnabled = isConnected && hasText
    }

    /**
     * Switches only the icon, label and accessibility description; enablement is left to the
     * callers.
     */
    fun setSendButtonSendingState(sending: Boolean) {
        if (sending) {
            binding.btnSend.setIconResource(R.drawable.ic_stop)
            binding.btnSend.text = getString(R.string.action_stop)
            binding.btnSend.contentDescription = getString(R.string.action_stop)
        } else {
            binding.btnSend.setIconResource(R.drawable.ic_send)
            binding.btnSend.text = getString(R.string.action_send)
            binding.btnSend.contentDescription = getString(R.string.action_send)
        }
    }

    /**
     * Reads the whole document as text into the editor and makes it the undo baseline; a null
     * stream from the resolver does nothing, and read errors are logged.
     */
    private fun loadScriptFromUri(uri: Uri) {
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                val text = input.bufferedReader().readText()
                binding.etScript.setText(text)
                resetUndoHistory()
                log("Script loaded (${text.length} characters).")
            }
        } catch (e: Exception) { log("Could not load file: ${e.message}") }
    }

    /**
     * Writes the current editor text to the chosen document; use closes the writer and then the
     * stream, flushing the text.
     */
    private fun saveScriptToUri(uri: Uri) {
        try {
            contentResolver.openOutputStream(uri)?.use { out ->
                OutputStreamWriter(out).use { it.write(binding.etScript.text?.toString() ?: "") }
            }
            log("Script saved.")
        } catch (e: Exception) { log("Could not save file: ${e.message}") }
    }

    /**
     * Plain scripts go straight to the file picker with "script.txt" suggested. Text that
     * MacroFormat recognizes as a macro first offers a choice between saving as a macro (index 0)
     * and as a file (index 1), matching the order of options.
     */
    private fun showSaveOptionsDialog() {
        val text = binding.etScript.text?.toString().orEmpty()
        if (!MacroFormat.isMacro(text)) {
            saveScriptLauncher.launch("script.txt")
            return
        }

        val options = arrayOf(
            getString(R.string.dialog_save_as_macro),
            getString(R.string.dialog_save_as_file)
        )

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_save_options_title)
            .setItems(options) { _, which ->
                if (which == 0) {
                    showSaveAsMacroDialog()
                } else if (which == 1) {
                    saveScriptLauncher.launch("script.txt")
                }
            }
            .setNegativeButton(R.string.dialog_no, null)
            .show()
    }

    /**
     * Pre-fills a name from MacroFormat.suggestedFileName, with the cursor at its end.
     */
    private fun showSaveAsMacroDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.dialog_save_macro_hint)
            setSingleLine(true)

            val currentScript = binding.etScript.text?.toString().orEmpty()
            setText(MacroFormat.suggestedFileName(currentScript))
            setSelection(text?.length ?: 0)
        }

        // Same padded wrap as the input dialog.
        val container = FrameLayout(this).apply {
            val paddingHorizontal = (16 * resources.displayMetrics.density).toInt()
            setPadding(paddingHorizontal, paddingHorizontal / 2, paddingHorizontal, 0)
            addView(input)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_save_macro_title)
            .setView(container)
            .setPositiveButton(R.string.action_save_script) { _, _ ->
                var name = input.text.toString().trim()
                // An empty name closes the dialog without saving, since an AlertDialog button
                // dismisses the dialog after its handler runs.
                if (name.isEmpty()) return@setPositiveButton
                // Names without .txt or .macro get .txt, so "login" is saved as "login.txt" and
                // "login.macro" is kept as it is.
                if (!name.endsWith(".txt") && !name.endsWith(".macro")) {
                    name += ".txt"
                }

                val text = binding.etScript.text?.toString().orEmpty()
                // The text is checked again when the button is pressed; a non-macro is only
                // logged.
                if (!MacroFormat.isMacro(text)) {
                    log(getString(R.string.macro_requires_header))
                    return@setPositiveButton
                }

                try {
                    val dir = MacroActivity.getMacrosDir(this)
                    // writeText replaces any existing file with the same name in the macros
                    // directory.
                    File(dir, name).writeText(text)
                    log(getString(R.string.macro_saved, name))
                } catch (e: Exception) {
                    logError("Could not save macro", e)
                }
            }
            .setNegativeButton(R.string.dialog_no, null)
            .show()
    }

    /**
     * One button both starts and stops, and the mode picks the path; any throwable is logged and
     * the UI is restored below.
     */
    private fun onSendClicked() {
        try {
            if (isDongleMode) sendToInputStick() else sendViaCable()
        } catch (e: Throwable) {
            logError("Send failed", e)
            // Reset UI so the app doesn't get stuck in "stop" state
            try {
                binding.progressBar.visibility = View.INVISIBLE
                val serviceRunning = sendService?.isCurrentlySending() == true
                // The Stop form is reverted only when neither the service nor the dongle is
                // actually sending, so a failed tap during a real send leaves Stop in place.
                if (!serviceRunning && !dongleSending) {
                    setSendButtonSendingState(false)
                }
                updateSendButtonState()
            } catch (resetError: Throwable) {
                Log.e(TAG, "Could not reset UI after send failure", resetError)
            }
        }
    }

    /**
     * A tap while the service is sending disables the button and asks the service to stop;
     * otherwise the port, the script and the live device are checked before a new send starts.
     */
    private fun sendViaCable() {
        val svc = sendService
        if (svc == null) { log("Service not connected."); return }
        if (svc.isCurrentlySending()) {
            binding.btnSend.isEnabled = false
            log("Stop requested...")
            svc.stopSending()
            return
        }

        val port = serialPort
        val script = binding.etScript.text?.toString()
        if (port == null) {
            log("Not connected. Please connect the cable first.")
            updateSendButtonState()
            return
        }

        // An empty editor starts nothing.
        if (script.isNullOrEmpty()) return

        // The stored port is checked against the live device list first; a stale port is closed
        // and cleared, so the user reconnects.
        if (!isSerialPortStillAvailable(port)) {
            log("Cable connection lost. Please reconnect the cable and tap Connect.")
            closeConnection()
            updateSendButtonState()
            return
        }

        // The flags are read on each send, so a settings change applies to the next send.
        val hexMode = prefs.getBoolean(SettingsActivity.PREF_HEX_MODE, false)
        val escapeChars = prefs.getBoolean(SettingsActivity.PREF_ESCAPE_CHARS, false)
        val debugMode = prefs.getBoolean(SettingsActivity.PREF_DEBUG_MODE, false)

        // Escape escape-sequences when allowed and not in HEX mode
        val outputScript = if (escapeChars && !hexMode) {
            ScriptEscaper.escape(script)
        } else {
            script
        }

        // The button shows Stop and stays enabled so the same tap path can stop the send; progress
        // starts at 0.
        setSendButtonSendingState(true); binding.btnSend.isEnabled = true
        binding.progressBar.progress = 0; binding.progressBar.visibility = View.VISIBLE
        log(if (hexMode) "HEX mode: sending..." else "Text mode: sending...")

        try {
            // Starting the service in addition to binding it keeps it running after an unbind; a
            // failure here is only logged.
            startService(Intent(this, SendService::class.java))
        } catch (e: Throwable) {
            // Sending still goes through the already bound service.
            logError("Could not start send service", e)
        }

        // The port, the processed script and the hex, line-ending, CRLF and debug flags go to the
        // service, which runs the send from here.
        svc.startSending(port, outputScript, hexMode,
            prefs.getBoolean(SettingsActivity.PREF_IGNORE_LINE_ENDINGS, false),
            prefs.getBoolean(SettingsActivity.PREF_USE_CRLF, false),
            debugMode)
    }

    /**
     * Index of the '{' of the tag being completed, or -1 when there is none; set by
     * updateTagSuggestions and read by insertTagSuggestion.
     */
    private var currentTagStart = -1

    /**
     * Requires a configured, trimmed dongle name, an enabled adapter and granted permissions,
     * checked in that order. A missing permission launches the request; its grant leads to
     * checkAndPromptBluetooth, so the search starts on the next Connect tap.
     */
    private fun requestInputStickConnection() {
        val target = prefs.getString(SettingsActivity.PREF_INPUTSTICK_NAME, "")?.trim()
        if (target.isNullOrEmpty()) {
            log("Please enter the Dongle Name in Settings first.")
            return
        }

        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            log("Bluetooth is off or not supported.")
            return
        }

        if (!hasBtPermissions()) {
            btPermissionLauncher.launch(getRequiredBtPermissions())
            return
        }

        findAndConnectInputStick(target)
    }

    /**
     * True only when every permission for this Android version is granted.
     */
    private fun hasBtPermissions(): Boolean {
        val perms = getRequiredBtPermissions()
        return perms.all { 
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED 
        }
    }

    /**
     * Bonded devices are tried first, and the first whose name contains the target, ignoring case,
     * wins: the target "abc" matches "XABC-1". Otherwise a BLE scan runs with a TargetScanCallback
     * for the same name.
     */
    private fun findAndConnectInputStick(targetName: String) {
        val adapter = bluetoothAdapter ?: return
        
        log("Searching for InputStick: '$targetName'...")

        // First check bonded devices
        val bondedDevices = try {
            // A null bonded set also becomes empty, so the search falls through to the scan.
            adapter.bondedDevices ?: emptySet()
        } catch (e: SecurityException) {
            // Ignore if Bluetooth Connect permission is somehow missing at entry point
            emptySet()
        }
        for (device in bondedDevices) {
            if (device.name?.contains(targetName, ignoreCase = true) == true) {
                log("Bonded device found. Connecting...")
                connectToInputStick(device)
                return
            }
        }

        // Start BLE Scan for unbonded devices
        val scanner = adapter.bluetoothLeScanner ?: run {
            log("BLE Scanner not available.")
            return
        }

        val callback = TargetScanCallback(targetName, this)
        // A scan still running from an earlier tap is stopped before its callback is replaced.
        stopBleScan()
        bleScanCallback = callback
        scanner.startScan(callback)

        // The 15-second timeout ends only the scan it started. If the callback was cleared or
        // replaced by a newer scan in the meantime, the identity check fails and nothing is
        // logged.
        binding.root.postDelayed({
            if (bleScanCallback === callback) {
                stopBleScan()
                log("Device not found.")
            }
        }, 15000L)
    }

    /** Stops a running BLE scan, if any. */
    fun stopBleScan() {
        // The field is cleared before stopScan, so a pending timeout sees a different callback and
        // stays silent; with no scan running, nothing happens.
        val callback = bleScanCallback ?: return
        bleScanCallback = null
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(callback)
    }

    /**
     * Connects in BLE mode on a plain background thread and passes the application context rather
     * than the activity.
     */
    fun connectToInputStick(device: BluetoothDevice) {
        // Connect off the main thread
        Thread { inputStickConnection?.connect(applicationContext, device, ConnectionMode.BLE) }.start()
    }

    /**
     * Needs an open InputStick connection; preferences are read fresh each time and applied to the
     * connection before sending.
     */
    private fun sendToInputStick() {
        val conn = inputStickConnection
        if (conn == null || !conn.isConnected) { log("Not connected to InputStick."); return }

        // A tap while sending only clears the flag; the UI is reset in the coroutine's finally
        // block, and until that job has ended a tap starts no new send.
        if (dongleSending || dongleJob?.isActive == true) {
            log("Stop requested (Dongle)...")
            dongleSending = false
            return
        }

        var script = binding.etScript.text?.toString() ?: ""
        if (script.isEmpty()) { log("Script is empty."); return }

        val hexMode = prefs.getBoolean(SettingsActivity.PREF_HEX_MODE, false)
        val escapeChars = prefs.getBoolean(SettingsActivity.PREF_ESCAPE_CHARS, false)
        val debugMode = prefs.getBoolean(SettingsActivity.PREF_DEBUG_MODE, false)
        val ignoreLineEndings = prefs.getBoolean(SettingsActivity.PREF_IGNORE_LINE_ENDINGS, false)
        val useCrlf = prefs.getBoolean(SettingsActivity.PREF_USE_CRLF, false)

        if (escapeChars && !hexMode) {
            script = ScriptEscaper.escape(script)
        }

        // Apply current InputStick preferences
        conn.packetPacingMs = prefs.getInt(SettingsActivity.PREF_INPUTSTICK_DELAY_MS, InputStickConnection.DEFAULT_PACKET_PACING_MS.toInt()).toLong()
        // Pacing comes from an int preference widened to Long, with the default from
        // InputStickConnection; handshaking stays off unless it is enabled.
        conn.useHandshaking = prefs.getBoolean(SettingsActivity.PREF_INPUTSTICK_HANDSHAKE, false)

        // Wire up InputStick debug logging to our activity log
        conn.setDebugMode(debugMode) { msg ->
            runOnUiThread { log(msg) }
        }

        // The flag and the Stop form are set before the coroutine launches, so a second tap lands
        // in the stop branch above.
        dongleSending = true
        setSendButtonSendingState(true)
        binding.progressBar.progress = 0; binding.progressBar.visibility = View.VISIBLE
        log("Dongle mode: sending to InputStick...")

        // A fixed copy for the background work; script is a var.
        val scriptToSend = script

        // lifecycleScope cancels the job when the activity is destroyed. The body runs on
        // Dispatchers.IO, exceptions are logged, and finally clears the flag and restores the UI
        // on every exit.
        dongleJob = lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    sendToInputStickBody(
                        conn,
                        hexMode,
                        scriptToSend,
                        ignoreLineEndings,
                        useCrlf
                    )
                }
            } catch (e: Exception) {
                runOnUiThread { log("Error: ${e.message}") }
            } finally {
                dongleSending = false
                runOnUiThread { resetDongleSendUi() }
            }
        }
    }

    /**
     * Restores the Send form and hides progress; updateSendButtonState then recomputes enablement
     * now that dongleSending is false.
     */
    private fun resetDongleSendUi() {
        setSendButtonSendingState(false)
        binding.progressBar.visibility = View.INVISIBLE
        updateSendButtonState()
    }

    // InputStickConnection.Listener
    override fun onLog(message: String) { runOnUiThread { log(message) } }
    /**
     * The listener callbacks go through runOnUiThread, so views are updated on the UI thread
     * whichever thread calls them.
     */
    override fun onConnected() { runOnUiThread { updateStatusDot(true); updateSendButtonState() } }
    override fun onDisconnected() { runOnUiThread { updateStatusDot(false); updateSendButtonState() } }
    /**
     * Percent by integer division: 30 of 120 gives 25, and a total of 0 shows 100.
     */
    override fun onProgress(sent: Int, total: Int) {
        runOnUiThread { binding.progressBar.progress = if (total > 0) (sent * 100 / total) else 100 }
    }

    /**
     * Writes to Logcat at once and appends to the on-screen log on the UI thread; runOnUiThread
     * runs immediately when already on that thread, and view errors are only logged.
     */
    fun log(message: String) {
        Log.i(TAG, message)
        runOnUiThread {
            try {
                binding.tvLog.append(message + "\n")
            } catch (e: Throwable) {
                Log.e(TAG, "Could not write to log view", e)
            }
        }
    }

    /**
     * The full stack trace goes to Logcat. On screen it shows one line such as "ERROR: Send
     * failed: IllegalStateException - port closed", without the " - message" part when the message
     * is null.
     */
    fun logError(context: String, t: Throwable) {
        Log.e(TAG, context, t)
        log("ERROR: $context: ${t::class.java.simpleName}${t.message?.let { " - $it" } ?: ""}")
    }

    companion object {
        private const val TAG = "KeystrokeSender"
        private const val ACTION_USB_PERMISSION = "com.zalvefen.keystrokesender.USB_PERMISSION"
        /**
         * Milliseconds of pause after the last edit before the current group of edits is
         * committed.
         */
        private const val UNDO_GROUP_DELAY_MS = 800L
    }
}
