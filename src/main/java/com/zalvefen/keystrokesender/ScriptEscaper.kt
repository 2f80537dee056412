/*
 * Converts free text into the brace-tagged script syntax so it is typed literally, and decides
 * which brace contents count as tags. escape walks the text once: it copies recognized tags
 * verbatim, doubles stray braces and turns characters the key mapper cannot type into {U+XXXX}
 * escapes. isRecognizedTag routes each candidate by prefix to the private validators. The object
 * holds only two fixed key-name sets, so calls need no particular order.
 */
package com.zalvefen.keystrokesender

import java.util.Locale

object ScriptEscaper {

    // Named keys accepted inside braces
    private val namedKeys = setOf(
        "ENTER", "ESC", "ESCAPE", "TAB", "SPACE",
        "BACKSPACE", "BS", "DEL", "DELETE", "INS", "INSERT", "HOME", "END",
        "PGUP", "PAGEUP", "PGDN", "PAGEDOWN",
        "UP", "DOWN", "LEFT", "RIGHT",
        "WIN", "WINDOWS",
        "APPS", "MENU", "PRTSC", "PRINTSCREEN", "PAUSE",
        "CAPSLOCK", "NUMLOCK", "SCROLLLOCK"
    ) + (1..24).map { "F$it" }

    /**
     * Accepted only before the last '+' in a key tag. WIN and WINDOWS are also named keys, so
     * {WIN} alone is valid.
     */
    private val modifierNames = setOf(
        "CTRL", "CONTROL",
        "ALT",
        "SHIFT",
        "WIN", "WINDOWS", "GUI", "SUPER",
        "ALTGR"
    )

    /**
     * Already doubled braces pass through unchanged, so escape("{}") gives "{{}}", and escaping
     * that again returns "{{}}".
     */
    fun escape(text: String): String {
        val out = StringBuilder(text.length + 16)
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                ch == '{' && text.startsWith("{{", i) -> {
                    out.append("{{"); i += 2
                }
                ch == '}' && text.startsWith("}}", i) -> {
                    out.append("}}"); i += 2
                }
                ch == '{' -> {
                    // The first '}' after this brace ends the candidate tag, so a tag can never
                    // contain '}'.
                    val close = text.indexOf('}', i + 1)
                    if (close == -1) {
                        // With no closing brace anywhere later, the brace is escaped as plain
                        // text.
                        out.append("{{"); i += 1; continue
                    }
                    val inside = text.substring(i + 1, close)
                    if (isRecognizedTag(inside)) {
                        out.append(text, i, close + 1)
                        i = close + 1
                    } else {
                        // For an unrecognized tag, only the opening brace is escaped and scanning
                        // resumes after it, so the inner text and its '}' are handled one
                        // character at a time; "{foo}" becomes "{{foo}}" when f and o are
                        // typeable.
                        out.append("{{")
                        i += 1
                    }
                }
                ch == '}' -> {
                    out.append("}}")
                    i += 1
                }
                // Line breaks are kept raw rather than mapped or escaped.
                ch == '\n' || ch == '\r' -> {
                    out.append(ch)
                    i += 1
                }
                else -> {
                    // A valid surrogate pair is combined into one code point. A lone surrogate is
                    // treated as its own char code.
                    val code = if (Character.isHighSurrogate(ch) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1]))
                        Character.toCodePoint(ch, text[i + 1]) else ch.code
                    val advance = if (Character.isHighSurrogate(ch) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1])) 2 else 1
                    // Leave as literal if typeable via KeyCodeMapper; otherwise escape as {U+XXXX}.
                    if (Character.isHighSurrogate(ch) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1])) {
                        // Characters outside the BMP are always escaped, for example U+1F600
                        // becomes {U+1F600}.
                        out.append("{U+").append(String.format("%04X", code)).append('}')
                    } else if (KeyCodeMapper.charToKeyCode(ch) != 0) {
                        out.append(ch)
                    } else {
                        // %04X pads short codes to four digits, so an unmapped é gives {U+00E9}.
                        out.append("{U+").append(String.format("%04X", code)).append('}')
                    }
                    i += advance
                }
            }
        }
        return out.toString()
    }

    /**
     * Upper-casing is used only to match prefixes. Values after a prefix are cut from the trimmed
     * text with its original case. INPUT: and MACRO: accept any remainder.
     */
    fun isRecognizedTag(rawTag: String): Boolean {
        val tag = rawTag.trim()
        if (tag.isEmpty()) return false
        val upper = tag.uppercase(Locale.ROOT)

        return when {
            upper.startsWith("MOUSE:") -> isValidMouseTag(tag.substring(6))
            upper.startsWith("DELAY:") -> isValidDelayValue(tag.substring(6))
            upper.startsWith("DEFAULTDELAY:") -> {
                // Requires a whole number of at least zero.
                val n = tag.substring(13).trim().toLongOrNull()
                n != null && n >= 0
            }
            upper.startsWith("RANDOMDELAY:") -> isValidRandomDelayTag(tag.substring(12))
            upper.startsWith("INPUT:") -> true
            upper.startsWith("U+") -> isValidHex(tag.substring(2))
            upper == "CRLF" || upper == "LF" ||
                upper == "IGNORE-CR" || upper == "IGNORECR" ||
                upper == "IGNORE-CR:ON" || upper == "IGNORECR:ON" ||
                upper == "IGNORE-CR:OFF" || upper == "IGNORECR:OFF" -> true
            upper.startsWith("MACRO:") -> true
            else -> isValidKeyTag(tag)
        }
    }

    /**
     * Needs exactly two comma-separated whole numbers with 0 <= min <= max: "100, 200" passes,
     * while "200,100" and "5" fail.
     */
    private fun isValidRandomDelayTag(value: String): Boolean {
        val parts = value.split(",").map { it.trim() }
        if (parts.size != 2) return false
        val min = parts[0].toLongOrNull() ?: return false
        val max = parts[1].toLongOrNull() ?: return false
        return min >= 0 && min <= max
    }

    /**
     * A trailing s marks seconds and allows a fraction, as in "1.5s"; otherwise a whole number
     * such as "250" is required. A bare "s" leaves an empty string that fails to parse.
     */
    private fun isValidDelayValue(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return false
        return try {
            if (trimmed.endsWith("s", ignoreCase = true)) {
                trimmed.dropLast(1).trim().toDouble()
            } else {
                trimmed.toLong()
            }
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    /**
     * Any non-empty run of hex digits passes; the length is not limited here.
     */
    private fun isValidHex(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return false
        for (ch in trimmed) {
            if (!Character.isDigit(ch) && ch !in 'a'..'f' && ch !in 'A'..'F') return false
        }
        return true
    }

    private fun isValidMouseTag(params: String): Boolean {
        val parts = params.split(",").map { it.trim() }
        if (parts.isEmpty() || parts[0].isEmpty()) return false
        val event = parts[0].uppercase(Locale.ROOT)
        // Non-integer arguments are dropped rather than rejected, so "MOVE,10,x,20" still yields
        // two numbers and passes. Button events ignore their arguments.
        val nums = parts.drop(1).mapNotNull { it.toIntOrNull() }
        return when (event) {
            "SCROLL" -> nums.isNotEmpty()
            "MOVE" -> nums.size >= 2
            "MOVETO" -> nums.size >= 2
            "DOWN", "UP", "LCLICK", "RCLICK", "MCLICK", "DBLCLICK" -> true
            else -> false
        }
    }

    private fun isValidKeyTag(tag: String): Boolean {
        var t = tag
        val colon = t.lastIndexOf(':')
        if (colon != -1) {
            // Strip a trailing ":N" suffix only when N is a positive integer.
            val holdStr = t.substring(colon + 1)
            val holdInt = holdStr.toIntOrNull()
            // "CTRL+C:3" becomes "CTRL+C". With ":0" the suffix stays, and "C:0" then fails as the
            // main key.
            if (holdInt != null && holdInt > 0) {
                t = t.substring(0, colon)
            }
        }
        // Empty pieces are dropped, so "CTRL++" reduces to CTRL alone, which is neither a named
        // key nor one character, and fails.
        val parts = t.split("+").map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return false
        val modifiers = parts.dropLast(1)
        val main = parts.last().uppercase(Locale.ROOT)
        if (modifiers.any { it.uppercase(Locale.ROOT) !in modifierNames }) return false
        val isNamed = main in namedKeys
        // The main key is upper-cased before the mapper check, so {a} is judged by 'A'.
        val isMappedChar = main.length == 1 && KeyCodeMapper.charToKeyCode(main[0]) != 0
        return isNamed || isMappedChar
    }
}
