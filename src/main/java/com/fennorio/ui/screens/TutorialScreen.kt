/*
 * Provides a gray back label whose RowScope receiver lets it serve as a button's content lambda.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val backLabel: @Composable RowScope.() -> Unit = {
    Text("Back", color = Color.Gray, fontSize = 16.sp)
}

private val tutorialPages = listOf(
    TutorialPage(
        "Scan Your Reports",
        "Scan a medical report or prescription with your camera, or pick a photo or PDF.",
        "📄"
    ),
    TutorialPage(
        "Simple AI Explanations",
        "Read an easy explanation of your report from the AI, with estimated costs of medicines and tests.",
        "🤖"
    ),
    TutorialPage(
        "Medicine Reminders",
        "Set reminders for your medicines and chat with the AI assistant about your health questions.",
        "⏰"
    )
)

@Composable
fun TutorialScreen(onFinish: () -> Unit) {
    var page by remember { mutableIntStateOf(0) }
    val current = tutorialPages[page]
    val isLast = page == tutorialPages.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(current.icon, fontSize = 80.sp)
            Spacer(Modifier.height(24.dp))
            Text(
                current.title,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            Text(
                current.description,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }

        // Page indicator
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            tutorialPages.indices.forEach { i ->
                Box(
                    Modifier
                        .size(8.dp)
                        .background(if (i == page) Color(0xFFC62828) else Color.LightGray, CircleShape)
                )
            }
        }
        Spacer(Modifier.height(24.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (page > 0) {
                TextButton(onClick = { page-- }, content = backLabel)
            } else {
                Spacer(Modifier.size(1.dp))
            }
            Button(
                onClick = { if (isLast) onFinish() else page++ },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
            ) {
                Text(if (isLast) "Get Started" else "Next", color = Color.White)
            }
        }
    }
}
