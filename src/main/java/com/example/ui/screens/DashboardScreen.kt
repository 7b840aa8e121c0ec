/*
 * The signed-in home: four pages behind LiquidGlassBottomDock. Home shows the profile and the
 * location consent hint, exams lists the exams and takes scores per subject for the selected one,
 * progress shows the latest record and reports its payment, and settings opens the password
 * change, switches biometric unlock and logs out. Every action goes out through the callbacks;
 * the only thing written here directly is the biometric opt-in.
 */
package com.example.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ExamDto
import com.example.data.repository.SubmissionOutcome
import com.example.data.security.SecureTokenManager
import com.example.ui.components.LiquidGlassBadge
import com.example.ui.components.LiquidGlassBottomDock
import com.example.ui.components.LiquidGlassButton
import com.example.ui.components.LiquidGlassCard
import com.example.ui.theme.StatusApproved
import com.example.ui.theme.StatusModifying
import com.example.ui.theme.StatusPaid
import com.example.ui.theme.StatusPending
import com.example.ui.theme.StatusRejected
import com.example.ui.theme.StatusReported
import com.example.ui.viewmodel.AuthUiState
import com.example.ui.viewmodel.ExamUiState
import com.example.ui.viewmodel.ProgressUiState

@Composable
fun DashboardScreen(
    authState: AuthUiState,
    examState: ExamUiState,
    progressState: ProgressUiState,
    onLoadExams: () -> Unit,
    onLoadProgress: () -> Unit,
    onSelectExam: (ExamDto) -> Unit,
    onSubmitScores: (examId: String, scores: Map<String, String>) -> Unit,
    onCloseExam: () -> Unit,
    onReportPayment: (recordId: String) -> Unit,
    onOpenChangePassword: () -> Unit,
    onLogout: () -> Unit,
    onRetryLocation: () -> Unit,
    onGrantLocationConsent: () -> Unit
) {
    var currentPage by rememberSaveable { mutableStateOf(0) }
    Box(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, top = 16.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when (currentPage) {
                0 -> HomePage(authState, onRetryLocation, onGrantLocationConsent)
                1 -> ExamsPage(examState, onLoadExams, onSelectExam, onSubmitScores, onCloseExam)
                2 -> ProgressPage(progressState, onLoadProgress, onReportPayment)
                else -> SettingsPage(onOpenChangePassword, onLogout)
            }
        }
        LiquidGlassBottomDock(
            currentPage = currentPage,
            onSelectPage = { currentPage = it },
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
        )
    }
}

@Composable
private fun PageTitle(text: String) {
    Text(text = text, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Line(text: String, color: Color = Color.White, size: Int = 14, weight: FontWeight = FontWeight.Normal) {
    Text(text = text, color = color, fontSize = size.sp, fontWeight = weight)
}

@Composable
private fun Spinner() {
    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
}

@Composable
private fun HomePage(authState: AuthUiState, onRetryLocation: () -> Unit, onGrantLocationConsent: () -> Unit) {
    // Whatever the answer, consent is recorded and the upload tried: a refusal comes back as the
    // upload's own hint, and the same button asks again.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onGrantLocationConsent()
        onRetryLocation()
    }
    PageTitle("你好，${authState.currentUserName ?: "同学"}")
    LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Line("学号：${authState.currentUserId ?: "-"}")
            Line("班级：${authState.currentUserClass ?: "-"}")
            Line("邮箱：${authState.currentUserEmail ?: "-"}")
        }
    }
    if (authState.locationUploadDone) {
        Line("本次登录位置已安全留档", StatusApproved, 13)
    }
    val hint = authState.missingLocationConsentHint
    if (hint != null || authState.isUploadingLocation) {
        LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                hint?.let { Line(it, size = 13) }
                if (authState.isUploadingLocation) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Spinner()
                        Line("正在上传登录位置...", size = 13)
                    }
                } else {
                    LiquidGlassButton(
                        onClick = {
                            locationLauncher.launch(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                            )
                        },
                        text = if (authState.locationConsentGiven) "重试上传位置" else "同意并上传位置"
                    )
                }
            }
        }
    }
}

@Composable
private fun ExamsPage(
    examState: ExamUiState,
    onLoadExams: () -> Unit,
    onSelectExam: (ExamDto) -> Unit,
    onSubmitScores: (String, Map<String, String>) -> Unit,
    onCloseExam: () -> Unit
) {
    LaunchedEffect(Unit) {
        if (examState.exams.isEmpty()) onLoadExams()
    }
    PageTitle("考试")
    val exam = examState.selectedExam
    if (exam == null) {
        if (examState.isLoading) Spinner()
        examState.errorMessage?.let {
            Line(it, StatusRejected, 13)
            LiquidGlassButton(onClick = onLoadExams, text = "重新加载")
        }
        examState.exams.forEach { item ->
            LiquidGlassCard(modifier = Modifier.fillMaxWidth(), onClick = { onSelectExam(item) }) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Line(item.name, size = 16, weight = FontWeight.Bold)
                    Line(item.subjects.joinToString("、"), Color.White.copy(alpha = 0.75f), 12)
                }
            }
        }
        return
    }

    val scores = remember(exam.id) { mutableStateMapOf<String, String>() }
    LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Line(exam.name, size = 16, weight = FontWeight.Bold)
            exam.subjects.forEach { subject ->
                OutlinedTextField(
                    value = scores[subject] ?: "",
                    onValueChange = { scores[subject] = it },
                    label = { Text(subject) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = Color.White,
                        unfocusedBorderColor = Color(0x73FFFFFF),
                        focusedLabelColor = Color.White,
                        unfocusedLabelColor = Color(0xB3FFFFFF)
                    ),
                    modifier = Modifier.fillMaxWidth().testTag("score_$subject")
                )
            }
            if (examState.isSubmitting) {
                Spinner()
            } else {
                LiquidGlassButton(
                    onClick = { onSubmitScores(exam.id, exam.subjects.associateWith { scores[it] ?: "" }) },
                    text = "提交成绩"
                )
            }
            examState.submitMessage?.let { Line(it, StatusRejected, 13) }
            when (val outcome = examState.outcome) {
                is SubmissionOutcome.Created ->
                    Line("成绩提交成功（记录 ${outcome.data.id}）", StatusApproved, 13, FontWeight.SemiBold)
                is SubmissionOutcome.AlreadySubmitted ->
                    Line(
                        "本场考试已提交过成绩" + (outcome.record?.takeIf { it.examId == exam.id }?.let { "（记录 ${it.id}）" } ?: ""),
                        StatusPending, 13, FontWeight.SemiBold
                    )
                is SubmissionOutcome.TimeoutRecovered ->
                    Line("网络中断，但成绩已送达（记录 ${outcome.record.id}）", StatusApproved, 13, FontWeight.SemiBold)
                null -> {}
            }
            LiquidGlassButton(onClick = onCloseExam, text = "关闭", isPrimary = false)
        }
    }
}

@Composable
private fun ProgressPage(progressState: ProgressUiState, onLoadProgress: () -> Unit, onReportPayment: (String) -> Unit) {
    LaunchedEffect(Unit) { onLoadProgress() }
    PageTitle("进度")
    if (progressState.isLoading) Spinner()
    val record = progressState.record
    if (record == null) {
        if (!progressState.isLoading) Line("暂无成绩记录", size = 13)
    } else {
        LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Line(record.examName ?: record.examId, size = 16, weight = FontWeight.Bold)
                    val (label, color) = when (record.status) {
                        "approved" -> "已通过" to StatusApproved
                        "rejected" -> "已驳回" to StatusRejected
                        "modifying" -> "修改中" to StatusModifying
                        else -> "待审核" to StatusPending
                    }
                    LiquidGlassBadge(text = label, accentColor = color)
                }
                record.scores.forEach { (subject, score) -> Line("$subject：$score", size = 13) }
                Line("金额：${record.price?.let { "¥$it" } ?: "待定"}", size = 13)
                val (payLabel, payColor) = when (record.paymentStatus) {
                    "paid" -> "已到账" to StatusPaid
                    "reported" -> "已申报付款" to StatusReported
                    else -> "未付款" to Color.White
                }
                Line("付款状态：$payLabel", payColor, 13, FontWeight.SemiBold)
                if (progressState.isReporting) {
                    Spinner()
                } else if (record.status == "approved" && !record.price.isNullOrBlank() && record.paymentStatus == "unpaid") {
                    LiquidGlassButton(onClick = { onReportPayment(record.id) }, text = "申报付款")
                }
            }
        }
    }
    progressState.reportSuccessMessage?.let { Line(it, StatusApproved, 13) }
    progressState.errorMessage?.let { Line(it, StatusRejected, 13) }
}

@Composable
private fun SettingsPage(onOpenChangePassword: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val tokenManager = remember { SecureTokenManager(context.applicationContext) }
    var biometricEnabled by remember { mutableStateOf(tokenManager.isBiometricEnabled()) }
    PageTitle("设置")
    LiquidGlassButton(onClick = onOpenChangePassword, text = "修改密码", modifier = Modifier.fillMaxWidth())
    LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Line("生物识别解锁", weight = FontWeight.SemiBold)
                Line("下次打开应用时先验证指纹或面容", Color.White.copy(alpha = 0.75f), 11)
            }
            Switch(
                checked = biometricEnabled,
                onCheckedChange = {
                    tokenManager.setBiometricEnabled(it)
                    biometricEnabled = it
                },
                modifier = Modifier.testTag("biometric_switch")
            )
        }
    }
    LiquidGlassButton(onClick = onLogout, text = "退出登录", modifier = Modifier.fillMaxWidth(), isPrimary = false)
}
