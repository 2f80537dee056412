package com.zalvefen.keystrokesender

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app from its launcher entry, as a user does, and writes a picture of the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xhdpi")
    fun launcherOpensMainScreen() {
        val screen = launchMain()
        val b = screen.activity.binding
        assertFalse(b.btnSend.isEnabled)
        assertEquals(screen.activity.getString(R.string.status_disconnected), b.ivStatusDot.contentDescription)
        assertTrue(screen.log.contains("No USB-serial device found."))

        val root = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
