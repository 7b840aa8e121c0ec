/*
 * Shows a lock screen that asks for biometric authentication and reports the result back to its
 * caller through callbacks. The local function triggerBiometric is the only entry point to
 * authentication. It runs once when the screen enters composition, and again whenever the icon or
 * the retry button is tapped. Each run checks availability, then either opens the system prompt or
 * writes a message into authError. authError is the one piece of state shared between the prompt
 * callbacks and the UI: when it is non-empty, a fading error banner is shown. The header text is
 * built from the user name and id in authUiState.
 */
package com.example.ui.screens

import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.example.ui.components.liquidGlassSurface
import com.example.ui.security.BiometricAuthManager
import com.example.ui.security.BiometricAvailability
import com.example.ui.viewmodel.AuthUiState

/**
 * onUnlocked is called only from the prompt's success callback. onUsePasswordLogin is wired
 * directly to the outlined button, so any navigation away from this screen is up to the caller.
 */
@Composable
fun BiometricLockScreen(
    authUiState: AuthUiState,
    onUnlocked: () -> Unit,
    onUsePasswordLogin: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same context is used both for the FragmentActivity cast and for the availability check.
    val context = LocalContext.current
    // BiometricPrompt 需要 FragmentActivity，context 不是时为 null
    val activity = context as? FragmentActivity
    // Every path through triggerBiometric either sets authError or clears it, so the banner always
    // reflects the most recent attempt.
    var authError by remember { mutableStateOf<String?>(null) }
    // Remembered across recompositions; it starts as AVAILABLE and is overwritten on every trigger
    // that gets past the activity check.
    var availability by remember { mutableStateOf(BiometricAvailability.AVAILABLE) }

    // 触发生物验证
    fun triggerBiometric() {
        // This returns before the availability check, so a missing activity leaves availability at
        // its previous value and never opens a prompt.
        if (activity == null) {
            authError = "无法获取当前活动窗口，请使用密码登录"
            return
        }

        // 在验证前实时检测生物可用性状态
        val currentAvailability = BiometricAuthManager.checkAvailability(context)
        availability = currentAvailability

        when (currentAvailability) {
            BiometricAvailability.AVAILABLE -> {
                // Clearing first means an old message does not stay on screen while the new prompt
                // is showing.
                authError = null
                // The callbacks write to authError, which is Compose state, so each result
                // recomposes the banner. onSuccess clears the message before handing control to
                // onUnlocked. A non-matching attempt (onFailed) shows a fixed retry message
                // instead of closing the screen.
                BiometricAuthManager.authenticate(
                    activity = activity,
                    title = "生物安全验证",
                    subtitle = "请验证指纹或面容以进入系统",
                    negativeText = "使用密码登录",
                    onSuccess = {
                        authError = null
                        onUnlocked()
                    },
                    onError = { errorCode, errString ->
                        // 忽略用户取消和点击否定按钮的错误，用户通过按钮重新进入
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            // User cancellation; suppress error display
                        } else {
                            // errString is the CharSequence supplied by BiometricPrompt. It is
                            // converted to a String so it can be stored in state, which means
                            // codes such as lockout show the system's own wording.
                            authError = errString.toString()
                        }
                    },
                    onFailed = {
                        authError = "指纹或面容不匹配，请重试"
                    }
                )
            }
            // The when covers every BiometricAvailability value. None of the non-available
            // branches opens a prompt; they only set a message and leave the password button as
            // the way out.
            BiometricAvailability.NONE_ENROLLED -> {
                authError = "设备未录入指纹或锁屏密码，请使用账号密码登录"
            }
            BiometricAvailability.NO_HARDWARE -> {
                authError = "设备暂不支持生物硬件，请使用账号密码登录"
            }
            BiometricAvailability.UNSUPPORTED -> {
                authError = "当前设备不支持生物验证，请使用账号密码登录"
            }
        }
    }

    // 页面进入时自动触发一次验证
    LaunchedEffect(Unit) {
        // Because the key is Unit, this runs once each time the screen enters composition, not on
        // every recomposition. Leaving the screen and coming back triggers it again.
        triggerBiometric()
    }

    // 呼吸脉冲动画
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Scale goes from 1 to 1.025 over 1800 ms and back again in Reverse mode, so one full breath
    // lasts 3.6 s and repeats for as long as the screen is shown.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.025f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    // The transparent color lets whatever is drawn behind this composable show through. The test
    // tag lets UI tests find the screen.
    Surface(
        modifier = modifier.fillMaxSize().testTag("biometric_lock_screen"),
        color = Color.Transparent
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // widthIn caps the column at 320 dp even on wide screens, and verticalScroll keeps
            // every control reachable when the height is too small.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // 指纹图标，点击重新验证
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .liquidGlassSurface(
                            shape = RoundedCornerShape(50),
                            surface = Brush.verticalGradient(
                                listOf(
                                    Color(0x48FFFFFF),
                                    Color(0x18FFFFFF)
                                )
                            ),
                            refractionHeight = 8.dp,
                            refractionAmount = 14.dp
                        )
                        .border(1.5.dp, Color(0x99FFFFFF), CircleShape)
                        .clickable {
                            // A tap runs the same full check and prompt as the retry button.
                            triggerBiometric()
                        }
                        .scale(scale),
                    contentAlignment = Alignment.Center
                ) {
                    // The content description gives accessibility services a label for the icon,
                    // which is otherwise only a picture.
                    Icon(
                        imageVector = Icons.Default.Fingerprint,
                        contentDescription = "验证指纹",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White
                    )
                }

                Spacer(Modifier.height(18.dp))

                Text(
                    text = "快捷安全验证",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(6.dp))

                // Blank strings count as absent. For example, a name "N" with an id "2021001"
                // shows "N (2021001)". A name of "  " with the same id shows "学号: 2021001". With
                // neither one present, the generic label is used.
                val displayName = authUiState.currentUserName?.takeIf { it.isNotBlank() }
                val displayStudentId = authUiState.currentUserId?.takeIf { it.isNotBlank() }
                val welcomeText = when {
                    displayName != null && displayStudentId != null -> "$displayName ($displayStudentId)"
                    displayName != null -> displayName
                    displayStudentId != null -> "学号: $displayStudentId"
                    else -> "已登录账号"
                }

                Text(
                    text = welcomeText,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "请验证设备指纹或锁屏密码",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 12.sp
                )

                // 错误反馈
                AnimatedVisibility(
                    visible = !authError.isNullOrEmpty(),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Because authError is a delegated var it cannot be smart-cast, so let
                    // captures a non-null local for the Text.
                    authError?.let { error ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .liquidGlassSurface(
                                    shape = RoundedCornerShape(8.dp),
                                    surface = Brush.verticalGradient(
                                        listOf(
                                            Color(0x4CEF4444),
                                            Color(0x20EF4444)
                                        )
                                    ),
                                    refractionHeight = 4.dp,
                                    refractionAmount = 8.dp
                                )
                                .border(1.dp, Color(0x99FCA5A5), RoundedCornerShape(8.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = error,
                                color = Color.White,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))

                // Retrying runs the whole of triggerBiometric again, including the availability
                // check, not just the prompt.
                Button(
                    onClick = { triggerBiometric() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("biometric_retry_button"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF0F172A)
                    )
                ) {
                    Text(
                        text = "重新验证",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF080806)
                    )
                }

                Spacer(Modifier.height(10.dp))

                // This skips triggerBiometric and calls the caller's callback directly, so it
                // still works when the activity is missing or biometrics are unavailable.
                OutlinedButton(
                    onClick = onUsePasswordLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .testTag("biometric_logout_button"),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color(0x80FFFFFF))
                ) {
                    Text(
                        text = "使用账号密码登录",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White
                    )
                }
            }
        }
    }
}
