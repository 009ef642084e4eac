/*
 * Navigation route names. handleForcedLogout navigates using Screen.Login.name.
 */
package com.fennorio.ui

enum class Screen {
    Splash, Tutorial, Login, Registration, Home, Scan, Results, Payment, Reminders, Profile, Support, Chat, Admin
}
