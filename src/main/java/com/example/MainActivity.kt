/*
 * Hosts the app's root composable. It builds three view models over one repository, collects their
 * UI states, and picks exactly one screen from a fixed order of conditions. Local flags for
 * splash, biometric unlock and voluntary password change take part in that order alongside the
 * auth state. Screen callbacks either flip those flags or call the view models, and the resulting
 * state change recomposes and reselects the screen. Each switch animates through AnimatedContent
 * with a transition chosen from the old and new screen, and a side effect recolours the system
 * bars on every recomposition.
 */
package com.example

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.api.ApiClient
import com.example.data.repository.X0Repository
import com.example.ui.components.LiquidGlassContainer
import com.example.ui.screens.AccountSuspendedScreen
import com.example.ui.screens.BiometricLockScreen
import com.example.ui.screens.ChangePasswordScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.theme.X0Theme
import com.example.ui.viewmodel.AuthViewModel
import com.example.ui.viewmodel.ExamViewModel
import com.example.ui.viewmodel.ProgressViewModel

/**
 * The start: a FragmentActivity, since the lock screen's BiometricPrompt needs one. It builds the
 * one repository over the shared ApiClient and hosts X0App inside the theme and the glass backdrop.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = X0Repository(ApiClient.getInstance(this))
        setContent { X0Theme { LiquidGlassContainer { X0App(repository) } } }
    }
}

@Composable
fun X0App(repository: X0Repository) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so each
    // factory is used only on first creation and the same repository backs all three.
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(repository))
    val examViewModel: ExamViewModel = viewModel(factory = ExamViewModel.Factory(repository))
    val progressViewModel: ProgressViewModel = viewModel(factory = ProgressViewModel.Factory(repository))

    // Every emission from these flows triggers recomposition, which recomputes currentScreen
    // below.
    val authState by authViewModel.uiState.collectAsState()
    val examState by examViewModel.uiState.collectAsState()
    val progressState by progressViewModel.uiState.collectAsState()

    // The safe cast yields null when the context is not an Activity, and the system bar effect
    // then does nothing.
    val activity = LocalContext.current as? Activity

    // Splash is shown at the start of every composition; it is not skipped on later launches.
    var isSplashDone by remember { mutableStateOf(false) }
    var voluntaryChangePassword by remember { mutableStateOf(false) }

    // Biometric gate: only matters when a saved token exists AND the user opted in.
    // Otherwise the gate starts unlocked and is skipped entirely.
    var isBiometricUnlocked by remember {
        // Computed once when first remembered, so enabling biometrics later does not relock until
        // this state is recreated.
        mutableStateOf(!repository.tokenManager.hasToken() || !repository.tokenManager.isBiometricEnabled())
    }

    // The first matching rule wins. For example, a logged-in user who is still locked and also
    // must change password sees BIOMETRIC_LOCK, and reaches the forced screen only after
    // unlocking.
    val currentScreen = when {
        // Banned state takes highest precedence — overrides every other navigation rule.
        authState.isAccountBanned -> AppScreen.ACCOUNT_SUSPENDED
        !isSplashDone -> AppScreen.SPLASH
        !authState.isLoggedIn -> AppScreen.LOGIN
        !isBiometricUnlocked -> AppScreen.BIOMETRIC_LOCK
        authState.needsPasswordChange -> AppScreen.FORCE_CHANGE_PASSWORD
        // The voluntary flag ranks below the forced change, so if mustChangePassword becomes true
        // the forced screen replaces the voluntary one.
        voluntaryChangePassword -> AppScreen.CHANGE_PASSWORD_VOLUNTARY
        else -> AppScreen.DASHBOARD
    }

    // System bars: white with dark icons on the suspended screen, transparent with
    // light icons everywhere else.
    SideEffect {
        activity?.window?.let { window ->
            val accountBanned = authState.isAccountBanned
            window.statusBarColor = if (accountBanned) android.graphics.Color.WHITE else android.graphics.Color.TRANSPARENT
            window.navigationBarColor = if (!accountBanned) android.graphics.Color.TRANSPARENT else android.graphics.Color.WHITE
            val ctrl = WindowInsetsControllerCompat(window, window.decorView)
            ctrl.isAppearanceLightStatusBars = accountBanned
            ctrl.isAppearanceLightNavigationBars = accountBanned
        }
    }

    // Close the voluntary change-password screen once a success message arrives.
    LaunchedEffect(authState.successMessage) {
        // Keyed on the message, so this reruns only when its value changes. Any non-empty success
        // message closes the voluntary screen, while the forced screen is left only when
        // mustChangePassword turns false.
        if (!authState.successMessage.isNullOrEmpty() && voluntaryChangePassword) {
            voluntaryChangePassword = false
        }
    }

    // The first matching branch picks the transition: login or lock to dashboard, then anything
    // leaving splash, then any target other than login or lock, and finally entries into login or
    // lock.
    AnimatedContent(
        targetState = currentScreen,
        transitionSpec = {
            if ((initialState == AppScreen.LOGIN || initialState == AppScreen.BIOMETRIC_LOCK) &&
                targetState == AppScreen.DASHBOARD
            ) {
                // Login-to-dashboard uses a calmer vertical reveal.
                fadeIn(animationSpec = tween(380, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f))) +
                        scaleIn(
                            initialScale = 0.97f,
                            animationSpec = tween(380, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f))
                        ) +
                        slideInVertically(
                            initialOffsetY = { 36 },
                            animationSpec = tween(380, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f))
                        ) togetherWith
                        // The dashboard rises from a fixed 36 px below its place whatever its
                        // height, while the outgoing screen fades and shrinks in 220 ms against
                        // the 380 ms entry, so it is mostly gone before the new one settles.
                        fadeOut(animationSpec = tween(220, easing = FastOutLinearInEasing)) +
                        scaleOut(
                            targetScale = 0.97f,
                            animationSpec = tween(220, easing = FastOutLinearInEasing)
                        )
            } else if (initialState == AppScreen.SPLASH) {
                // Checked before the generic branches, so splash to login also takes this
                // fade-and-grow rather than the login-bound scale below.
                fadeIn(animationSpec = tween(500, easing = FastOutSlowInEasing)) +
                        scaleIn(initialScale = 0.96f, animationSpec = tween(500, easing = FastOutSlowInEasing)) togetherWith
                        fadeOut(animationSpec = tween(350, easing = FastOutLinearInEasing))
            } else if (targetState != AppScreen.LOGIN && targetState != AppScreen.BIOMETRIC_LOCK) {
                // Covers moves between non-auth screens, such as dashboard to voluntary password
                // change. The new screen slides in from one sixth of its width, e.g. 180 px on a
                // 1080 px container, while the old one slides the same distance left.
                fadeIn(animationSpec = tween(350)) +
                        slideInHorizontally(
                            initialOffsetX = { it / 6 },
                            animationSpec = spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMediumLow)
                        ) togetherWith
                        fadeOut(animationSpec = tween(280)) +
                        slideOutHorizontally(
                            targetOffsetX = { -it / 6 },
                            animationSpec = spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMediumLow)
                        )
            } else {
                // Reached only for a LOGIN or BIOMETRIC_LOCK target not coming from splash, e.g.
                // logout from the dashboard; the new screen shrinks from 1.04 to normal size as
                // the old one shrinks to 0.94.
                fadeIn(animationSpec = tween(380)) +
                        scaleIn(initialScale = 1.04f, animationSpec = tween(380)) togetherWith
                        fadeOut(animationSpec = tween(280)) +
                        scaleOut(targetScale = 0.94f, animationSpec = tween(280))
            }
        },
        label = "silky_screen_transition"
    ) { screen ->
        when (screen) {
            AppScreen.SPLASH -> {
                // Setting the flag recomputes currentScreen, which moves past SPLASH to the next
                // matching rule.
                SplashScreen(onFinished = { isSplashDone = true })
            }
            AppScreen.ACCOUNT_SUSPENDED -> {
                AccountSuspendedScreen()
            }
            AppScreen.BIOMETRIC_LOCK -> {
                BiometricLockScreen(
                    authUiState = authState,
                    onUnlocked = { isBiometricUnlocked = true },
                    onUsePasswordLogin = {
                        authViewModel.logout()
                        isBiometricUnlocked = true // allow login screen
                    }
                )
            }
            AppScreen.LOGIN -> {
                LoginScreen(
                    uiState = authState,
                    onLoginClick = { id, pass, keep ->
                        isBiometricUnlocked = true
                        authViewModel.login(id, pass, keep)
                    },
                    onClearError = { authViewModel.clearMessages() },
                    onCheckServerStatus = { authViewModel.checkServerStatus() }
                )
            }
            AppScreen.FORCE_CHANGE_PASSWORD -> {
                // Its logout calls only the view model, since no local flag leads here.
                ChangePasswordScreen(
                    state = authState,
                    isForced = true,
                    onSubmit = { curr, new, confirm, photo ->
                        authViewModel.changePassword(curr, new, confirm, photo)
                    },
                    onLogout = { authViewModel.logout() },
                    onClearMessages = { authViewModel.clearMessages() }
                )
            }
            AppScreen.CHANGE_PASSWORD_VOLUNTARY -> {
                // BackHandler is registered only while this branch is composed; clearing the flag
                // drops currentScreen back to DASHBOARD when no higher rule applies.
                BackHandler { voluntaryChangePassword = false; authViewModel.clearMessages() }
                ChangePasswordScreen(
                    state = authState,
                    isForced = false,
                    onSubmit = { curr, new, confirm, photo ->
                        authViewModel.changePassword(curr, new, confirm, photo)
                    },
                    onLogout = { voluntaryChangePassword = false; authViewModel.logout() },
                    onClearMessages = { authViewModel.clearMessages() }
                )
            }
            AppScreen.DASHBOARD -> {
                DashboardScreen(
                    authState = authState,
                    examState = examState,
                    progressState = progressState,
                    onLoadExams = { examViewModel.loadExams() },
                    onLoadProgress = { progressViewModel.loadProgress() },
                    onSelectExam = { examViewModel.selectExam(it) },
                    onSubmitScores = { id, scores -> examViewModel.submitScores(id, scores) },
                    onCloseExam = { examViewModel.selectExam(null); examViewModel.clearSubmissionState() },
                    onReportPayment = { progressViewModel.reportPayment(it) },
                    onOpenChangePassword = { authViewModel.clearMessages(); voluntaryChangePassword = true },
                    onLogout = { authViewModel.logout() },
                    onRetryLocation = { authViewModel.retryLocationUpload() },
                    onGrantLocationConsent = { authViewModel.grantLocationConsent() }
                )
            }
        }
    }
}
