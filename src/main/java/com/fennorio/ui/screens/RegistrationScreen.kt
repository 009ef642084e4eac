/*
 * Collects a name, email and password, checks that none is blank, and then creates a Firebase
 * account, sets its display name and reports the trimmed name and email to onRegistrationSuccess.
 * The isRegistering flag disables the button while the Firebase call runs. errorMessage holds
 * either the blank-field message or the failure text, and it is shown under the button.
 */
package com.fennorio.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.fennorio.ui.translate

@Composable
fun RegistrationScreen(
    onRegistrationSuccess: (name: String, email: String) -> Unit,
    onNavigateToLogin: () -> Unit
) {
    val context = LocalContext.current
    // Read once, when the screen first composes, because remember has no key; a later change to
    // the stored language is not seen until the screen is composed again. The elvis covers
    // getString returning null.
    val lang = remember {
        context.getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE)
            .getString("selected_language", "English") ?: "English"
    }

    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // While true, the button is disabled, so a second tap can't start another account creation.
    var isRegistering by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Create Account",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))
        AuthTextField(name, { name = it }, "Name")
        Spacer(Modifier.height(8.dp))
        AuthTextField(email, { email = it }, "Email")
        Spacer(Modifier.height(8.dp))
        AuthTextField(password, { password = it }, "Password", isPassword = true)
        Spacer(Modifier.height(16.dp))
        // Blank checks run on the untrimmed text, but Firebase gets the trimmed email, and the
        // password is sent exactly as typed, spaces included.
        Button(
            onClick = {
                if (name.isBlank() || email.isBlank() || password.isBlank()) {
                    errorMessage = "Please fill all fields"
                } else {
                    // Clears any earlier message before the new attempt starts.
                    errorMessage = null
                    isRegistering = true
                    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email.trim(), password)
                        .addOnSuccessListener { result ->
                            isRegistering = false
                            // Skipped when result.user is null; the profile update is not awaited,
                            // so onRegistrationSuccess runs before it finishes.
                            result.user?.updateProfile(
                                UserProfileChangeRequest.Builder().setDisplayName(name.trim()).build()
                            )
                            onRegistrationSuccess(name.trim(), email.trim())
                        }
                        .addOnFailureListener { e ->
                            isRegistering = false
                            // Firebase's own message is shown when it has one, otherwise the fixed
                            // fallback.
                            errorMessage = e.message ?: "Registration failed"
                        }
                }
            },
            enabled = !isRegistering,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Only this label goes through translate; the title, field labels and sign-in link
            // stay as fixed English.
            Text("Verify & Register".translate(lang), color = Color.White)
        }
        errorMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFC62828))
        }
        TextButton(onClick = onNavigateToLogin) {
            Text("Already have an account? Sign In", color = MaterialTheme.colorScheme.onBackground)
        }
    }
}
