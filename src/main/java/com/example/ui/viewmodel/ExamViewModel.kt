/*
 * Holds the exam screen's state in one StateFlow and updates it from repository calls. Every
 * change copies the current ExamUiState so untouched fields survive. Loading and submitting each
 * raise a busy flag before the suspend call and lower it on both success and failure, and
 * ApiClient.mapExceptionToUserMessage turns failures into user text.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiClient
import com.example.data.model.ExamDto
import com.example.data.repository.X0Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExamViewModel(private val repository: X0Repository) : ViewModel() {

    private val _uiState = MutableStateFlow(ExamUiState())
    val uiState: StateFlow<ExamUiState> = _uiState.asStateFlow()

    fun loadExams() {
        viewModelScope.launch {
            // Clears the previous error before loading so that a stale message is not shown with
            // the spinner; the old exam list stays until the new one arrives.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            repository.getExams().fold(
                onSuccess = { examList ->
                    _uiState.value = _uiState.value.copy(
                        exams = examList,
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

    fun selectExam(exam: ExamDto?) {
        // Clearing outcome and submitMessage stops a result from the previously selected exam from
        // showing against the new one.
        _uiState.value = _uiState.value.copy(selectedExam = exam, outcome = null, submitMessage = null)
    }

    fun submitScores(examId: String, scores: Map<String, String>) {
        // 输入验证
        if (scores.isEmpty()) {
            _uiState.value = _uiState.value.copy(submitMessage = "请至少填写一个科目的成绩")
            return
        }
        // Checks entries in the map's iteration order and stops at the first bad one, so only one
        // message is shown; e.g. {"Math": " 95 ", "Art": "abc"} passes Math after trimming and
        // stops at Art with the number message.
        for ((subj, score) in scores) {
            val cleanStr = score.trim()
            if (cleanStr.isEmpty()) {
                _uiState.value = _uiState.value.copy(submitMessage = "请输入「$subj」的分数")
                return
            }
            val numericValue = cleanStr.toDoubleOrNull()
            if (numericValue == null) {
                _uiState.value = _uiState.value.copy(submitMessage = "「$subj」的分数必须是有效数字")
                return
            }
            // Length is counted on the trimmed text and only after it has parsed as a number.
            if (cleanStr.length > 10) {
                _uiState.value = _uiState.value.copy(submitMessage = "「$subj」的分数字符不能超过 10 位")
                return
            }
        }

        // Validation runs synchronously, so rejected input never starts a coroutine; the untrimmed
        // scores map is what gets sent.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSubmitting = true, submitMessage = null)
            repository.submitScoresWithTimeoutSafeguard(examId, scores).fold(
                onSuccess = { outcome ->
                    _uiState.value = _uiState.value.copy(
                        isSubmitting = false,
                        outcome = outcome,
                        submitMessage = null
                    )
                },
                onFailure = { err ->
                    _uiState.value = _uiState.value.copy(
                        isSubmitting = false,
                        submitMessage = ApiClient.mapExceptionToUserMessage(err)
                    )
                }
            )
        }
    }

    fun clearSubmissionState() {
        _uiState.value = _uiState.value.copy(outcome = null, submitMessage = null)
    }

    class Factory(private val repository: X0Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested class is not checked; this factory always returns an ExamViewModel.
            return ExamViewModel(repository) as T
        }
    }
}
