/*
 * Holds the authentication screen's state in one StateFlow of AuthUiState, seeded from what
 * tokenManager has stored, so an existing session shows without any network call. Each public
 * action checks its input synchronously, then launches a coroutine on viewModelScope that calls
 * the repository and folds the returned Result into a copied state. A successful login can lead to
 * a required password change and, only after explicit consent, to uploading location against the
 * returned login log id. A ban, whether from the repository's event stream or from an
 * ACCOUNT_BANNED login error, wipes stored credentials and clears the session fields while keeping
 * the remembered user id.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.repository.X0Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Almost every change goes through copy on _uiState.value, so any field not named in a copy keeps
 * its previous value; only logout replaces the whole state.
 */
class AuthViewModel(private val repository: X0Repository) : ViewModel() {

    /**
     * Read once at construction; isLoggedIn depends only on tokenManager reporting a stored token.
     */
    private val _uiState = MutableStateFlow(
        AuthUiState(
            isLoggedIn = repository.tokenManager.hasToken(),
            currentUserId = repository.tokenManager.getUserId(),
            currentUserName = repository.tokenManager.getUserName(),
            currentUserEmail = repository.tokenManager.getUserEmail(),
            currentUserClass = repository.tokenManager.getUserClass(),
            needsPasswordChange = repository.tokenManager.mustChangePassword(),
            savedUserId = repository.tokenManager.getSavedUserId(),
            isRememberMe = repository.tokenManager.isRememberUserId()
        )
    )
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        // 检查服务器在线状态
        checkServerStatus()
        
        // 监听账户封禁事件
        viewModelScope.launch {
            // The collector lives as long as viewModelScope, so a ban signalled by any repository
            // call during that time ends the session here.
            repository.accountBannedEvents.collect {
                showAccountBanned()
            }
        }
    }

    fun checkServerStatus() {
        viewModelScope.launch {
            // The flag is raised before the suspending call so the UI can show progress; the
            // latency result is stored exactly as the repository returns it.
            _uiState.value = _uiState.value.copy(isCheckingServer = true)
            val latency = repository.checkServerLatency()
            _uiState.value = _uiState.value.copy(
                isCheckingServer = false,
                serverLatencyMs = latency
            )
        }
    }

    /**
     * Updates the UI flag at once and persists the choice together with currentId.
     */
    fun setRememberUserId(remember: Boolean, currentId: String) {
        _uiState.value = _uiState.value.copy(isRememberMe = remember)
        repository.tokenManager.saveRememberUserId(currentId, remember)
    }

    fun login(id: String, pass: String, remember: Boolean) {
        // Only the id is trimmed; the password is passed exactly as typed, so leading or trailing
        // spaces are part of it.
        val cleanId = id.trim()

        // Example: " 012345 " trims to "012345" and passes, while "12345" or "12a456" fail and
        // return before anything is stored or sent; Kotlin's isDigit also accepts non-ASCII
        // decimal digits.
        if (cleanId.length != 6 || !cleanId.all { it.isDigit() }) {
            _uiState.value = _uiState.value.copy(errorMessage = "用户 ID 必须为 6 位数字")
            return
        }
        if (pass.isEmpty()) {
            _uiState.value = _uiState.value.copy(errorMessage = "请输入登录密码")
            return
        }

        // Persisted before the request, so the remember choice is kept even when the login then
        // fails.
        repository.tokenManager.saveRememberUserId(cleanId, remember)

        viewModelScope.launch {
            // Clears the previous attempt's error and hint; savedUserId follows the remember
            // choice, so it becomes null when remember is off.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                missingLocationConsentHint = null,
                savedUserId = if (remember) cleanId else null,
                isRememberMe = remember
            )
            // On success a password change is required if either the user flag is set or
            // nextAction equals "change_password"; the location flags are reset, so consent from
            // an earlier login never carries over and must be given again.
            repository.login(cleanId, pass).fold(
                onSuccess = { data ->
                    val needsChange = data.user.mustChangePassword || data.nextAction == "change_password"
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        needsPasswordChange = needsChange,
                        currentUserId = data.user.id,
                        currentUserName = data.user.name ?: "用户 ${data.user.id}",
                        currentUserEmail = data.user.email,
                        currentUserClass = data.user.className,
                        isUploadingLocation = false,
                        locationUploadDone = false,
                        locationConsentGiven = false,
                        lastLoginLogId = data.loginLogId,
                        errorMessage = null,
                        missingLocationConsentHint = if (data.loginLogId.isNullOrBlank()) {
                            // Without a log id there is nothing to attach a location to, so no
                            // hint is shown.
                            null
                        } else {
                            "登录位置尚未上传。只有在你同意并授权定位后，才会上传本次位置用于安全留档；不同意不影响使用。"
                        },
                        successMessage = if (needsChange) "首次登录请先修改密码" else "登录成功"
                    )
                },
                onFailure = { e ->
                    if (e is ApiException && e.errorCode == "ACCOUNT_BANNED") {
                        // The ban path also clears isLoading, so the spinner stops in both
                        // branches.
                        showAccountBanned()
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = ApiClient.mapExceptionToUserMessage(e)
                        )
                    }
                }
            )
        }
    }

    /**
     * clearAll runs first and the remembered id is then read back, so the UI shows only what
     * survives clearAll.
     */
    private fun showAccountBanned() {
        repository.tokenManager.clearAll()
        _uiState.value = _uiState.value.copy(
            isLoggedIn = false,
            isAccountBanned = true,
            needsPasswordChange = false,
            currentUserId = null,
            currentUserName = null,
            currentUserEmail = null,
            currentUserClass = null,
            isLoading = false,
            isUploadingLocation = false,
            locationConsentGiven = false,
            lastLoginLogId = null,
            errorMessage = null,
            missingLocationConsentHint = null,
            successMessage = null,
            savedUserId = repository.tokenManager.getSavedUserId(),
            isRememberMe = repository.tokenManager.isRememberUserId()
        )
    }

    /**
     * Consent is held in memory only, and a successful login resets it.
     */
    fun grantLocationConsent() {
        _uiState.value = _uiState.value.copy(locationConsentGiven = true)
    }

    fun triggerLocationUpload(loginLogId: String) {
        // Both guards return silently without touching state.
        if (!_uiState.value.locationConsentGiven) return
        if (loginLogId.isBlank()) return
        
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isUploadingLocation = true)
            repository.fetchAndUploadLocation(loginLogId).fold(
                onSuccess = { _ ->
                    _uiState.value = _uiState.value.copy(
                        isUploadingLocation = false,
                        locationUploadDone = true,
                        missingLocationConsentHint = null
                    )
                },
                onFailure = { e ->
                    // 位置上传失败不影响登录状态，只给出提示
                    _uiState.value = _uiState.value.copy(
                        isUploadingLocation = false,
                        locationUploadDone = false,
                        missingLocationConsentHint = "登录成功，但位置留档未完成（${e.localizedMessage ?: "可稍后重试"}）"
                    )
                }
            )
        }
    }

    /**
     * Reuses the log id from the last successful login; does nothing when consent is missing or no
     * id was kept.
     */
    fun retryLocationUpload() {
        if (!_uiState.value.locationConsentGiven) return
        val logId = _uiState.value.lastLoginLogId
        if (!logId.isNullOrBlank()) {
            triggerLocationUpload(logId)
        }
    }

    fun changePassword(currentPass: String?, newPass: String, confirmPass: String, photoDataUrl: String) {
        // Checks run in order (length, match, difference, photo) and the first failure sets its
        // message and returns; length counts chars, so 7 is rejected and 128 accepted.
        if (newPass.length < 8 || newPass.length > 128) {
            _uiState.value = _uiState.value.copy(errorMessage = "新密码长度必须在 8 至 128 个字符之间")
            return
        }
        if (newPass != confirmPass) {
            _uiState.value = _uiState.value.copy(errorMessage = "两次输入的新密码不一致")
            return
        }
        // When currentPass is null the same-password check is skipped.
        if (currentPass != null && newPass == currentPass) {
            _uiState.value = _uiState.value.copy(errorMessage = "新密码不能与当前原密码相同")
            return
        }
        // Only the prefix is checked; the content of the data URL is not inspected here.
        if (photoDataUrl.isBlank() || !photoDataUrl.startsWith("data:image/")) {
            _uiState.value = _uiState.value.copy(errorMessage = "请拍摄并确认前置摄像头身份留档照片")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            // Success clears needsPasswordChange and refreshes user fields from the response,
            // leaving isLoggedIn unchanged.
            repository.changePassword(currentPass, newPass, photoDataUrl).fold(
                onSuccess = { data ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        needsPasswordChange = false,
                        currentUserId = data.user.id,
                        currentUserName = data.user.name ?: "用户 ${data.user.id}",
                        currentUserEmail = data.user.email,
                        currentUserClass = data.user.className,
                        errorMessage = null,
                        successMessage = "密码修改成功，新凭据与身份档案已安全建立"
                    )
                },
                onFailure = { e ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = ApiClient.mapExceptionToUserMessage(e)
                    )
                }
            )
        }
    }

    fun logout() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            repository.logout()
            
            // Read after repository.logout, so the values reflect whatever logout left in storage.
            val savedUserId = repository.tokenManager.getSavedUserId()
            val rememberUserId = repository.tokenManager.isRememberUserId()

            // A fresh AuthUiState instead of a copy, so every unnamed field returns to its
            // default, including server latency and all location state.
            _uiState.value = AuthUiState(
                isLoggedIn = false,
                needsPasswordChange = false,
                successMessage = "已安全退出登录",
                savedUserId = savedUserId,
                isRememberMe = rememberUserId
            )
            // Needed because the reset above discarded the latency; it launches its own coroutine.
            checkServerStatus()
        }
    }

    /**
     * Clears only the three message fields, leaving the flags and user data as they are.
     */
    fun clearMessages() {
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            missingLocationConsentHint = null,
            successMessage = null
        )
    }

    /**
     * Needed because AuthViewModel takes a constructor argument; create ignores modelClass and
     * always returns a new AuthViewModel cast to T.
     */
    class Factory(private val repository: X0Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AuthViewModel(repository) as T
        }
    }
}
