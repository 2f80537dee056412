package com.zalvefen.keystrokesender

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Jobs 2 to 5: the script editor's suggestions, undo and redo, load and save. */
@RunWith(RobolectricTestRunner::class)
class EditorTest {

    private val screen = launchMain()
    private val editor get() = screen.activity.binding.etScript
    private val popup get() = ReflectionHelpers.getField<ListPopupWindow>(screen.activity, "tagPopup")
    private val adapter get() = ReflectionHelpers.getField<TagSuggestionAdapter>(screen.activity, "tagAdapter")
    private val suggestions get() = (0 until adapter.count).map { adapter.getItem(it)!! }

    private fun typeKeys(keys: String) {
        editor.requestFocus()
        for (c in keys) editor.text.insert(editor.selectionStart, c.toString())
        idle()
    }

    private fun pause(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun menuEnabled(id: Int): Boolean {
        pause(20)
        return screen.activity.binding.toolbar.menu.findItem(id).isEnabled
    }

    private fun answerPicker(file: File) {
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun tagSuggestionsInsertTheChosenTag() {
        typeKeys("x {ent")
        assertTrue(popup.isShowing)
        assertEquals(listOf("ENTER"), suggestions)
        val row = adapter.getView(0, null, popup.listView!!)
        assertEquals("{ENTER", row.findViewById<TextView>(R.id.tvTagCode).text.toString())
        assertEquals("Enter", row.findViewById<TextView>(R.id.tvTagDescription).text.toString())
        popup.performItemClick(0)
        assertEquals("x {ENTER}", editor.text.toString())
        assertFalse(popup.isShowing)

        typeKeys(" {ctrl")
        assertEquals(listOf("CTRL+"), suggestions)
        popup.performItemClick(0)
        assertEquals("x {ENTER} {CTRL+", editor.text.toString())
        assertTrue(popup.isShowing)
        assertTrue(suggestions.containsAll(listOf("CTRL+ALT+", "CTRL+SHIFT+", "CTRL+ENTER", "CTRL+C", "CTRL+7")))
        assertFalse(suggestions.contains("CTRL+CTRL+"))

        typeKeys("sh")
        assertEquals(listOf("CTRL+SHIFT+"), suggestions)
        popup.performItemClick(0)
        typeKeys("es")
        assertEquals(listOf("CTRL+SHIFT+ESC", "CTRL+SHIFT+ESCAPE"), suggestions)
        typeKeys("}")
        assertFalse(popup.isShowing)
    }

    @Test
    fun undoAndRedoFollowTheEditGroups() {
        assertFalse(menuEnabled(R.id.action_undo))
        assertFalse(menuEnabled(R.id.action_redo))
        typeKeys("ab")
        pause(300)
        typeKeys("c")
        pause(800)
        typeKeys("de")
        pause(800)
        assertTrue(menuEnabled(R.id.action_undo))

        screen.menu(R.id.action_undo)
        assertEquals("abc", editor.text.toString())
        assertTrue(menuEnabled(R.id.action_redo))
        screen.menu(R.id.action_undo)
        assertEquals("", editor.text.toString())
        assertFalse(menuEnabled(R.id.action_undo))
        screen.menu(R.id.action_redo)
        screen.menu(R.id.action_redo)
        assertEquals("abcde", editor.text.toString())
        assertFalse(menuEnabled(R.id.action_redo))
    }

    @Test
    fun loadPutsTheFileInTheEditor() {
        val file = File.createTempFile("script", ".txt").apply { writeText("Hello{ENTER}") }
        screen.menu(R.id.action_load)
        answerPicker(file)
        assertEquals("Hello{ENTER}", editor.text.toString())
        assertTrue(screen.log.contains("Script loaded (12 characters)."))
    }

    @Test
    fun saveWritesPlainTextOrAMacro() {
        screen.type("plain")
        screen.activity.binding.btnSaveScript.performClick()
        val started = shadowOf(screen.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        assertEquals("script.txt", started.getStringExtra(Intent.EXTRA_TITLE))
        val file = File.createTempFile("saved", ".txt")
        answerPicker(file)
        assertEquals("plain", file.readText())
        assertTrue(screen.log, screen.log.contains("Script saved."))

        screen.type("{MACRO:Open Task Manager}\n{CTRL+SHIFT+ESC}")
        screen.activity.binding.btnSaveScript.performClick()
        idle()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        options.listView.performItemClick(null, 0, 0)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val saved = File(MacroActivity.getMacrosDir(screen.activity), "open_task_manager.txt")
        assertEquals("{MACRO:Open Task Manager}\n{CTRL+SHIFT+ESC}", saved.readText())
        assertTrue(screen.log.contains("Macro saved: open_task_manager.txt"))
    }
}
