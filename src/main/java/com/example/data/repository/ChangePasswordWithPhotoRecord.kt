/*
 * Sends a change-password request and, only when the response carries data, stores the returned
 * token and user details through tokenManager, wrapping the outcome in a Result.
 */
package com.example.data.repository

import com.example.data.api.ApiException
import com.example.data.model.ChangePasswordData
import com.example.data.model.ChangePasswordRequest
import java.util.concurrent.CancellationException

/**
 * 修改密码：成功后保存新令牌、清除强制改密标记并更新用户信息。
 */
suspend fun X0Repository.changePasswordWithPhotoRecord(
    currentPassword: String?,
    newPassword: String,
    photoRecordId: String,
): Result<ChangePasswordData> {
    return try {
        // A null or empty current password is sent as null.
        val request = ChangePasswordRequest(
            currentPassword = currentPassword?.takeIf { it.isNotEmpty() },
            newPassword = newPassword,
            photoRecordId = photoRecordId,
        )
        val response = apiService.changePassword(request)
        val body = handleResponse(response)
        // A body without data becomes an ApiException carrying the HTTP and error codes.
        val data = body.data ?: throw ApiException(response.code(), body.error?.code, body.error?.message ?: "修改密码响应数据为空")
        tokenManager.saveToken(data.accessToken)
        tokenManager.updateMustChangePassword(false)
        tokenManager.saveUserInfo(
            data.user.id,
            data.user.name ?: "用户 ${data.user.id}",
            data.user.email,
            data.user.className,
            false,
        )
        Result.success(data)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still cancels instead of receiving a
        // failure.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
