/*
 * When forceLogout is true, this shows a long toast, logs out through the view model, navigates to
 * Login and then resets the event so it triggers once.
 */
package com.fennorio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

fun handleForcedLogout(
    context: Context,
    viewModel: AppViewModel,
    navController: NavHostController,
    forceLogout: State<Boolean>
) {
    // Handle forced logout trigger
    if (forceLogout.value) {
        Toast.makeText(
            context, 
            "Logged out: Account accessed from another device.", 
            Toast.LENGTH_LONG
        ).show()
        viewModel.handleLogout()
        navController.navigate(Screen.Login.name) {
            // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to
            // screens reached before logout.
            popUpTo(0) { inclusive = true }
        }
        viewModel.resetLogoutEvent()
    }
}
