/*
 * Declares the keyboard and mouse actions a sender offers, plus the constants callers pass into
 * them. Modifier values are single bits of the HID modifier byte and are OR-ed together, so
 * LEFT_CTRL or LEFT_ALT gives 0x05. SpecialKeyCode holds usage codes for keys that KeyCodeMapper's
 * character table lacks.
 */
package com.zalvefen.keystrokesender

interface KeyboardController {
    /**
     * Up to six keys can be held at once, one per key slot of the 8-byte report, and unused slots
     * default to 0, meaning no key.
     */
    fun keyDown(modifier: Int, key1: Int, key2: Int = 0, key3: Int = 0, key4: Int = 0, key5: Int = 0, key6: Int = 0)
    fun keyUpAll()
    fun charKeyType(modifier: Int, key: Int)
    /**
     * The screen size defaults to 1920x1080 unless the caller passes its own.
     */
    fun mouseMoveAbsolute(x: Int, y: Int, buttons: Int = 0, wheel: Int = 0, screenWidth: Int = 1920, screenHeight: Int = 1080)
    fun mouseMoveRelative(dx: Int, dy: Int, buttons: Int = 0, wheel: Int = 0)
    fun mouseButtonUp()
    fun mouseButtonDown(button: Int)
    fun mouseClick(button: Int)
    fun mouseScroll(amount: Int)
    fun setDebugMode(enabled: Boolean, callback: (String) -> Unit)

    object Modifier {
        const val LEFT_CTRL = 1 shl 0
        const val LEFT_SHIFT = 1 shl 1
        const val LEFT_ALT = 1 shl 2
        const val LEFT_WIN = 1 shl 3
        const val RIGHT_CTRL = 1 shl 4
        const val RIGHT_SHIFT = 1 shl 5
        const val RIGHT_ALT = 1 shl 6
        const val RIGHT_WIN = 1 shl 7
    }

    enum class SpecialKeyCode(val code: Int) {
        ENTER(0x28),
        ESCAPE(0x29),
        BACKSPACE(0x2A),
        TAB(0x2B),
        SPACEBAR(0x2C),
        CAPS_LOCK(0x39),
        F1(0x3A),
        F2(0x3B),
        F3(0x3C),
        F4(0x3D),
        F5(0x3E),
        F6(0x3F),
        F7(0x40),
        F8(0x41),
        F9(0x42),
        F10(0x43),
        F11(0x44),
        F12(0x45),
        PRINTSCREEN(0x46),
        SCROLL_LOCK(0x47),
        PAUSE(0x48),
        INSERT(0x49),
        HOME(0x4A),
        PAGEUP(0x4B),
        DELETE(0x4C),
        END(0x4D),
        PAGEDOWN(0x4E),
        RIGHTARROW(0x4F),
        LEFTARROW(0x50),
        DOWNARROW(0x51),
        UPARROW(0x52),
        NUM_LOCK(0x53),
        /**
         * Keypad digits 1 to 9 are 0x59 to 0x61, and 0 follows at 0x62.
         */
        KEYPAD_1(0x59),
        KEYPAD_2(0x5A),
        KEYPAD_3(0x5B),
        KEYPAD_4(0x5C),
        KEYPAD_5(0x5D),
        KEYPAD_6(0x5E),
        KEYPAD_7(0x5F),
        KEYPAD_8(0x60),
        KEYPAD_9(0x61),
        KEYPAD_0(0x62),
        APPS(0x65),
        F13(0x68),
        F14(0x69),
        F15(0x6A),
        F16(0x6B),
        F17(0x6C),
        F18(0x6D),
        F19(0x6E),
        F20(0x6F),
        F21(0x70),
        F22(0x71),
        F23(0x72),
        F24(0x73),
        /**
         * Codes 0xE0 to 0xE7 follow the order of the Modifier bits, so code c matches bit 1 shl (c
         * - 0xE0); for example, RIGHT_ALT 0xE6 gives 1 shl 6.
         */
        LEFT_CTRL(0xE0),
        LEFT_SHIFT(0xE1),
        LEFT_ALT(0xE2),
        LEFT_WINDOWS(0xE3),
        RIGHT_CTRL(0xE4),
        RIGHT_SHIFT(0xE5),
        RIGHT_ALT(0xE6),
        RIGHT_WINDOWS(0xE7),
    }
}
