/*
 * Shows the brand mark on the app's background for about a second, then reports that it is done
 * through onFinished, once per entry into composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.X0BrandIcon
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // rememberUpdatedState lets the effect, which starts only once, call whichever onFinished the
    // caller passed most recently, even if the caller recomposes with a new lambda during the
    // one-second wait.
    val finish by rememberUpdatedState(onFinished)
    // Keyed on Unit, the effect restarts only when the screen re-enters composition; if the screen
    // leaves composition before the delay ends, the coroutine is cancelled and finish is not
    // called.
    LaunchedEffect(Unit) {
        delay(1000)
        finish()
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            X0BrandIcon(size = 88.dp)
            // AppStartTest looks for this caption right after launch and expects it to be gone
            // once the login screen appears.
            Text(text = "考试成绩与付款申报", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}
