/*
 * Holds two fixed pieces of Compose UI for the camera onboarding screen as stored lambdas, so
 * callers can pass them as content without rebuilding them. The first lays out permission tiles in
 * a column. The second draws a glass-styled warning banner meant to be the body of an
 * AnimatedVisibility block. The object keeps no state: each lambda only reads constants and calls
 * LiquidPermissionTile and liquidGlassSurface.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.liquidGlassSurface

internal object CameraOnboardingContent {
    /**
     * spacedBy(12.dp) puts 12dp only between the tiles, not above the first or below the last.
     */
    val permissionTiles: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tiles appear in listing order, and both are labeled as required.
            LiquidPermissionTile(iconVector = Icons.Default.QrCode, iconTint = Color(0xFF38BDF8), title = "相机服务权限", subtitle = "用于考试安全人脸核验、准考证核对与拍照留档", requirementLabel = "必需", requirementColor = Color(0xFFE0F2FE),)
            LiquidPermissionTile(iconVector = Icons.Default.LocationOn, iconTint = Color(0xFFA855F7), title = "位置服务权限", subtitle = "用于考场环境合规核验与设备安全登录审计", requirementLabel = "必需", requirementColor = Color(0xFFF3E8FF),)
        }
    }

    /**
     * The AnimatedVisibilityScope receiver means this lambda runs as AnimatedVisibility content,
     * so the banner enters and leaves with that block's visibility.
     */
    val deniedPermissionBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
        val shape = RoundedCornerShape(12.dp)
        val brush = Brush.linearGradient(listOf(Color(0x45F43F5E), Color(0x22F43F5E)))
        val modifier = Modifier.fillMaxWidth().padding(top = 14.dp).liquidGlassSurface(shape, brush, 5.dp, 10.dp)
        Box(modifier = modifier.border(BorderStroke(1.dp, Brush.linearGradient(listOf(Color(0xCCFDA4AF), Color(0x55FDA4AF)))), shape).padding(horizontal = 14.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
            // The text fills the banner width and is centered, so wrapped lines stay centered in
            // the banner.
            Text(text = "部分必要服务权限未开启，功能受限。请点击下方按钮重新授权或前往设置开启。", color = Color.White, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
    }
}
