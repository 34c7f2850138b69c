package com.galvivo.authv4

import android.app.AlertDialog
import com.galvivo.HiveActivity
import com.galvivo.R

/**
 * The dialogs that settle a connect conflict: a plain alert that lists each player's id and the data the game
 * gives for it (a map, whose nested `game_data` map is listed entry by entry).
 */
internal object ConflictDialog {
    /** Offers both players; the one the user picks goes to [onSelect], closing the dialog to [onCancel]. */
    fun showSelection(currentPlayerId: Long, currentPlayerData: Map<String, Any>?, otherPlayerId: Long,
                      otherPlayerData: Map<String, Any>?, onSelect: (Long) -> Unit, onCancel: () -> Unit) {
        // Sections are separated by a blank line: the prompt, then the current player's block,
        // then the other player's.
        val activity = HiveActivity.recentActivity
        val message = listOf(
            activity.getString(R.string.hive_authv4_conflict_selection_message),
            describe(activity.getString(R.string.hive_authv4_conflict_current_player, currentPlayerId), currentPlayerData),
            describe(activity.getString(R.string.hive_authv4_conflict_other_player, otherPlayerId), otherPlayerData),
        ).joinToString("\n\n")
        // The positive button always picks the current player and the negative button the other.
        // Back or a tap outside cancels the dialog and goes to onCancel. A button press dismisses
        // the dialog without cancelling it, so onCancel is not called then.
        AlertDialog.Builder(activity)
            .setTitle(R.string.hive_authv4_conflict_title)
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.hive_authv4_conflict_current_player, currentPlayerId)) { _, _ -> onSelect(currentPlayerId) }
            .setNegativeButton(activity.getString(R.string.hive_authv4_conflict_other_player, otherPlayerId)) { _, _ -> onSelect(otherPlayerId) }
            .setOnCancelListener { onCancel() }
            .show()
    }

    /** Shows the other player only; switching to it goes to [onSwitch], keeping the current one (or closing) to [onKeep]. */
    fun showSingle(otherPlayerId: Long, otherPlayerData: Map<String, Any>?, onSwitch: () -> Unit, onKeep: () -> Unit) {
        val activity = HiveActivity.recentActivity
        val message = activity.getString(R.string.hive_authv4_conflict_single_message) + "\n\n" +
            describe(activity.getString(R.string.hive_authv4_conflict_other_player, otherPlayerId), otherPlayerData)
        // Back or a tap outside also counts as keeping, so every way out reaches exactly one of
        // the two callbacks.
        AlertDialog.Builder(activity)
            .setTitle(R.string.hive_authv4_conflict_title)
            .setMessage(message)
            .setPositiveButton(R.string.hive_authv4_conflict_switch) { _, _ -> onSwitch() }
            .setNegativeButton(R.string.hive_authv4_conflict_keep) { _, _ -> onKeep() }
            .setOnCancelListener { onKeep() }
            .show()
    }

    private fun describe(title: String, data: Map<String, Any>?): String {
        val lines = mutableListOf(title)
        // Null data gives only the title line. A map value is flattened: its own key is dropped
        // and its entries are indented, so {"game_data": {"level": 3}} gives "  level: 3".
        data?.forEach { (key, value) ->
            if (value is Map<*, *>) value.forEach { (innerKey, innerValue) -> lines.add("  $innerKey: $innerValue") }
            else lines.add("  $key: $value")
        }
        return lines.joinToString("\n")
    }
}
