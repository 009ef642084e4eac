/*
 * Shows the edit tutorial dialog when the saved flag in private preferences is not yet set.
 */
package com.fennorio.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

fun checkEditTutorial(
    context: Context,
    showTutorialDialog: MutableState<Boolean>
) {
    val prefs = context.getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE)
    // A missing key reads as unseen; this function never clears the state or writes the flag.
    val showTutorial = !prefs.getBoolean("has_seen_edit_tutorial", false)
    if (showTutorial) {
        showTutorialDialog.value = true
    }
}
