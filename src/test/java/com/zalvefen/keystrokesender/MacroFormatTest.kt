package com.zalvefen.keystrokesender

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MacroFormatTest {

    @Test
    fun headerIsReadFromTheFirstLineOnly() {
        assertEquals("{MACRO:Lock PC}", MacroFormat.firstLine("{MACRO:Lock PC}\r\n{WIN+L}"))
        assertTrue(MacroFormat.isMacro("{macro:Lock PC}\n{WIN+L}"))
        assertFalse(MacroFormat.isMacro("Hello\n{MACRO:Lock PC}"))
        assertEquals("Lock PC", MacroFormat.description("{MACRO: Lock PC }\n{WIN+L}"))
        assertEquals("Unclosed", MacroFormat.description("{MACRO:Unclosed\n}"))
        assertNull(MacroFormat.description("{WIN+L}"))
    }

    @Test
    fun suggestedFileNameComesFromTheDescription() {
        assertEquals("open_task_manager.txt", MacroFormat.suggestedFileName("{MACRO:Open Task Manager}\n{CTRL+SHIFT+ESC}"))
        assertEquals("ip_config_v2.txt", MacroFormat.suggestedFileName("{MACRO: IP-Config (v2)!}\n"))
        assertEquals("macro.txt", MacroFormat.suggestedFileName("{MACRO:!!!}\nx"))
        assertEquals("fallback.txt", MacroFormat.suggestedFileName("no header", "fallback.txt"))
    }
}
