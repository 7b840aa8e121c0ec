/*
 * Password change form, forced after a first sign-in or opened from the dashboard. It takes the
 * current password (the forced form may leave it empty, sent as null), the new one twice, and a
 * front-camera identity photo taken through CameraUtils; the permission onboarding comes first when
 * the camera is not allowed yet. Submitting hands all four to onSubmit; any edit clears the shown
 * messages through onClearMessages.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.camera.CameraUtils
import com.example.ui.camera.CapturedPhoto
import com.example.ui.components.LiquidGlassButton
import com.example.ui.components.LiquidGlassCard
import com.example.ui.theme.StatusApproved
import com.example.ui.theme.StatusRejected
import com.example.ui.viewmodel.AuthUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ChangePasswordScreen(
    state: AuthUiState,
    isForced: Boolean,
    onSubmit: (current: String?, new: String, confirm: String, photoDataUrl: String) -> Unit,
    onLogout: () -> Unit,
    onClearMessages: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<CapturedPhoto?>(null) }
    var photoError by remember { mutableStateOf<String?>(null) }
    var isCapturing by remember { mutableStateOf(false) }
    var showOnboarding by remember { mutableStateOf(false) }

    fun capture() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showOnboarding = true
            return
        }
        isCapturing = true
        photoError = null
        scope.launch {
            try {
                photo = CameraUtils.captureFrontPhoto(context, lifecycleOwner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                photoError = e.message ?: "拍摄失败，请重试"
            } finally {
                isCapturing = false
            }
        }
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = Color.White,
        unfocusedBorderColor = Color(0x73FFFFFF),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color(0xB3FFFFFF),
        cursorColor = Color.White
    )

    @Composable
    fun PasswordField(value: String, label: String, tag: String, onChange: (String) -> Unit) {
        OutlinedTextField(
            value = value,
            onValueChange = {
                onChange(it)
                onClearMessages()
            },
            label = { Text(label) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().testTag(tag)
        )
    }

    Box(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (showOnboarding) {
                CameraOnboardingScreen(onCameraGranted = {
                    showOnboarding = false
                    capture()
                })
                return@Column
            }
            Text(
                text = if (isForced) "首次登录，请先修改密码" else "修改密码",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (isForced) "修改完成后才能继续使用。" else "修改前需要拍摄前置摄像头身份留档照片。",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 13.sp
            )
            PasswordField(current, if (isForced) "当前密码（可留空）" else "当前密码", "current_password") { current = it }
            PasswordField(newPass, "新密码（8-128 位）", "new_password") { newPass = it }
            PasswordField(confirm, "确认新密码", "confirm_password") { confirm = it }

            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val taken = photo
                    if (taken != null) {
                        val thumbnail = remember(taken) {
                            BitmapFactory.decodeByteArray(taken.bytes, 0, taken.bytes.size).asImageBitmap()
                        }
                        Image(
                            bitmap = thumbnail,
                            contentDescription = "身份照片",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
                        )
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = if (taken != null) "身份照片已拍摄" else "尚未拍摄身份照片",
                            color = Color.White,
                            fontSize = 13.sp
                        )
                        if (isCapturing) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            LiquidGlassButton(
                                onClick = {
                                    onClearMessages()
                                    capture()
                                },
                                text = if (taken != null) "重新拍摄" else "拍摄身份照片",
                                isPrimary = false
                            )
                        }
                    }
                }
            }
            photoError?.let { Text(text = it, color = StatusRejected, fontSize = 12.sp) }
            state.errorMessage?.let { Text(text = it, color = StatusRejected, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            state.successMessage?.let { Text(text = it, color = StatusApproved, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }

            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = Color.White)
            } else {
                LiquidGlassButton(
                    onClick = { onSubmit(current.ifEmpty { null }, newPass, confirm, photo?.dataUrl ?: "") },
                    text = "确认修改",
                    modifier = Modifier.fillMaxWidth()
                )
            }
            LiquidGlassButton(onClick = onLogout, text = "退出登录", modifier = Modifier.fillMaxWidth(), isPrimary = false)
        }
    }
}
