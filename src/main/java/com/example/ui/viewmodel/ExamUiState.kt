/*
 * Bundles exam list loading and exam submission status into one immutable snapshot.
 */
package com.example.ui.viewmodel

import com.example.data.model.ExamDto
import com.example.data.repository.SubmissionOutcome

/**
 * Defaults give an empty, idle state, and nothing ties selectedExam to the exams list.
 */
data class ExamUiState(
    val exams: List<ExamDto> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedExam: ExamDto? = null,
    val isSubmitting: Boolean = false,
    val outcome: SubmissionOutcome? = null,
    val submitMessage: String? = null
)
