package com.fennorio.ui.screens

import android.app.Activity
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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth
import com.fennorio.ui.translate

@Composable
fun LoginScreen(
    onLoginSuccess: (name: String, email: String, profileUri: String?) -> Unit,
    onRegisterClick: () -> Unit,
    isLoading: Boolean
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE) }
    val lang = remember { prefs.getString("selected_language", "English") ?: "English" }

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isSigningIn by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The terms must be accepted once before the app can be used.
    var showTerms by remember { mutableStateOf(!prefs.getBoolean("terms_accepted", false)) }
    var termsViewOnly by remember { mutableStateOf(false) }

    if (showTerms) {
        TermsDialog(
            onAccept = {
                prefs.edit().putBoolean("terms_accepted", true).apply()
                showTerms = false
            },
            onDecline = { (context as? Activity)?.finish() },
            viewOnly = termsViewOnly,
            onClose = { showTerms = false }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Welcome!".translate(lang),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))
        AuthTextField(email, { email = it }, "Email")
        Spacer(Modifier.height(8.dp))
        AuthTextField(password, { password = it }, "Password", isPassword = true)
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                if (email.isBlank() || password.isBlank()) {
                    errorMessage = "Please enter email and password"
                } else {
                    errorMessage = null
                    isSigningIn = true
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(email.trim(), password)
                        .addOnSuccessListener { result ->
                            isSigningIn = false
                            val user = result.user
                            onLoginSuccess(
                                user?.displayName ?: "",
                                user?.email ?: email.trim(),
                                user?.photoUrl?.toString()
                            )
                        }
                        .addOnFailureListener { e ->
                            isSigningIn = false
                            errorMessage = e.message ?: "Sign in failed"
                        }
                }
            },
            enabled = !isLoading && !isSigningIn,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Sign In".translate(lang), color = Color.White)
        }
        errorMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFC62828))
        }
        TextButton(onClick = onRegisterClick) {
            Text("Don't have an account? Register", color = MaterialTheme.colorScheme.onBackground)
        }
        TextButton(onClick = {
            termsViewOnly = true
            showTerms = true
        }) {
            Text("Terms of Service".translate(lang), color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/** One single-line field of the sign-in and registration forms. */
@Composable
internal fun AuthTextField(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
