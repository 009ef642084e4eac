/*
 * Hosts the app's single Compose screen and wraps it in a crash-report loop. The handler installed
 * in onCreate saves an uncaught exception's stack trace under "last_crash" in the private
 * "fennorio_prefs" file, then kills the process. On the next launch that key is read once. If it
 * is set, the trace is shown with a button that removes it and recreates the activity. Otherwise
 * the main app UI is shown, themed by the "is_dark_theme" preference, which is watched live for
 * changes.
 */
package com.fennorio

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Process
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fennorio.ui.FennoRioApp
import com.fennorio.ui.theme.FennoRioTheme
import kotlin.system.exitProcess

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Persist the crash trace so it can be shown on the next launch
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            val stackTrace = Log.getStackTraceString(throwable)
            val prefs = getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE)
            // commit writes synchronously, so the trace reaches storage before the process is
            // killed on the next line; an asynchronous apply could be lost.
            prefs.edit().putString("last_crash", stackTrace).commit()
            Process.killProcess(Process.myPid())
            exitProcess(1)
        }
        super.onCreate(savedInstanceState)
        // Read once per activity creation, before composition; later writes to this key don't
        // change the screen until the activity is recreated.
        val lastCrash = getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE).getString("last_crash", null)
        setContent {
            val prefs = getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE)
            // Defaults to dark when the preference has never been set.
            var isDarkTheme by remember { mutableStateOf(prefs.getBoolean("is_dark_theme", true)) }
            // Keyed on Unit, so the listener is registered once when this enters composition and
            // removed when it leaves, keeping the theme in sync with writes made elsewhere.
            DisposableEffect(Unit) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs, key ->
                    if (key == "is_dark_theme") isDarkTheme = sharedPrefs.getBoolean(key, true)
                }
                prefs.registerOnSharedPreferenceChangeListener(listener)
                onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            }

            FennoRioTheme(darkTheme = isDarkTheme) {
                // Strictly greater than 600dp, so a screen exactly 600dp wide is not treated as a
                // tablet and keeps its bars.
                val isTablet = LocalConfiguration.current.screenWidthDp > 600
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (lastCrash != null) {
                        Column(modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                            Text("APP CRASHED PREVIOUSLY!", color = Color.Red, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            Text(lastCrash, modifier = Modifier.padding(bottom = 24.dp), color = MaterialTheme.colorScheme.onBackground)
                            // apply updates the in-memory preferences at once, so the recreated
                            // activity reads null for "last_crash" and shows the app.
                            Button(onClick = {
                                getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE).edit().remove("last_crash").apply()
                                recreate()
                            }) { Text("Clear Crash & Reload") }
                        }
                    } else {
                        FennoRioApp(hideBars = isTablet)
                    }
                }
            }
        }
    }
}
