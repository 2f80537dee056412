/*
 * Lets the user browse, pick, save and delete macro script files kept in an app-specific macros
 * folder, and returns a picked macro's text to the calling activity. onCreate reads the caller's
 * current script from the intent and wires the list and buttons. Then loadMacroFiles seeds sample
 * macros when no macro is present, lists the folder and feeds the MacroAdapter. The adapter's
 * callbacks send row taps to selectMacro, which ends the activity with a result, and delete taps
 * to a confirm dialog. Saving and deleting write straight to disk and then call loadMacroFiles
 * again, so the list is rebuilt from the folder.
 */
package com.zalvefen.keystrokesender

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalvefen.keystrokesender.databinding.ActivityMacroBinding
import java.io.File

class MacroActivity : AppCompatActivity() {

    /**
     * Intent extra keys shared with the caller: EXTRA_CURRENT_TEXT comes in with the launch
     * intent, and the two SELECTED keys go back in the result built by selectMacro.
     */
    companion object {
        const val EXTRA_SELECTED_MACRO_NAME = "extra_selected_macro_name"
        const val EXTRA_SELECTED_MACRO_CONTENT = "extra_selected_macro_content"
        const val EXTRA_CURRENT_TEXT = "extra_current_text"
        private const val TAG = "MacroActivity"

        /**
         * Built-in samples keyed by file name; createSampleMacros writes each value verbatim, so
         * editing a string here changes what a forced refresh writes over the user's copy of that
         * file.
         */
        private val SAMPLE_MACROS: Map<String, String> = mapOf(
            "lock_pc.txt" to "{MACRO:Lock Windows PC Workstation}\n{WIN+L}",
            "task_manager.txt" to "{MACRO:Open Task Manager}\n{CTRL+SHIFT+ESC}",
            "admin_powershell.txt" to
                "{MACRO:Open PowerShell as Administrator}\n{WIN+R}\n{DELAY:300}\npowershell\n{CTRL+SHIFT+ENTER}",
            "ip_config.txt" to
                "{MACRO:Check Network IP Configuration}\n{WIN+R}\n{DELAY:300}\ncmd /k ipconfig /all\n{ENTER}",
            "quick_notepad_input.txt" to
                "{MACRO:Open Notepad and write user note}\n{WIN+R}\n{DELAY:300}\nnotepad\n{ENTER}\n{DELAY:500}\n{INPUT:Enter note text?}\n{ENTER}",
            "open_settings.txt" to "{MACRO:Open Windows Settings}\n{WIN+I}",
            "system_info.txt" to
                "{MACRO:Display Windows System Info}\n{WIN+R}\n{DELAY:300}\ncmd /k systeminfo\n{ENTER}"
        )

        /**
         * Resolves the macros subfolder of the app's external files directory and creates it on
         * first use, so callers can list or write into it without checking first.
         */
        fun getMacrosDir(context: Context): File {
            val dir = File(context.getExternalFilesDir(null), "macros")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }
    }

    private lateinit var binding: ActivityMacroBinding
    private lateinit var adapter: MacroAdapter
    /**
     * Script passed in by the caller; it is the only content the save dialog can store.
     */
    private var currentScriptText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMacroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra becomes an empty string rather than null.
        currentScriptText = intent.getStringExtra(EXTRA_CURRENT_TEXT) ?: ""

        setupRecyclerView()
        setupListeners()
        loadMacroFiles()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setupRecyclerView() {
        adapter = MacroAdapter(
            emptyList(),
            onMacroSelected = { selectMacro(it) },
            onMacroDeleteRequested = { confirmDeleteMacro(it) }
        )
        binding.rvMacros.layoutManager = LinearLayoutManager(this)
        binding.rvMacros.adapter = adapter
    }

    private fun setupListeners() {
        binding.fabAddMacro.setOnClickListener {
            showAddMacroDialog()
        }

        binding.btnCreateSample.setOnClickListener {
            createSampleMacros(showRefresh = true)
        }
    }

    /**
     * Rebuilds the list from disk: it first tops up sample macros, then filters and sorts the
     * files, and switches between the list and the empty-state panel.
     */
    private fun loadMacroFiles() {
        ensureSampleMacros(this)

        val macrosDir = getMacrosDir(this)
        // listFiles returns null when the folder cannot be read, which the elvis turns into an
        // empty list; hidden dot files and anything MacroFormat.isMacroFile rejects are skipped,
        // and the newest modification time comes first.
        val files = macrosDir.listFiles { file ->
            file.isFile && !file.name.startsWith(".") && MacroFormat.isMacroFile(file)
        }?.sortedByDescending { it.lastModified() } ?: emptyList()

        if (files.isEmpty()) {
            binding.rvMacros.visibility = View.GONE
            binding.llEmptyState.visibility = View.VISIBLE
            // The empty state shows the absolute folder path so the user knows where macro files
            // are expected.
            binding.tvEmptySubtitle.text = getString(
                R.string.empty_macros_subtitle,
                macrosDir.absolutePath
            )
        } else {
            binding.rvMacros.visibility = View.VISIBLE
            binding.llEmptyState.visibility = View.GONE
            adapter.updateFiles(files)
        }
    }

    /**
     * Hands the file text and name back through the result intent and closes; if reading throws,
     * only a toast appears and the activity stays open.
     */
    private fun selectMacro(file: File) {
        try {
            val content = file.readText()
            val resultIntent = Intent().apply {
                putExtra(EXTRA_SELECTED_MACRO_CONTENT, content)
                putExtra(EXTRA_SELECTED_MACRO_NAME, file.name)
            }
            setResult(Activity.RESULT_OK, resultIntent)
            Toast.makeText(this, getString(R.string.macro_loaded, file.name), Toast.LENGTH_SHORT).show()
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Error loading macro: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun confirmDeleteMacro(file: File) {
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_delete_macro_title)
            .setMessage(getString(R.string.dialog_delete_macro_message, file.name))
            .setPositiveButton(R.string.dialog_yes) { _, _ ->
                deleteMacro(file)
            }
            .setNegativeButton(R.string.dialog_no, null)
            .show()
    }

    /**
     * File.delete reports failure by returning false rather than throwing, so the list is reloaded
     * only when the delete succeeded.
     */
    private fun deleteMacro(file: File) {
        val name = file.name
        val deleted = file.delete()
        if (deleted) {
            Toast.makeText(this, getString(R.string.macro_deleted, name), Toast.LENGTH_SHORT).show()
            loadMacroFiles()
        } else {
            Toast.makeText(this, "Could not delete file $name.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showAddMacroDialog() {
        // Saving needs the current script to pass MacroFormat.isMacro; otherwise an info dialog
        // explains the header requirement and nothing is written.
        if (!MacroFormat.isMacro(currentScriptText)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.dialog_save_macro_title)
                .setMessage(R.string.macro_requires_header)
                .setPositiveButton(R.string.dialog_ok, null)
                .show()
            return
        }

        val input = EditText(this).apply {
            hint = getString(R.string.dialog_save_macro_hint)
            isSingleLine = true
            // The fallback name uses the last four digits of the clock, e.g. 123456789 % 10000 =
            // 6789 gives macro_6789.txt.
            val defaultName = MacroFormat.suggestedFileName(
                currentScriptText,
                "macro_${System.currentTimeMillis() % 10000}.txt"
            )
            setText(defaultName)
            // Puts the cursor after the suggested name so typing extends it.
            setSelection(text.length)
        }

        val container = FrameLayout(this)
        // Converts 16dp to pixels; at density 2.0 this gives 32px on the sides and 16px on top.
        val padding = (16 * container.resources.displayMetrics.density).toInt()
        container.setPadding(padding, padding / 2, padding, 0)
        container.addView(input)

        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_save_macro_title)
            .setView(container)
            .setPositiveButton(R.string.action_save_script) { _, _ ->
                val fileName = input.text.toString().trim()
                if (fileName.isNotEmpty()) {
                    // Names without a known extension get .txt, so notes becomes notes.txt while
                    // run.macro stays as is; the check is case-sensitive, so run.TXT becomes
                    // run.TXT.txt.
                    val finalFileName = if (!fileName.endsWith(".txt") && !fileName.endsWith(".macro")) {
                        "$fileName.txt"
                    } else {
                        fileName
                    }
                    saveMacroFile(finalFileName, currentScriptText)
                }
            }
            .setNegativeButton(R.string.dialog_no, null)
            .show()
    }

    /**
     * Writes the content under the given name in the macros folder, replacing any file of the same
     * name, then reloads the list; write errors end in a toast.
     */
    private fun saveMacroFile(fileName: String, content: String) {
        try {
            val macrosDir = getMacrosDir(this)
            val file = File(macrosDir, fileName)
            file.writeText(content)
            Toast.makeText(this, getString(R.string.macro_saved, fileName), Toast.LENGTH_SHORT).show()
            loadMacroFiles()
        } catch (e: Exception) {
            Toast.makeText(this, "Error saving macro: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * With showRefresh true every sample is rewritten, replacing user edits to those names; with
     * false only missing samples and legacy ones are written.
     */
    private fun createSampleMacros(showRefresh: Boolean = false) {
        val dir = getMacrosDir(this)
        var created = 0

        SAMPLE_MACROS.forEach { (name, content) ->
            val f = File(dir, name)

            // A file counts as legacy when MacroFormat.isMacroFile rejects it but its text holds
            // {SCRIPTMODE}; a read error yields an empty string, so an unreadable file is never
            // legacy.
            val isLegacy = if (f.exists() && !MacroFormat.isMacroFile(f)) {
                val c = try { f.readText() } catch (e: Exception) { "" }
                c.contains("{SCRIPTMODE}", ignoreCase = true)
            } else false

            if (showRefresh || !f.exists() || isLegacy) {
                try {
                    f.writeText(content)
                    created++
                } catch (e: Exception) {
                    Log.e(TAG, "Could not write sample macro $name", e)
                }
            }
        }
        // Only the button path reloads here: the automatic path already runs inside
        // loadMacroFiles, which lists the folder right after, and reloading from there would call
        // ensureSampleMacros again.
        if (created > 0 && showRefresh) {
            loadMacroFiles()
        }
    }

    /**
     * Se la cartella delle macro non contiene ancora alcuna macro, vi salva
     * i macro di esempio.
     */
    private fun ensureSampleMacros(context: Context) {
        val dir = getMacrosDir(context)
        // Uses the same filter as loadMacroFiles; a null listing compares unequal to true, so an
        // unreadable folder counts as having no macros.
        val hasMacros = dir.listFiles { file ->
            file.isFile && !file.name.startsWith(".") && MacroFormat.isMacroFile(file)
        }?.isNotEmpty() == true
        if (!hasMacros) {
            createSampleMacros(showRefresh = false)
        }
    }
}
