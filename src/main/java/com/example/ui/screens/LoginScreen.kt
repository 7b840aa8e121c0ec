/*
 * Renders a login form for a six-digit numeric user ID and a password, and passes the entered
 * values to onLoginClick. Local state holds the typed text, the password visibility and the
 * remember-me flag. AuthUiState supplies the saved ID, the loading flag and the error message,
 * which drive the banner, the shake and the button. The ID is typed into an invisible text field,
 * and its text is mirrored into six drawn boxes; filling all six moves focus to the password
 * field. Submission requires exactly six digits and a non-empty password. The entrance, shake and
 * cursor animations are Animatable or infinite-transition values that the column's modifiers read.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.X0BrandIcon
import com.example.ui.components.liquidGlassSurface
import com.example.ui.viewmodel.AuthUiState
import kotlin.math.roundToInt

/**
 * The caller learns about user actions only through the callbacks. onClearError fires on any
 * accepted edit while an error message is present, so the error clears as soon as the user starts
 * correcting the input.
 */
@Composable
fun LoginScreen(
    uiState: AuthUiState,
    onLoginClick: (userId: String, password: String, rememberMe: Boolean) -> Unit,
    onClearError: () -> Unit,
    onCheckServerStatus: () -> Unit = {}
) {
    // Seeded from savedUserId only on first composition, because remember ignores later changes.
    // If the saved ID arrives after that, the effect keyed on savedUserId below fills it in.
    var userId by remember { mutableStateOf(uiState.savedUserId ?: "") }
    var password by remember { mutableStateOf("") }
    // Local copy of the remember-me preference. Toggling it changes nothing upstream until it is
    // passed along with a login attempt.
    var rememberMe by remember { mutableStateOf(uiState.isRememberMe) }
    var passwordVisible by remember { mutableStateOf(false) }

    val localFocusManager = LocalFocusManager.current

    // 启动登录提交动作
    val performLogin = {
        localFocusManager.clearFocus()
        if (userId.length == 6 && password.isNotEmpty()) {
            // Focus is cleared before the check, so the keyboard is dismissed even when the input
            // is incomplete and nothing is sent. For example, with a five-digit ID a click only
            // hides the keyboard.
            onLoginClick(userId, password, rememberMe)
        }
    }

    // 自定义焦点控制器
    val idFocusRequester = remember { FocusRequester() }
    // The ID requester targets the hidden field, so tapping the box row opens the numeric
    // keyboard. The password requester is used to jump ahead once six digits are entered or Next
    // is pressed.
    val passwordFocusRequester = remember { FocusRequester() }

    // ===== 高级入场动画状态机 =====
    val contentAlpha = remember { Animatable(0f) }
    // The entrance starts at 92% size, so the form grows into place once the fade-in has finished.
    val contentScale = remember { Animatable(0.92f) }
    // Starts 32 units below rest. This value and the shake value are rounded into an IntOffset, so
    // they are pixels, not dp.
    val contentOffsetY = remember { Animatable(32f) }

    // 错误抖动动画状态机
    val shakeOffset = remember { Animatable(0f) }

    // ===== 自定义数字光标闪烁引擎 =====
    val infiniteTransition = rememberInfiniteTransition(label = "cursor")
    // Alpha swings from 1 down to 0.2 over 550 ms and back again, so one full blink takes 1100 ms.
    // Only an empty current ID box draws the bar that uses it.
    val cursorAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(550, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "cursor_blink"
    )

    // 启动华丽入场过渡动画
    LaunchedEffect(Unit) {
        // The three animateTo calls suspend one after another. The 550 ms fade finishes before the
        // scale spring starts, and the scale spring settles before the upward slide begins; they
        // never run together.
        val smoothEase = CubicBezierEasing(0.16f, 1.0f, 0.3f, 1.0f)
        contentAlpha.animateTo(1f, tween(550, easing = smoothEase))
        contentScale.animateTo(1f, spring(dampingRatio = 0.82f, stiffness = 400f))
        contentOffsetY.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f))
    }

    // 监听到错误消息，触发左右剧烈晃动动效
    LaunchedEffect(uiState.errorMessage) {
        // Keyed on the message value, so a different message restarts the shake, while the same
        // text set again does not retrigger it. A null or empty message skips the shake entirely.
        if (!uiState.errorMessage.isNullOrEmpty()) {
            repeat(3) {
                // Three swings, each 10 pixels right then 10 pixels left at 45 ms per move,
                // followed by a 40 ms return to zero, for roughly 310 ms in total.
                shakeOffset.animateTo(10f, tween(45, easing = FastOutSlowInEasing))
                shakeOffset.animateTo(-10f, tween(45, easing = FastOutSlowInEasing))
            }
            shakeOffset.animateTo(0f, tween(40))
        }
    }

    // 自动携带已保存的用户 ID
    LaunchedEffect(uiState.savedUserId) {
        // Only fills an empty field, so an ID the user has already started typing is never
        // overwritten when the saved value arrives late.
        if (uiState.savedUserId != null && userId.isEmpty()) {
            userId = uiState.savedUserId
        }
    }

    // Scaffold insets are zeroed so the inner Box can apply status bar, navigation bar and
    // keyboard padding itself. This keeps the centered form above the on-screen keyboard.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(innerPadding)
                .imePadding(),
            contentAlignment = Alignment.Center
        ) {
            // Width is capped at 380 dp, and the column scrolls when the keyboard leaves too
            // little height. Alpha, scale and offset come after the padding, so they move the
            // whole padded block. The lambda form of offset takes x from the shake and y from the
            // entrance slide at placement time.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 380.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .alpha(contentAlpha.value)
                    .scale(contentScale.value)
                    .offset { IntOffset(shakeOffset.value.roundToInt(), contentOffsetY.value.roundToInt()) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                X0BrandIcon(size = 48.dp)

                Spacer(Modifier.height(18.dp))

                // Read once so that visibility and text agree. After the message clears, the
                // banner fades out showing empty text through the ?: fallback.
                val displayError = uiState.errorMessage
                // Enters with a 250 ms fade while sliding down from 12 pixels above its place, and
                // exits with a 200 ms fade only.
                AnimatedVisibility(
                    visible = !displayError.isNullOrEmpty(),
                    enter = fadeIn(tween(250)) + slideInVertically(initialOffsetY = { -12 }),
                    exit = fadeOut(tween(200))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .liquidGlassSurface(
                                shape = RoundedCornerShape(10.dp),
                                surface = Brush.verticalGradient(
                                    listOf(
                                        Color(0x4AF87171),
                                        Color(0x20F87171)
                                    )
                                ),
                                5.dp,
                                10.dp
                            )
                            .border(1.dp, Color(0xB3FCA5A5), RoundedCornerShape(10.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text = displayError ?: "",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // 6位账号输入框
                Text(
                    text = "6位账号",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )

                // Clicks anywhere on the box row are routed to the hidden field, with no ripple.
                // An exception from requestFocus is caught and ignored, so the tap then simply
                // does nothing.
                val idBoxesInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = idBoxesInteractionSource,
                            indication = null,
                            onClick = {
                                try {
                                    idFocusRequester.requestFocus()
                                } catch (e: Exception) {}
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // TextField选区控制
                    var idFieldValue by remember { mutableStateOf(TextFieldValue(userId, TextRange(userId.length))) }

                    // 外部修改账号时同步输入框内容
                    LaunchedEffect(userId) {
                        // Runs whenever userId changes, but rewrites the field only when the text
                        // differs, placing the caret at the end. Typing already sets both values
                        // together, so this only acts on changes from outside the field, such as
                        // the saved ID being filled in.
                        if (idFieldValue.text != userId) {
                            idFieldValue = TextFieldValue(userId, TextRange(userId.length))
                        }
                    }

                    // This 1 dp, fully transparent field owns keyboard input and the selection
                    // with a transparent cursor. The six boxes below only draw userId.
                    BasicTextField(
                        value = idFieldValue,
                        onValueChange = { newFieldVal ->
                            if (newFieldVal.text.length <= 6 && newFieldVal.text.all { it.isDigit() }) {
                                // An edit is applied only if the whole new text is at most six
                                // characters, all digits. Otherwise it is dropped and the field
                                // keeps its old value; for example, pasting "12a" or a seven-digit
                                // string changes nothing.
                                idFieldValue = newFieldVal
                                userId = newFieldVal.text
                                // Any accepted edit clears a shown error, which also starts the
                                // banner's fade-out.
                                if (uiState.errorMessage != null) onClearError()
                                // Reaching the sixth digit moves focus straight to the password
                                // field, the same as pressing Next on the keyboard.
                                if (newFieldVal.text.length == 6) {
                                    try { passwordFocusRequester.requestFocus() } catch (e: Exception) {}
                                }
                            }
                        },
                        modifier = Modifier
                            .size(1.dp)
                            .alpha(0f)
                            .focusRequester(idFocusRequester)
                            .testTag("user_id_input"),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = {
                                try { passwordFocusRequester.requestFocus() } catch (e: Exception) {}
                            }
                        ),
                        cursorBrush = SolidColor(Color.Transparent)
                    )

                    // 前方可视化框渲染引擎
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each box derives its look from userId. With "123", boxes 0 to 2 show
                        // digits, box 3 is current and shows the blinking bar, and boxes 4 and 5
                        // stay empty. At six digits no box is current.
                        repeat(6) { i ->
                            val char = userId.getOrNull(i)
                            val isCurrent = i == userId.length && userId.length < 6
                            val hasChar = char != null

                            // In both color choices, current takes priority over filled, and each
                            // change springs rather than jumps. The index in the label keeps the
                            // six boxes' animations distinct.
                            val boxBorderColor by animateColorAsState(
                                targetValue = when {
                                    isCurrent -> Color.White
                                    hasChar -> Color(0xF0FFFFFF)
                                    else -> Color(0x66FFFFFF)
                                },
                                animationSpec = spring(stiffness = 400f),
                                label = "box_border_$i"
                            )
                            // The background fill is brightest for the current box, dimmer for
                            // filled boxes and faintest for empty ones. It is passed as a two-stop
                            // gradient of the same color, so the fill is flat.
                            val boxBgColor by animateColorAsState(
                                targetValue = when {
                                    isCurrent -> Color(0x45FFFFFF)
                                    hasChar -> Color(0x35FFFFFF)
                                    else -> Color(0x20FFFFFF)
                                },
                                animationSpec = spring(stiffness = 400f),
                                label = "box_bg_$i"
                            )

                            // The boxes share the row width equally and stay square; the current
                            // box gets a thicker 1.5 dp border.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .liquidGlassSurface(
                                        shape = RoundedCornerShape(8.dp),
                                        surface = Brush.verticalGradient(listOf(boxBgColor, boxBgColor)),
                                        4.dp,
                                        8.dp
                                    )
                                    .border(if (isCurrent) 1.5.dp else 1.dp, boxBorderColor, RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // A filled box shows its digit in a monospace font so all six look
                                // alike. An empty current box shows the cursor bar instead, and
                                // other empty boxes stay blank.
                                if (hasChar) {
                                    Text(
                                        text = char.toString(),
                                        color = Color.White,
                                        fontSize = 19.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace
                                    )
                                } else if (isCurrent) {
                                    Box(
                                        modifier = Modifier
                                            .width(2.dp)
                                            .height(18.dp)
                                            .alpha(cursorAlpha)
                                            .background(Color.White, CircleShape)
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 登录密码输入框
                Text(
                    text = "登录密码",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )

                // Edits clear any shown error here too. The keyboard's Done action repeats the
                // button's not-loading, six-digit and non-empty check before calling performLogin,
                // so Done while a login runs or on an incomplete form does not even clear focus.
                // Masking changes only how the text is displayed, never the stored password.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        if (uiState.errorMessage != null) onClearError()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(passwordFocusRequester)
                        .testTag("password_input"),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    placeholder = {
                        Text(text = "请输入密码")
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (!uiState.isLoading && userId.length == 6 && password.isNotEmpty()) performLogin()
                        }
                    ),
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon and its description reflect the current state: the
                            // crossed-out eye appears while the password is shown in plain text.
                            Icon(
                                imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (passwordVisible) "隐藏" else "显示",
                                tint = Color.White
                            )
                        }
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0x30FFFFFF),
                        unfocusedContainerColor = Color(0x20FFFFFF),
                        cursorColor = Color.White,
                        focusedBorderColor = Color.White,
                        unfocusedBorderColor = Color(0x73FFFFFF)
                    )
                )

                Spacer(Modifier.height(12.dp))

                // 极简记住账号组件
                val rememberMeInteractionSource = remember { MutableInteractionSource() }
                // Tapping anywhere on the row toggles rememberMe, with no ripple. The small box
                // turns solid white with a dark check mark when the flag is on.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = rememberMeInteractionSource,
                            indication = null
                        ) { rememberMe = !rememberMe }
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .border(1.2.dp, if (rememberMe) Color.White else Color(0x99FFFFFF), RoundedCornerShape(5.dp))
                            .background(if (rememberMe) Color.White else Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        if (rememberMe) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = Color(0xFF0F172A)
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "记住账号",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                Spacer(Modifier.height(16.dp))

                // 登录主按钮
                val isEnabled = !uiState.isLoading && userId.length == 6 && password.isNotEmpty()
                // Enabled only when not loading and the same six-digit, non-empty condition holds.
                // performLogin still checks the input again on click before calling onLoginClick.
                Button(
                    onClick = { performLogin() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .testTag("login_button"),
                    enabled = isEnabled,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF0F172A),
                        disabledContainerColor = Color(0x40FFFFFF),
                        disabledContentColor = Color(0x80FFFFFF)
                    )
                ) {
                    // While loading, the button is disabled yet shows a spinner and dark label
                    // drawn over the disabled container color.
                    if (uiState.isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color(0xFF0F172A),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "登录中...",
                            color = Color(0xFF0F172A),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        // The label color follows isEnabled: dark on the white container when
                        // enabled, and translucent white when the input is incomplete.
                        Text(
                            text = "登 录",
                            color = if (isEnabled) Color(0xFF0F172A) else Color.White.copy(alpha = 0.6f),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Static footer with an icon and a line of text. It has no click handling and does
                // not depend on any state.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Shield,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "安全登录与设备验证",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // Server status from the last check: checking, the measured latency, or
                // unreachable. A tap runs the check again.
                val serverStatus = when {
                    uiState.isCheckingServer -> "正在检测服务器连接..."
                    uiState.serverLatencyMs != null -> "服务器在线 · 延迟 ${uiState.serverLatencyMs} ms"
                    else -> "服务器无法连接 · 点击重试"
                }
                Text(
                    text = serverStatus,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clickable(enabled = !uiState.isCheckingServer) { onCheckServerStatus() }
                        .padding(6.dp)
                        .testTag("server_status")
                )
            }
        }
    }
}
