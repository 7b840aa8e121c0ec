/*
 * Immutable snapshot of the progress screen, replaced as a whole through copy by
 * ProgressViewModel.
 */
package com.example.ui.viewmodel

import com.example.data.model.ProgressRecordDto

data class ProgressUiState(
    val record: ProgressRecordDto? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isReporting: Boolean = false,
    val reportSuccessMessage: String? = null
)
