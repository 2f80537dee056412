package com.zalvefen.keystrokesender

/** Maps a character to (hidModifier, hidKeyCode) using the USB HID boot keyboard layout. */
object HidKeyMap {
    // Modifier bitmask used in HID reports (boot keyboard protocol)
    const val MOD_NONE = 0x00
    /**
     * Bits can be ORed to hold several modifiers, e.g. Ctrl+Shift = 0x03.
     */
    const val MOD_LEFT_CTRL = 0x01
    const val MOD_LEFT_SHIFT = 0x02
    const val MOD_LEFT_ALT = 0x04
    const val MOD_LEFT_GUI = 0x08 // Windows key

    // Common key codes (USB HID "Key Codes" keycodes)
    const val KEY_ENTER = 0x28
    const val KEY_TAB = 0x2B

    /**
     * Letters start at 0x04, so 'c' is 0x06 and 'C' is 0x06 with left Shift. Digits run 0x1E for
     * '1' to 0x26 for '9', with '0' after them at 0x27. Shifted symbols reuse the digit and
     * punctuation key codes, so the host sees them as the same keys with Shift held. Null means no
     * key: callers skip the character.
     */
    fun lookup(c: Char): Pair<Int, Int>? = when (c) {
        in 'a'..'z' -> MOD_NONE to (0x04 + (c - 'a'))
        in 'A'..'Z' -> MOD_LEFT_SHIFT to (0x04 + (c - 'A'))
        in '1'..'9' -> MOD_NONE to (0x1E + (c - '1'))
        '0' -> MOD_NONE to 0x27
        '\n' -> MOD_NONE to KEY_ENTER
        '\r' -> null // let \r\n collapse to a single Enter (handled by \n above)
        '\t' -> MOD_NONE to KEY_TAB
        ' ' -> MOD_NONE to 0x2C
        '!' -> MOD_LEFT_SHIFT to 0x1E
        '@' -> MOD_LEFT_SHIFT to 0x1F
        '#' -> MOD_LEFT_SHIFT to 0x20
        '$' -> MOD_LEFT_SHIFT to 0x21
        '%' -> MOD_LEFT_SHIFT to 0x22
        '^' -> MOD_LEFT_SHIFT to 0x23
        '&' -> MOD_LEFT_SHIFT to 0x24
        '*' -> MOD_LEFT_SHIFT to 0x25
        '(' -> MOD_LEFT_SHIFT to 0x26
        ')' -> MOD_LEFT_SHIFT to 0x27
        '-' -> MOD_NONE to 0x2D
        '_' -> MOD_LEFT_SHIFT to 0x2D
        '=' -> MOD_NONE to 0x2E
        '+' -> MOD_LEFT_SHIFT to 0x2E
        '[' -> MOD_NONE to 0x2F
        '{' -> MOD_LEFT_SHIFT to 0x2F
        ']' -> MOD_NONE to 0x30
        '}' -> MOD_LEFT_SHIFT to 0x30
        '\\' -> MOD_NONE to 0x31
        '|' -> MOD_LEFT_SHIFT to 0x31
        ';' -> MOD_NONE to 0x33
        ':' -> MOD_LEFT_SHIFT to 0x33
        '\'' -> MOD_NONE to 0x34
        '"' -> MOD_LEFT_SHIFT to 0x34
        '`' -> MOD_NONE to 0x35
        '~' -> MOD_LEFT_SHIFT to 0x35
        ',' -> MOD_NONE to 0x36
        '<' -> MOD_LEFT_SHIFT to 0x36
        '.' -> MOD_NONE to 0x37
        '>' -> MOD_LEFT_SHIFT to 0x37
        '/' -> MOD_NONE to 0x38
        '?' -> MOD_LEFT_SHIFT to 0x38
        else -> null
    }
}
