/*
 * Shows one row per macro file with its name and a details line, and passes taps on the row or its
 * delete button to the two callbacks supplied by the owner. The owner replaces the whole list
 * through updateFiles; the adapter never reads the folder listing itself.
 */
package com.zalvefen.keystrokesender

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvefen.keystrokesender.databinding.ItemMacroBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MacroAdapter(
    private var files: List<File>,
    private val onMacroSelected: (File) -> Unit,
    private val onMacroDeleteRequested: (File) -> Unit
) : RecyclerView.Adapter<MacroAdapter.MacroViewHolder>() {

    /**
     * One formatter per adapter, fixed to the device locale at construction time.
     */
    private val dateFormat = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())

    /**
     * Swaps in the new list and redraws every row, since no per-item diff is computed.
     */
    fun updateFiles(newFiles: List<File>) {
        files = newFiles
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MacroViewHolder {
        val binding = ItemMacroBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MacroViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MacroViewHolder, position: Int) {
        val file = files[position]
        holder.bind(file)
    }

    override fun getItemCount(): Int = files.size

    inner class MacroViewHolder(private val binding: ItemMacroBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(file: File) {
            binding.tvMacroName.text = file.name
            // Size is formatted for the row's context, e.g. a 1536-byte file shows about 1.5 kB.
            val size = Formatter.formatShortFileSize(itemView.context, file.length())
            val dateStr = dateFormat.format(Date(file.lastModified()))
            val description = MacroFormat.descriptionOf(file)
            // Se la macro ha una descrizione la mostriamo al posto della data,
            // altrimenti mostriamo dimensione + data.
            binding.tvMacroDetails.text = if (!description.isNullOrBlank()) {
                "$size • $description"
            } else {
                "$size • $dateStr"
            }

            // Listeners are reset on every bind so a recycled row always reports the file it
            // currently shows.
            binding.root.setOnClickListener {
                onMacroSelected(file)
            }

            binding.btnDeleteMacro.setOnClickListener {
                onMacroDeleteRequested(file)
            }
        }
    }
}
