/*
 * Turns a script into keystrokes on a KeyboardController. sendParsedText has parse split the text
 * into characters, line breaks and brace tags, indexes every LABEL tag by upper-case name, then
 * walks the items with an index that a confirmed GOTO can move. Line breaks, STOP and GOTO are
 * settled in that loop; other tags go to runTag, which passes anything it doesn't know to
 * runKeyTag. Keystrokes go through type, which adds the run's default delay, and every wait goes
 * through pause, so a cancel ends it within about 50 ms. The callback fields let the caller log,
 * show progress and answer prompts.
 */
package com.zalvefen.keystrokesender

import com.zalvefen.keystrokesender.KeyboardController.Modifier
import com.zalvefen.keystrokesender.KeyboardController.SpecialKeyCode
import com.zalvefen.keystrokesender.KeyboardController.SpecialKeyCode.*
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Runs a script on a [KeyboardController]: plain text is typed character by character, and tags
 * in braces press keys and combos, wait, move the mouse or ask the user. Both send paths (cable
 * and dongle) use it.
 */
class TextSender(private val controller: KeyboardController) {

    /**
     * The kind of prompt passed to onInteractionRequired: for GOTO only a true answer makes the
     * jump, while for WAIT the answer is ignored and the run goes on once the call returns.
     */
    enum class InteractionType { WAIT, GOTO }

    /**
     * All callbacks are optional; when one is null its tag or message is dropped and the script
     * goes on.
     */
    var onLog: ((String) -> Unit)? = null
    /**
     * Called after every item or hex token with (items done, total); after a backward GOTO the
     * first value can fall again.
     */
    var onProgress: ((Int, Int) -> Unit)? = null
    var onInteractionRequired: (suspend (InteractionType, String) -> Boolean)? = null
    /**
     * Gets the INPUT prompt and returns the text to type; null types nothing.
     */
    var onInputRequired: (suspend (String) -> String?)? = null
    var onVibrate: (() -> Unit)? = null
    var onBeep: (() -> Unit)? = null

    /** One step of a script: a character, a line break or the text inside a pair of braces. */
    private sealed class Item {
        data class Text(val c: Char) : Item()
        object LineBreak : Item()
        /**
         * Holds the raw text between the braces, untrimmed and in its original case; the run loop
         * trims it and upper-cases a copy for matching.
         */
        data class Tag(val body: String) : Item()
    }

    /**
     * Pause after every keystroke, set by DEFAULTDELAY and reset to 0 at the start of each
     * sendParsedText, so it never carries over to the next run.
     */
    private var defaultDelayMs = 0L
    /**
     * Counts, within one run, the characters KeyCodeMapper has no key for; they are reported once
     * at the end.
     */
    private var skipped = 0

    /**
     * isCancelled is polled before each item and inside every pause; once it is true the run ends
     * at the next check.
     */
    suspend fun sendParsedText(text: String, ignoreLineEndings: Boolean, useCrlf: Boolean, isCancelled: () -> Boolean) {
        // A {MACRO:...} header line is not typed, and a macro's line breaks are never typed.
        val isMacro = MacroFormat.isMacro(text)
        // Drops everything up to the first CR or LF; the break itself stays as an item and is
        // ignored below because isMacro is true. A macro text with no line break leaves an empty
        // body.
        val body = if (isMacro) text.dropWhile { it != '\n' && it != '\r' } else text
        val items = parse(body)
        // Maps each LABEL name, upper-cased, to its item index, so GOTO names match in any case;
        // with duplicate names toMap keeps the last one.
        val labels = items.indices.mapNotNull { index ->
            val tag = (items[index] as? Item.Tag)?.body?.trim() ?: return@mapNotNull null
            if (tag.startsWith("LABEL:", ignoreCase = true)) tag.substring(6).trim().uppercase(Locale.ROOT) to index else null
        }.toMap()
        // The IGNORE-CR tags toggle this for the rest of the run; it only affects line breaks in
        // the text, never the LF and CRLF tags.
        var ignoringBreaks = ignoreLineEndings
        defaultDelayMs = 0
        skipped = 0

        var i = 0
        while (i < items.size) {
            if (isCancelled()) break
            // By default the next item follows; only a confirmed GOTO changes this.
            var next = i + 1
            when (val item = items[i]) {
                is Item.Text -> typeChar(item.c, isCancelled)
                is Item.LineBreak -> if (!isMacro && !ignoringBreaks) typeBreak(useCrlf, isCancelled)
                is Item.Tag -> {
                    val tag = item.body.trim()
                    val upper = tag.uppercase(Locale.ROOT)
                    when {
                        // IGNORE-CR with no suffix means the same as the :ON form.
                        upper == "IGNORE-CR" || upper == "IGNORECR" || upper == "IGNORE-CR:ON" || upper == "IGNORECR:ON" ->
                            ignoringBreaks = true
                        upper == "IGNORE-CR:OFF" || upper == "IGNORECR:OFF" -> ignoringBreaks = false
                        // Leaves the while loop, not just the when, so nothing after STOP is
                        // typed; the skipped-count log below still runs.
                        upper == "STOP" -> break
                        upper.startsWith("GOTO:") -> {
                            val name = tag.substring(5).trim()
                            val target = labels[name.uppercase(Locale.ROOT)]
                            if (target == null) {
                                onLog?.invoke("Unknown label: $name")
                            } else if (onInteractionRequired?.invoke(InteractionType.GOTO, name) == true) {
                                // Lands on the item after the LABEL tag. Example:
                                // {LABEL:A}x{GOTO:A} gives items 0, 1, 2; the GOTO at 2 sets next
                                // to 1 and x is typed again, as often as the callback answers
                                // true.
                                next = target + 1
                            }
                        }
                        else -> runTag(tag, upper, isCancelled)
                    }
                }
            }
            // Reports the finished item by its index, so progress reaches (size, size) only when
            // the last item has run.
            onProgress?.invoke(i + 1, items.size)
            i = next
        }
        if (skipped > 0) onLog?.invoke("$skipped unsupported characters skipped.")
    }

    suspend fun sendHexValues(text: String, isCancelled: () -> Boolean) {
        // Splits on any run of whitespace or commas and drops empty pieces, so "04, 0x28" gives
        // two tokens.
        val tokens = text.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        for ((i, token) in tokens.withIndex()) {
            if (isCancelled()) break
            val digits = if (token.startsWith("0x", ignoreCase = true)) token.substring(2) else token
            // Only one or two hex digits are accepted: "0x28" becomes 40, while "123", "0x" or
            // "zz" give null and are logged and skipped. Each byte goes out as a key code with no
            // modifier and no default delay.
            val code = if (digits.length in 1..2) digits.toIntOrNull(16) else null
            if (code == null) onLog?.invoke("Not a hex byte, skipped: $token") else controller.charKeyType(0, code)
            onProgress?.invoke(i + 1, tokens.size)
        }
    }

    /**
     * Builds the items in one left-to-right pass; doubled braces stand for literal braces, and a
     * lone closing brace falls through to the plain-character branch.
     */
    private fun parse(text: String): List<Item> {
        val items = mutableListOf<Item>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c == '{' && text.startsWith("{{", i) -> { items += Item.Text('{'); i += 2 }
                c == '}' && text.startsWith("}}", i) -> { items += Item.Text('}'); i += 2 }
                c == '{' -> {
                    // The first closing brace ends the tag, so a tag body can't contain one:
                    // "{a{b}" gives the tag "a{b".
                    val close = text.indexOf('}', i + 1)
                    if (close == -1) {
                        // An opening brace with no closing brace anywhere after it is typed as a
                        // plain character.
                        items += Item.Text(c); i++
                    } else {
                        items += Item.Tag(text.substring(i + 1, close)); i = close + 1
                    }
                }
                // CR LF counts as one break and a lone CR or LF as one each, so both line-ending
                // styles give the same items.
                c == '\r' -> { items += Item.LineBreak; i += if (text.startsWith("\r\n", i)) 2 else 1 }
                c == '\n' -> { items += Item.LineBreak; i++ }
                else -> { items += Item.Text(c); i++ }
            }
        }
        return items
    }

    /**
     * tag keeps the original case for messages, prompts and log text, while upper is used for
     * matching.
     */
    private suspend fun runTag(tag: String, upper: String, isCancelled: () -> Boolean) {
        when {
            upper == "LF" -> typeBreak(false, isCancelled)
            upper == "CRLF" -> typeBreak(true, isCancelled)
            upper.startsWith("DELAY:") -> {
                val value = upper.substring(6).trim()
                // A trailing S means seconds and may be fractional: "1.5S" gives 1.5 × 1000 = 1500
                // ms; without it the value is whole milliseconds, so "250" gives 250.
                val ms = if (value.endsWith("S")) value.dropLast(1).trim().toDoubleOrNull()?.times(1000)?.toLong()
                else value.toLongOrNull()
                if (ms == null) onLog?.invoke("Invalid delay: {$tag}") else pause(ms, isCancelled)
            }
            upper.startsWith("DEFAULTDELAY:") -> {
                val ms = upper.substring(13).trim().toLongOrNull()
                // Negative values are rejected; 0 turns the per-keystroke pause off.
                if (ms == null || ms < 0) onLog?.invoke("Invalid default delay: {$tag}") else defaultDelayMs = ms
            }
            upper.startsWith("RANDOMDELAY:") -> {
                val bounds = upper.substring(12).split(",").map { it.trim().toLongOrNull() }
                val min = bounds.getOrNull(0)
                val max = bounds.getOrNull(1)
                // Needs exactly two whole numbers with 0 ≤ min ≤ max.
                if (bounds.size != 2 || min == null || max == null || min < 0 || min > max) {
                    onLog?.invoke("Invalid random delay: {$tag}")
                } else {
                    // nextLong excludes its upper bound, so max + 1 makes max reachable: "100,200"
                    // waits 100 to 200 ms, and "5,5" always waits 5.
                    pause(Random.nextLong(min, max + 1), isCancelled)
                }
            }
            // The original-case text after MOUSE: goes to runMouse, which upper-cases only the
            // command word.
            upper.startsWith("MOUSE:") -> runMouse(tag.substring(6))
            upper.startsWith("U+") -> {
                // The code point is read as hex and typed by typeAltCode in decimal, so {U+E9}
                // sends the keypad digits 0, 2, 3, 3.
                val codePoint = tag.substring(2).trim().toIntOrNull(16)
                if (codePoint == null) onLog?.invoke("Invalid code point: {$tag}") else typeAltCode(codePoint)
            }
            upper.startsWith("INPUT:") -> {
                val answer = onInputRequired?.invoke(tag.substring(6).trim())
                // Each answer character is typed as plain text, so braces in it are not read as
                // tags and its line breaks are typed whatever the IGNORE-CR state.
                answer?.forEach { typeChar(it, isCancelled) }
            }
            // The answer is ignored; the run only waits for the callback to return.
            upper == "WAIT" -> onInteractionRequired?.invoke(InteractionType.WAIT, "")
            // LABEL was indexed before the loop and MACRO belongs to the header, so both are
            // no-ops here instead of reaching runKeyTag.
            upper.startsWith("LABEL:") || upper.startsWith("MACRO:") -> {}
            upper == "VIBRATE" -> onVibrate?.invoke()
            upper == "BEEP" -> onBeep?.invoke()
            upper.startsWith("LOG:") -> onLog?.invoke(tag.substring(4).trim())
            else -> runKeyTag(tag, upper, isCancelled)
        }
    }

    /** Named keys, single characters and combos such as CTRL+SHIFT+ESC, with an optional :N hold. */
    private suspend fun runKeyTag(tag: String, upper: String, isCancelled: () -> Boolean) {
        var keys = upper
        var holdMs = 0L
        // The last colon splits off a hold time only when what follows is a whole number above 0;
        // otherwise the colon stays in the key text, so {X:0} or {F1:abc} end up unknown.
        val colon = upper.lastIndexOf(':')
        if (colon != -1) {
            val hold = upper.substring(colon + 1).trim().toLongOrNull()
            if (hold != null && hold > 0) {
                holdMs = hold
                keys = upper.substring(0, colon)
            }
        }
        // Empty parts are dropped, so a literal plus can't be named: {CTRL++} leaves CTRL as the
        // key, which has no key code and is logged.
        val parts = keys.split("+").map { it.trim() }.filter { it.isNotEmpty() }
        val modifiers = parts.dropLast(1).map { MODIFIERS[it] }
        val key = parts.lastOrNull()?.let { keyCodeOf(it) }
        // One unknown name anywhere rejects the whole tag, so nothing partial is pressed.
        if (key == null || modifiers.any { it == null }) {
            onLog?.invoke("Unknown tag skipped: {$tag}")
            return
        }
        // Modifier values are OR-ed: CTRL+SHIFT+ESC gives LEFT_CTRL or LEFT_SHIFT with ESCAPE as
        // the key.
        val mods = modifiers.fold(0) { acc, m -> acc or m!! }
        // {WIN+R:500} keeps the combo down for 500 ms; a cancel only shortens the wait, and the
        // release still follows.
        if (holdMs > 0) {
            controller.keyDown(mods, key)
            pause(holdMs, isCancelled)
            controller.keyUpAll()
            afterKeystroke(isCancelled)
        } else {
            type(mods, key, isCancelled)
        }
    }

    /**
     * A name found in both tables, such as WIN, is a modifier before a plus and LEFT_WINDOWS when
     * it is the last part.
     */
    private fun keyCodeOf(name: String): Int? {
        NAMED_KEYS[name]?.let { return it.code }
        // Single characters use the same table as typed text; 0 means no key and becomes null, so
        // the tag is logged instead of sending key 0.
        if (name.length == 1) return KeyCodeMapper.charToKeyCode(name[0]).takeIf { it != 0 }
        return null
    }

    private fun runMouse(params: String) {
        // Splitting always yields at least one piece, so parts[0] exists and an empty command
        // reaches the unknown branch. Numbers that don't parse are dropped, which shifts later
        // ones forward.
        val parts = params.split(",").map { it.trim() }
        val nums = parts.drop(1).mapNotNull { it.toIntOrNull() }
        when (parts[0].uppercase(Locale.ROOT)) {
            "MOVE" -> if (nums.size >= 2) controller.mouseMoveRelative(nums[0], nums[1]) else onLog?.invoke("MOUSE:MOVE needs dx,dy")
            "MOVETO" -> if (nums.size >= 2) controller.mouseMoveAbsolute(nums[0], nums[1]) else onLog?.invoke("MOUSE:MOVETO needs x,y")
            "LCLICK" -> controller.mouseClick(1)
            "RCLICK" -> controller.mouseClick(2)
            "MCLICK" -> controller.mouseClick(4)
            "DBLCLICK" -> { controller.mouseClick(1); controller.mouseClick(1) }
            "SCROLL" -> if (nums.isNotEmpty()) controller.mouseScroll(nums[0]) else onLog?.invoke("MOUSE:SCROLL needs n")
            "DOWN" -> controller.mouseButtonDown(1)
            "UP" -> controller.mouseButtonUp()
            else -> onLog?.invoke("Unknown mouse command: $params")
        }
    }

    /** Windows Alt code: left Alt held while 0 and the decimal value go in on the keypad. */
    private fun typeAltCode(codePoint: Int) {
        val alt = Modifier.LEFT_ALT
        // Key 0 with Alt holds only the modifier.
        controller.keyDown(alt, 0)
        // Each decimal digit picks its KEYPAD_ constant by name, with the leading 0 first.
        for (digit in "0$codePoint") {
            controller.keyDown(alt, SpecialKeyCode.valueOf("KEYPAD_$digit").code)
            // Sending key 0 with Alt still set releases the digit but keeps Alt down, so the next
            // digit joins the same sequence.
            controller.keyDown(alt, 0)
        }
        // Releasing Alt ends the sequence; unlike type, no default delay follows.
        controller.keyUpAll()
    }

    private suspend fun typeChar(c: Char, isCancelled: () -> Boolean) {
        val key = KeyCodeMapper.charToKeyCode(c)
        // Key code 0 means the character has no key; it is counted and skipped rather than sent.
        if (key == 0) { skipped++; return }
        type(KeyCodeMapper.charToModifier(c), key, isCancelled)
    }

    private suspend fun typeBreak(useCrlf: Boolean, isCancelled: () -> Boolean) {
        // CRLF mode sends CR before LF, each as its own keystroke with its own default delay.
        if (useCrlf) typeChar('\r', isCancelled)
        typeChar('\n', isCancelled)
    }

    private suspend fun type(modifier: Int, key: Int, isCancelled: () -> Boolean) {
        controller.charKeyType(modifier, key)
        afterKeystroke(isCancelled)
    }

    private suspend fun afterKeystroke(isCancelled: () -> Boolean) {
        if (defaultDelayMs > 0) pause(defaultDelayMs, isCancelled)
    }

    /** Waits [ms], ending early once [isCancelled] is true. */
    private suspend fun pause(ms: Long, isCancelled: () -> Boolean) {
        var left = ms
        // Sleeps in slices of at most 50 ms and checks isCancelled between them: 120 ms runs as
        // 50, 50 and 20. Zero or negative values return at once.
        while (left > 0 && !isCancelled()) {
            val step = minOf(left, 50L)
            delay(step)
            left -= step
        }
    }

    companion object {
        /**
         * Every name maps to a left-hand modifier except ALTGR, which maps to RIGHT_ALT.
         */
        private val MODIFIERS = mapOf(
            "CTRL" to Modifier.LEFT_CTRL, "CONTROL" to Modifier.LEFT_CTRL,
            "SHIFT" to Modifier.LEFT_SHIFT,
            "ALT" to Modifier.LEFT_ALT,
            "WIN" to Modifier.LEFT_WIN, "WINDOWS" to Modifier.LEFT_WIN,
            "GUI" to Modifier.LEFT_WIN, "SUPER" to Modifier.LEFT_WIN,
            "ALTGR" to Modifier.RIGHT_ALT
        )

        /**
         * Aliases share one key; F1 to F24 are looked up by name, so each needs a SpecialKeyCode
         * constant of that name.
         */
        private val NAMED_KEYS: Map<String, SpecialKeyCode> = mapOf(
            "ENTER" to ENTER, "ESC" to ESCAPE, "ESCAPE" to ESCAPE, "TAB" to TAB, "SPACE" to SPACEBAR,
            "BACKSPACE" to BACKSPACE, "BS" to BACKSPACE, "DEL" to DELETE, "DELETE" to DELETE,
            "INS" to INSERT, "INSERT" to INSERT, "HOME" to HOME, "END" to END,
            "PGUP" to PAGEUP, "PAGEUP" to PAGEUP, "PGDN" to PAGEDOWN, "PAGEDOWN" to PAGEDOWN,
            "UP" to UPARROW, "DOWN" to DOWNARROW, "LEFT" to LEFTARROW, "RIGHT" to RIGHTARROW,
            "WIN" to LEFT_WINDOWS, "WINDOWS" to LEFT_WINDOWS, "APPS" to APPS, "MENU" to APPS,
            "PRTSC" to PRINTSCREEN, "PRINTSCREEN" to PRINTSCREEN, "PAUSE" to PAUSE,
            "CAPSLOCK" to CAPS_LOCK, "NUMLOCK" to NUM_LOCK, "SCROLLLOCK" to SCROLL_LOCK
        ) + (1..24).associate { "F$it" to SpecialKeyCode.valueOf("F$it") }
    }
}
