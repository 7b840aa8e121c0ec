/*
 * Sealed result of the submission flow that callers branch on with when; only AlreadySubmitted may
 * carry a null record.
 */
package com.example.data.repository

import com.example.data.model.ProgressRecordDto
import com.example.data.model.SubmissionData

/**
 * 提交流程的业务分支结果。
 *
 * - [Created]：提交成功，携带服务端返回的数据
 * - [TimeoutRecovered]：超时后找回的已存在记录
 * - [AlreadySubmitted]：已有提交记录（可能为空）
 */
sealed class SubmissionOutcome {
    data class Created(val data: SubmissionData) : SubmissionOutcome()
    data class TimeoutRecovered(val record: ProgressRecordDto) : SubmissionOutcome()
    data class AlreadySubmitted(val record: ProgressRecordDto?) : SubmissionOutcome()
}
