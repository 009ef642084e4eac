/*
 * Shows a full-screen white splash in which a logo rises and fades in, then the app name appears,
 * then a tagline, and finally calls onTimeout. Three boolean flags drive everything: one
 * LaunchedEffect flips them in order with delays, and the animated values and AnimatedVisibility
 * blocks read them to run their transitions. Leaving the screen is up to the caller's onTimeout,
 * which is reached about 2.8 seconds after first composition.
 */
package com.fennorio.ui.screens

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fennorio.R
import kotlinx.coroutines.delay

@SuppressLint("LocalContextResourceReadCalled")
@Composable
fun AppSplashScreen(
    onTimeout: () -> Unit
) {
    // Each flag only ever goes from false to true; startLogoAnim feeds both logoOffset and
    // logoAlpha, so the logo moves and fades in together.
    var startLogoAnim by remember { mutableStateOf(false) }
    var showText by remember { mutableStateOf(false) }
    var showTagline by remember { mutableStateOf(false) }

    // Animation states
    val logoOffset by animateDpAsState(
        targetValue = if (startLogoAnim) 0.dp else 60.dp,
        animationSpec = tween(
            durationMillis = 800,
            easing = FastOutSlowInEasing
        ),
        label = "logoOffset"
    )

    // Shares the 800 ms length of the offset animation, so the logo climbs 60 dp to 0 dp while
    // going from invisible to opaque.
    val logoAlpha by animateFloatAsState(
        targetValue = if (startLogoAnim) 1f else 0f,
        animationSpec = tween(durationMillis = 800),
        label = "logoAlpha"
    )

    // Keyed on Unit, so the sequence runs once when the splash enters composition and is not
    // restarted by recomposition. If the splash leaves composition early, the coroutine is
    // cancelled and onTimeout is never called. Timeline: logo starts at 0 ms, name at 700 ms
    // (before the logo finishes at 800 ms), tagline at 1300 ms, onTimeout at 2800 ms.
    LaunchedEffect(Unit) {
        startLogoAnim = true
        delay(700)
        showText = true
        delay(600)
        showTagline = true
        delay(1500)
        onTimeout()
    }

    // Centers the 300 dp logo box vertically within the full screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Logo Section Container with both animations
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // offset moves the drawn image without changing its layout size, so the spacer and
                // text below stay put while the logo slides up.
                Image(
                    painter = painterResource(id = R.drawable.app_logo),
                    contentDescription = "App Logo",
                    modifier = Modifier
                        .offset(y = logoOffset)
                        .size(100.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .alpha(logoAlpha)
                )

                Spacer(modifier = Modifier.height(32.dp))

                // Animated App Name with constant height
                Column(
                    modifier = Modifier
                        .height(60.dp) // Constant height to prevent movement
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // initialOffsetY is in pixels, not dp, so the name starts 30 px low and slides
                    // up while fading in over 600 ms. The fixed 60 dp parent keeps the tagline
                    // from being pushed down when the name appears.
                    AnimatedVisibility(
                        visible = showText,
                        enter = fadeIn(
                            animationSpec = tween(600)
                        ) + slideInVertically(
                            animationSpec = tween(600, easing = FastOutSlowInEasing),
                            initialOffsetY = { 30 }
                        )
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "FennoRio",
                                style = MaterialTheme.typography.headlineLarge.copy(
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Animated Tagline with constant height
                Column(
                    modifier = Modifier
                        .height(30.dp) // Constant height to prevent movement
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The tagline only fades, over 800 ms from the 1300 ms mark, so it is fully
                    // shown at about 2100 ms and stays on screen about 700 ms before onTimeout.
                    AnimatedVisibility(
                        visible = showTagline,
                        enter = fadeIn(
                            animationSpec = tween(800)
                        )
                    ) {
                        Text(
                            text = "Your Medical Translation Assistant",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
