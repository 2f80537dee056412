package com.zalvefen.keystrokesender

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalvefen.keystrokesender.databinding.ItemMacroBinding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 16 to 20: the macros screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class MacroScreenTest {

    private val main = launchMain()
    private val dir: File get() = MacroActivity.getMacrosDir(app)

    private fun openMacros(script: String): ActivityController<MacroActivity> {
        main.type(script)
        main.menu(R.id.action_macros)
        val started = shadowOf(main.activity).peekNextStartedActivityForResult().intent
        return Robolectric.buildActivity(MacroActivity::class.java, started).setup().also { idle() }
    }

    private fun rows(macros: MacroActivity): List<ItemMacroBinding> {
        val list = macros.findViewById<RecyclerView>(R.id.rvMacros)
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 2000)
        return (0 until list.childCount).map { ItemMacroBinding.bind(list.getChildAt(it)) }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun emptyFolderIsSeededAndAPickGoesToTheEditor() {
        val macros = openMacros("").get()
        val rows = rows(macros)
        assertEquals(7, rows.size)
        val taskManager = rows.single { it.tvMacroName.text == "task_manager.txt" }
        assertTrue(taskManager.tvMacroDetails.text.endsWith(" • Open Task Manager"))

        taskManager.root.performClick()
        assertTrue(macros.isFinishing)
        val started = shadowOf(main.activity).nextStartedActivityForResult
        shadowOf(main.activity).receiveResult(started.intent, shadowOf(macros).resultCode, shadowOf(macros).resultIntent)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(macros).resultCode)
        assertEquals("{MACRO:Open Task Manager}\n{CTRL+SHIFT+ESC}", main.activity.binding.etScript.text.toString())
        assertTrue(main.log.contains("Macro loaded: task_manager.txt"))
    }

    @Test
    fun addSavesTheScriptNewestFirstAndRefusesOneWithoutHeader() {
        val macros = openMacros("{MACRO:My new macro}\nhello").get()
        rows(macros).forEach { File(dir, it.tvMacroName.text.toString()).setLastModified(1_000_000L) }
        macros.findViewById<View>(R.id.fabAddMacro).performClick()
        idle()
        confirm()
        assertEquals("{MACRO:My new macro}\nhello", File(dir, "my_new_macro.txt").readText())
        assertEquals("my_new_macro.txt", rows(macros).first().tvMacroName.text.toString())

        val plain = openMacros("no header").get()
        plain.findViewById<View>(R.id.fabAddMacro).performClick()
        idle()
        val refusal = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(refusal.isShowing)
        assertEquals(8, dir.listFiles()!!.size)
    }

    @Test
    fun deleteAfterConfirmationAndSamplesRewritten() {
        val macros = openMacros("").get()
        rows(macros).single { it.tvMacroName.text == "lock_pc.txt" }.btnDeleteMacro.performClick()
        idle()
        confirm()
        assertFalse(File(dir, "lock_pc.txt").exists())
        assertEquals(6, rows(macros).size)

        File(dir, "task_manager.txt").writeText("{MACRO:Edited}\nx")
        macros.findViewById<View>(R.id.btnCreateSample).performClick()
        idle()
        assertEquals("{MACRO:Open Task Manager}\n{CTRL+SHIFT+ESC}", File(dir, "task_manager.txt").readText())
        assertEquals(7, rows(macros).size)
    }

    @Test
    fun emptyStateShowsTheFolder() {
        // Folders in the samples' places keep them from being written, so no macro can be listed.
        listOf("lock_pc.txt", "task_manager.txt", "admin_powershell.txt", "ip_config.txt", "quick_notepad_input.txt",
            "open_settings.txt", "system_info.txt").forEach { File(dir, it).mkdirs() }
        val macros = openMacros("").get()
        assertEquals(View.VISIBLE, macros.findViewById<View>(R.id.llEmptyState).visibility)
        assertEquals(View.GONE, macros.findViewById<View>(R.id.rvMacros).visibility)
        assertEquals("Put macro files in ${dir.absolutePath}",
            macros.findViewById<android.widget.TextView>(R.id.tvEmptySubtitle).text.toString())
    }
}
