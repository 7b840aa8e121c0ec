/*
 * Keeps the progress screen's state in one StateFlow, loading the progress record and reporting a
 * payment for it through the repository. Each step copies the current ProgressUiState so other
 * fields survive, sets isLoading or isReporting before the suspend call and clears it in both
 * outcomes. Failures from either call share errorMessage through
 * ApiClient.mapExceptionToUserMessage, and clearMessages resets both messages once they have been
 * shown.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiClient
import com.example.data.repository.X0Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProgressViewModel(private val repository: X0Repository) : ViewModel() {

    private val _uiState = MutableStateFlow(ProgressUiState())
    val uiState: StateFlow<ProgressUiState> = _uiState.asStateFlow()

    fun loadProgress() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            repository.getProgress().fold(
                onSuccess = { record ->
                    _uiState.value = _uiState.value.copy(
                        record = record,
                        isLoading = false,
                        errorMessage = null
                    )
                },
                onFailure = { err ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = ApiClient.mapExceptionToUserMessage(err)
                    )
                }
            )
        }
    }

    fun reportPayment(recordId: String) {
        viewModelScope.launch {
            // Clears both messages first so that an earlier error or success note is not left
            // showing while the new report is in flight.
            _uiState.value = _uiState.value.copy(isReporting = true, errorMessage = null, reportSuccessMessage = null)
            // On success only the two payment fields of the cached record are patched from the
            // result instead of reloading; if no record has been loaded, record stays null but the
            // success message still appears.
            repository.reportPayment(recordId).fold(
                onSuccess = { payResult ->
                    val current = _uiState.value.record
                    val updated = current?.copy(
                        paymentStatus = payResult.paymentStatus,
                        paymentReportedAt = payResult.paymentReportedAt
                    )
                    _uiState.value = _uiState.value.copy(
                        record = updated,
                        isReporting = false,
                        reportSuccessMessage = "付款申报成功！管理员核验后将确认到账。"
                    )
                },
                onFailure = { err ->
                    _uiState.value = _uiState.value.copy(
                        isReporting = false,
                        errorMessage = ApiClient.mapExceptionToUserMessage(err)
                    )
                }
            )
        }
    }

    fun clearMessages() {
        _uiState.value = _uiState.value.copy(errorMessage = null, reportSuccessMessage = null)
    }

    class Factory(private val repository: X0Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested class is not checked; this factory always returns a ProgressViewModel.
            return ProgressViewModel(repository) as T
        }
    }
}
