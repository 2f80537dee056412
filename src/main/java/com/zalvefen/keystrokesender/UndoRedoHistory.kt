package com.zalvefen.keystrokesender

// --- Text undo history ------------------------------------------------------

/**
 * Records text-edit states so the editor can undo/redo.
 *
 * `committed` is always the most-recently-confirmed state. When the user edits,
 * the pre-edit state is pushed to the undo stack (once per contiguous burst),
 * the redo stack is cleared, and the committed state is left untouched until
 * the caller hands us the fresh current state.
 */
class UndoRedoHistory(private val maxSteps: Int = 100) {

    data class State(val text: String, val selectionStart: Int, val selectionEnd: Int)

    private val undoStack = ArrayDeque<State>()
    private val redoStack = ArrayDeque<State>()
    private var committed: State = State("", 0, 0)
    private var groupOpen = false

    /**
     * An open group counts as undoable even before it is committed.
     */
    val canUndo: Boolean get() = undoStack.isNotEmpty() || groupOpen
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /** Clears all history and starts over from [current]. */
    fun reset(current: State) {
        undoStack.clear()
        redoStack.clear()
        committed = current
        groupOpen = false
    }

    /**
     * The first edit since the last commit pushes `committed` onto the undo
     * stack; subsequent edits in the same burst are coalesced into it.
     */
    fun onUserEdit() {
        if (!groupOpen) {
            undoStack.addLast(committed)
            // Drops the oldest states first, keeping at most maxSteps entries.
            while (undoStack.size > maxSteps) undoStack.removeFirstOrNull()
            groupOpen = true
        }
        redoStack.clear()
    }

    /**
     * Promotes [current] (the post-edit state) to `committed` and closes the
     * coalescing group.
     */
    fun commitGroup(current: State) {
        committed = current
        groupOpen = false
    }

    /** Returns the resting state to apply to the EditText, or null if empty. */
    fun undo(current: State): State? {
        // Closes any open burst first, so the in-progress edit becomes the state that redo returns
        // to. If the stack is empty, committed still becomes current.
        commitGroup(current)
        val prev = undoStack.removeLastOrNull() ?: return null
        redoStack.addLast(current)
        committed = prev
        return prev
    }

    fun redo(current: State): State? {
        // Same ordering as undo. Current goes onto the undo stack so a later undo returns here.
        commitGroup(current)
        val next = redoStack.removeLastOrNull() ?: return null
        undoStack.addLast(current)
        committed = next
        return next
    }
}
