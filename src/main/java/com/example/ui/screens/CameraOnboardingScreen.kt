/*
 * Asks for the camera and location permissions before the identity photo. It lists both as tiles,
 * asks for them with one button, shows a warning banner while either is refused, and goes on
 * through onCameraGranted once the camera is allowed (at once when both are).
 */
package com.example.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.LiquidGlassBadge
import com.example.ui.components.LiquidGlassButton
import com.example.ui.components.LiquidGlassCard

@Composable
fun LiquidPermissionTile(
    iconVector: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    requirementLabel: String,
    requirementColor: Color,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(iconTint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(iconVector, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(text = subtitle, color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        LiquidGlassBadge(text = requirementLabel, accentColor = requirementColor)
    }
}

@Composable
fun CameraOnboardingScreen(onCameraGranted: () -> Unit) {
    var cameraGranted by remember { mutableStateOf(false) }
    var anyRefused by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        cameraGranted = result[Manifest.permission.CAMERA] == true
        anyRefused = result.values.any { !it }
        if (cameraGranted && !anyRefused) onCameraGranted()
    }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "开启必要服务权限", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        LiquidGlassCard(
            modifier = Modifier.fillMaxWidth(),
            content = CameraOnboardingContent.permissionTiles
        )
        AnimatedVisibility(
            visible = anyRefused,
            content = CameraOnboardingContent.deniedPermissionBanner
        )
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LiquidGlassButton(
                onClick = {
                    launcher.launch(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                },
                text = "授权相机与定位",
                modifier = Modifier.fillMaxWidth()
            )
            if (cameraGranted) {
                LiquidGlassButton(onClick = onCameraGranted, text = "继续拍摄身份照片", modifier = Modifier.fillMaxWidth(), isPrimary = false)
            }
        }
    }
}
