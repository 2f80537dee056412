/*
 * Builds the autocomplete rows for tags: each row shows the tag with a leading brace and, when the
 * descriptions map has an entry for it, that description beneath.
 */
package com.zalvefen.keystrokesender

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

// --- Simple suggestion adapter for tag autocomplete --------------------------

class TagSuggestionAdapter(
    context: Context,
    items: List<String>,
    private val descriptions: Map<String, String>
) : ArrayAdapter<String>(context, R.layout.item_tag_suggestion, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_tag_suggestion, parent, false)
        val tag = getItem(position) ?: ""
        // The opening brace is added for display only, so the item "ENTER" shows as "{ENTER".
        view.findViewById<TextView>(R.id.tvTagCode).text = "{$tag"
        // The lookup upper-cases the tag, so "ctrl" is found under "CTRL"; a missing key gives an
        // empty string.
        val desc = descriptions[tag.uppercase()] ?: ""
        view.findViewById<TextView>(R.id.tvTagDescription).apply {
            text = desc
            // A recycled row may have shown a description before, so visibility is set in both
            // cases.
            visibility = if (desc.isEmpty()) View.GONE else View.VISIBLE
        }
        return view
    }
}
