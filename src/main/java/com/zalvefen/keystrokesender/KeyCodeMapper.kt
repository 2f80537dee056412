/*
 * Turns one character into the two values a HID keyboard report needs: charToModifier says whether
 * Shift is held and charToKeyCode picks the physical key. Shifted symbols share their unshifted
 * key's code, so '!' and '1' both give 0x1E.
 */
package com.zalvefen.keystrokesender

/**
 * Maps ASCII characters to USB HID scan codes and modifier flags.
 */
object KeyCodeMapper {

    private const val MOD_NONE = 0x00
    private const val MOD_SHIFT = 0x02  // LEFT_SHIFT

    fun charToModifier(c: Char): Int {
        return when {
            c in 'A'..'Z' -> MOD_SHIFT
            "!@#\$%^&*()_+{}|:\"<>?~" .contains(c) -> MOD_SHIFT
            else -> MOD_NONE
        }
    }

    /**
     * Characters with no entry, including non-ASCII, return 0x00, which a report reads as no key.
     */
    fun charToKeyCode(c: Char): Int {
        return when {
            // Letters are contiguous codes, so 'c' gives 2 + 0x04 = 0x06, and 'C' gives the same
            // code with Shift added.
            c in 'a'..'z' -> c - 'a' + 0x04          // Keyboard‑a = 0x04
            c in 'A'..'Z' -> c - 'A' + 0x04
            // Digits 1 to 9 give 0x1E to 0x26, and '0' follows at 0x27.
            c in '1'..'9' -> c - '1' + 0x1E
            c == '0' -> 0x27
            c == ' ' -> 0x2C
            c == '\n' || c == '\r' -> 0x28
            c == '\t' -> 0x2B
            else -> when (c) {
                '!' -> 0x1E;  '@' -> 0x1F;  '#' -> 0x20;  '$' -> 0x21
                '%' -> 0x22;  '^' -> 0x23;  '&' -> 0x24;  '*' -> 0x25
                '(' -> 0x26;  ')' -> 0x27;  '-' -> 0x2D;  '_' -> 0x2D
                '=' -> 0x2E;  '+' -> 0x2E;  '[' -> 0x2F;  '{' -> 0x2F
                ']' -> 0x30;  '}' -> 0x30;  '\\' -> 0x31;  '|' -> 0x31
                ';' -> 0x33;  ':' -> 0x33;  '\'' -> 0x34;  '"' -> 0x34
                '`' -> 0x35;  '~' -> 0x35;  ',' -> 0x36;  '<' -> 0x36
                '.' -> 0x37;  '>' -> 0x37;  '/' -> 0x38;  '?' -> 0x38
                else -> 0x00
            }
        }
    }
}
