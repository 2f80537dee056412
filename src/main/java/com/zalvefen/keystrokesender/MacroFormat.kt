package com.zalvefen.keystrokesender

import java.io.File

/**
 * Gestion du format "Macro" : la première ligne du fichier porte le marqueur
 * `{MACRO: description}`, qui décrit la macro.
 */
object MacroFormat {
    /** Préfixe du marqueur macro, comparé en ignorant la casse. Ex : "{MACRO: ouvre le LPT}". */
    const val TAG_PREFIX = "{MACRO:"

    /** Contenu examiné pour le marqueur, coupé au premier séparateur éventuel. */
    fun firstLine(text: String): String {
        val idx = text.indexOfAny(charArrayOf('\r', '\n'))
        return if (idx == -1) text else text.substring(0, idx)
    }

    /** Vrai si le contenu (texte complet du fichier) est une macro. */
    fun isMacro(text: String): Boolean =
            firstLine(text).startsWith(TAG_PREFIX, ignoreCase = true)

    /** Description contenue dans le marqueur, ou null si ce n'est pas une macro. */
    fun description(text: String): String? {
        val first = firstLine(text)
        if (!first.startsWith(TAG_PREFIX, ignoreCase = true)) return null
        val rest = first.substring(TAG_PREFIX.length)
        val end = rest.indexOf('}')
        val desc = if (end == -1) rest else rest.substring(0, end)
        return desc.trim()
    }

    /** Première ligne d'un fichier, lue sans lire tout le contenu (ou null en cas d'erreur). */
    fun readFirstLine(file: File): String? = try {
        file.bufferedReader().use { it.readLine() }
    } catch (_: Exception) {
        null
    }

    /** Vrai si le fichier est une macro (lecture de la seule première ligne). */
    fun isMacroFile(file: File): Boolean = readFirstLine(file)?.let { isMacro(it) } == true

    /** Description d'un fichier macro, ou null si ce n'est pas une macro. */
    fun descriptionOf(file: File): String? = readFirstLine(file)?.let { description(it) }

    /** Suggère un nom de fichier (`.txt`) à partir de la description (ou [fallback]). */
    fun suggestedFileName(text: String, fallback: String = "macro.txt"): String {
        val desc = description(text).orEmpty()
        val safe = desc.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').take(40)
        return if (safe.isEmpty()) fallback else "$safe.txt"
    }
}
