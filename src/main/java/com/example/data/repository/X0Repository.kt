/*
 * Wraps the remote API calls for login, location logging, password changes, profile, exams,
 * progress, score submission and payment reporting, and turns each outcome into a Result for
 * callers. Every public call switches to Dispatchers.IO and sends its response through
 * handleResponse. handleResponse accepts only a 2xx envelope whose success flag is true and throws
 * an ApiException or parsed error for anything else. The local catch blocks turn these throws into
 * Result.failure. Login and getMe write credentials and profile data into the tokenManager shared
 * with ApiClient, and logout clears that same store.
 */
package com.example.data.repository

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.data.model.ApiResponse
import com.example.data.model.ChangePasswordData
import com.example.data.model.ChangePasswordRequest
import com.example.data.model.ExamDto
import com.example.data.model.LoginData
import com.example.data.model.LoginRequest
import com.example.data.model.ProgressRecordDto
import com.example.data.model.ReportPaymentData
import com.example.data.model.SubmissionRequest
import com.example.data.model.UploadLocationRequest
import com.example.data.model.UploadPasswordPhotoData
import com.example.data.model.UploadPasswordPhotoRequest
import com.example.data.model.UserDto
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response

class X0Repository(private val apiClient: ApiClient) {

    /**
     * Taken from the injected ApiClient, so every request here uses that client's configuration.
     */
    internal val apiService = apiClient.apiService
    /**
     * Public and shared with ApiClient, so writes made here are visible to anything else holding
     * the same client.
     */
    val tokenManager = apiClient.tokenManager

    // 账号封禁事件流，供表现层收集
    val accountBannedEvents = apiClient.accountBannedEvents

    /**
     * 执行用户ID、密码登录，并储存 token 和用户资料
     */
    suspend fun login(id: String, password: String): Result<LoginData> = withContext(Dispatchers.IO) {
        // A CancellationException is rethrown before the Throwable catch, so a cancelled caller is
        // cancelled and does not get a failure Result.
        try {
            // The fixed "user" value is sent as part of the request body.
            val response = apiService.login(LoginRequest(id, password, "user"))
            val apiRes = handleResponse(response)
            // A null data field with no server message falls back to a generic message, so the
            // error text is never null.
            val loginData = apiRes.data ?: throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "登录响应数据为空"
            )
            // A blank token or user id is rejected before anything is saved, so partial
            // credentials never reach the tokenManager.
            if (loginData.accessToken.isBlank() || loginData.user.id.isBlank()) {
                throw ApiException(response.code(), null, "登录响应缺少有效的用户凭据")
            }

            // 登录成功后，持久化 token 与用户资料
            tokenManager.saveToken(loginData.accessToken)
            // The name falls back to "用户 " plus the id, so id "42" with no name is stored as "用户
            // 42". The password-change flag is set if either the user flag is true or nextAction
            // equals "change_password".
            tokenManager.saveUserInfo(
                id = loginData.user.id,
                name = loginData.user.name ?: "用户 ${loginData.user.id}",
                email = loginData.user.email,
                className = loginData.user.className,
                mustChangePassword = loginData.user.mustChangePassword || loginData.nextAction == "change_password"
            )

            Result.success(loginData)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 上传登录时获取的坐标和精度
     */
    suspend fun uploadLoginLocation(
        loginLogId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Double,
        deviceModel: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // The check runs before any network call, so bad coordinates fail locally and no request
        // is sent.
        if (!isValidLocation(latitude, longitude, accuracy)) {
            return@withContext Result.failure(IllegalArgumentException("位置坐标或精度无效，未上传位置"))
        }
        try {
            // A device model longer than 120 characters is cut to its first 120, so a
            // 150-character model uploads only 120.
            val response = apiService.uploadLoginLocation(
                UploadLocationRequest(
                    loginLogId = loginLogId,
                    latitude = latitude,
                    longitude = longitude,
                    accuracy = accuracy,
                    deviceModel = if (deviceModel.length > 120) deviceModel.take(120) else deviceModel
                )
            )
            val apiRes = handleResponse(response)
            val locationData = apiRes.data ?: throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "位置留档响应数据为空"
            )
            // A 2xx envelope with data still counts as a failure unless the server reports
            // uploaded = true.
            if (!locationData.uploaded) {
                throw ApiException(response.code(), null, "服务端未完成位置留档")
            }
            Result.success(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 通过 GMS 获取当前位置，附上设备型号后上传
     */
    @SuppressLint("MissingPermission")
    suspend fun fetchAndUploadLocation(loginLogId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        val context = apiClient.context
        // Either fine or coarse permission is enough to go on, and that check is what the
        // MissingPermission suppression relies on.
        val hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasLocationPermission) {
            return@withContext Result.failure(Exception("未获得定位权限，无法获取位置"))
        }

        val fusedClient = LocationServices.getFusedLocationProviderClient(context)
        // A max update age of 0 rules out a cached fix, and the request gives up after 10 seconds.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setMaxUpdateAgeMillis(0L)
            .setDurationMillis(10_000L)
            .build()
        val location = try {
            // The coroutine timeout matches the request duration. If no callback arrives within 10
            // seconds, location becomes null and the no-fix failure below is returned.
            withTimeoutOrNull(10_000L) {
                suspendCancellableCoroutine<Location?> { continuation ->
                    val cancellationTokenSource = CancellationTokenSource()
                    // If the coroutine is cancelled, for example by the timeout, the GMS request
                    // is cancelled through its token.
                    continuation.invokeOnCancellation { cancellationTokenSource.cancel() }
                    // Each listener checks isActive, so a late callback after a timeout or
                    // cancellation never resumes the continuation twice.
                    fusedClient.getCurrentLocation(request, cancellationTokenSource.token)
                        .addOnSuccessListener { location ->
                            if (continuation.isActive) continuation.resume(location)
                        }
                        .addOnFailureListener { error ->
                            if (continuation.isActive) continuation.resumeWithException(error)
                        }
                        .addOnCanceledListener {
                            // A GMS-side cancellation cancels the continuation, and the resulting
                            // CancellationException is rethrown at the catch below instead of
                            // becoming a failure Result.
                            if (continuation.isActive) {
                                continuation.cancel(CancellationException("当前位置请求已取消"))
                            }
                        }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            // A SecurityException can still happen if permission is revoked after the check above.
            return@withContext Result.failure(Exception("未获得定位权限，无法获取位置", e))
        } catch (e: Exception) {
            return@withContext Result.failure(Exception("获取当前位置失败，未上传位置", e))
        }

        if (location == null) {
            return@withContext Result.failure(Exception("无法获取当前定位，请检查定位服务后重试；未上传位置"))
        }

        val accuracyValue = location.accuracy.toDouble()
        // A fix is rejected if its coordinates fail range checks or it reports no accuracy.
        // Without a reported accuracy the value is usually 0, which isValidLocation also rejects.
        if (!isValidLocation(location.latitude, location.longitude, accuracyValue) || !location.hasAccuracy()) {
            return@withContext Result.failure(Exception("系统未返回有效定位精度，未上传位置"))
        }

        // An empty Build.MODEL is replaced with "Android" so the upload always carries some device
        // text.
        val deviceInfo = if (Build.MODEL.isEmpty()) "Android" else Build.MODEL
        // Its Result is returned as is, so this method succeeds only if the server confirms the
        // upload.
        uploadLoginLocation(
            loginLogId = loginLogId,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = accuracyValue,
            deviceModel = deviceInfo
        )
    }

    /**
     * Coordinates must be finite and within ±90 for latitude and ±180 for longitude. Accuracy must
     * lie in (0, 1,000,000], so 0 or NaN accuracy fails.
     */
    private fun isValidLocation(latitude: Double, longitude: Double, accuracy: Double): Boolean {
        return latitude.isFinite() &&
            latitude in -90.0..90.0 &&
            longitude.isFinite() &&
            longitude in -180.0..180.0 &&
            accuracy.isFinite() &&
            accuracy > 0.0 &&
            accuracy <= 1_000_000.0
    }

    /**
     * 上传改密所需的照片留档
     */
    suspend fun uploadPasswordPhoto(photoDataUrl: String): Result<UploadPasswordPhotoData> = withContext(Dispatchers.IO) {
        // Unlike login, this catch does not rethrow CancellationException, so cancellation also
        // comes back as Result.failure.
        try {
            val response = apiService.uploadPasswordPhoto(UploadPasswordPhotoRequest(photoDataUrl = photoDataUrl))
            val apiRes = handleResponse(response)
            val photoData = apiRes.data ?: throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "照片上传留档返回数据为空"
            )
            Result.success(photoData)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 先上传照片留档，再提交修改密码
     */
    suspend fun changePassword(
        currentPassword: String?,
        newPassword: String,
        photoDataUrl: String
    ): Result<ChangePasswordData> = withContext(Dispatchers.IO) {
        try {
            // getOrThrow turns a failed photo upload into a throw, which the catch below returns
            // as failure, so the password request is never sent without a photo record.
            val photoRecordId = uploadPasswordPhoto(photoDataUrl).getOrThrow().photoRecordId
            changePasswordWithPhotoRecord(currentPassword, newPassword, photoRecordId)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Takes an existing photo record id, so a password change can be retried without uploading the
     * photo again.
     */
    suspend fun changePasswordWithPhotoRecord(
        currentPassword: String,
        newPassword: String,
        photoRecordId: String
    ): Result<ChangePasswordData> = withContext(Dispatchers.IO) {
        try {
            // The new password goes only to the server, and no local credentials are updated here.
            val response = apiService.changePassword(
                ChangePasswordRequest(currentPassword, newPassword, photoRecordId)
            )
            val apiRes = handleResponse(response)
            val changeData = apiRes.data ?: throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "修改密码响应数据为空"
            )
            Result.success(changeData)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 退出登录，无论远程调用结果如何都清除本地凭据
     */
    suspend fun logout(): Result<Boolean> = withContext(Dispatchers.IO) {
        // Every path returns success(true) and clears local credentials, including when the remote
        // logout throws.
        try {
            try {
                // The response is ignored, so a non-2xx logout is treated the same as a successful
                // one.
                apiService.logout()
            } catch (e: Exception) {
                // 忽略登出远程调用异常，优先清除本地凭据
            }
            // clearAll also runs in the outer catch, so a failure here leads to a second attempt
            // before returning.
            tokenManager.clearAll()
            Result.success(true)
        } catch (e: Throwable) {
            // 清除本地凭据，不向上抛出
            tokenManager.clearAll()
            Result.success(true)
        }
    }

    /**
     * 获取当前用户资料
     */
    suspend fun getMe(): Result<UserDto> = withContext(Dispatchers.IO) {
        // Refreshes the stored profile with the server copy. Here the password-change flag comes
        // only from user.mustChangePassword, with no nextAction check.
        try {
            val response = apiService.getMe()
            val apiRes = handleResponse(response)
            val user = apiRes.data ?: throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "用户资料为空"
            )
            // 同步本地保存的用户资料
            tokenManager.saveUserInfo(
                id = user.id,
                name = user.name ?: "用户 ${user.id}",
                email = user.email,
                className = user.className,
                mustChangePassword = user.mustChangePassword
            )
            Result.success(user)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 拉取考试列表
     */
    suspend fun getExams(): Result<List<ExamDto>> = withContext(Dispatchers.IO) {
        try {
            // No paging arguments are sent, so the result is only the items list of the single
            // page the server returns.
            val response = apiService.getExams()
            val apiRes = handleResponse(response)
            val paginatedData = apiRes.data ?: throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "考试列表响应缺少 data"
            )
            Result.success(paginatedData.items)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 查询单个考试详情
     */
    suspend fun getExamDetail(examId: String): Result<ExamDto> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getExamDetail(examId)
            val apiRes = handleResponse(response)
            // The exam sits inside data, so a null data field or a null exam both end in the same
            // ApiException.
            val detail = apiRes.data
            val exam = detail?.exam
            if (exam != null) Result.success(exam)
            else throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "考试详情为空"
            )
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 拉取服务端保存的考试进度记录
     */
    suspend fun getProgress(): Result<ProgressRecordDto?> = withContext(Dispatchers.IO) {
        try {
            // Returns only the nested record. This is the call submission uses to check after the
            // fact whether scores reached the server.
            val response = apiService.getProgress()
            val apiRes = handleResponse(response)
            val progressData = apiRes.data ?: throw ApiException(
                response.code(),
                apiRes.error?.code,
                apiRes.error?.message ?: "进度响应缺少 data"
            )
            Result.success(progressData.record)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 提交成绩；网络超时或中断时回查服务端进度以确认提交结果
     */
    suspend fun submitScoresWithTimeoutSafeguard(
        examId: String,
        scores: Map<String, String>
    ): Result<SubmissionOutcome> = withContext(Dispatchers.IO) {
        // Reads the raw response without handleResponse, so an ALREADY_SUBMITTED error or HTTP 409
        // can become a success outcome instead of an exception.
        try {
            val response = apiService.submitScores(SubmissionRequest(examId = examId, scores = scores))
            // 先检查成功响应中的 body，再回退到 409 判断
            if (response.isSuccessful) {
                val apiRes = response.body()
                val resData = apiRes?.data
                if (apiRes?.success == true && resData != null) {
                    return@withContext Result.success(SubmissionOutcome.Created(resData))
                } else if (apiRes?.success == false) {
                    val errorCode = apiRes.error?.code
                    // A duplicate submission is a successful outcome. The progress record is
                    // attached if it can be fetched and is null otherwise.
                    if (errorCode == "ALREADY_SUBMITTED") {
                        val checkInfo = getProgress().getOrNull()
                        return@withContext Result.success(SubmissionOutcome.AlreadySubmitted(checkInfo))
                    }
                    val mapped = ApiClient.mapErrorToUserMessage(response.code(), errorCode, apiRes.error?.message)
                    throw ApiException(response.code(), errorCode, mapped)
                }
            }

            // Reached for non-2xx responses, or for a 2xx with success true but no data.
            if (response.code() == 409) {
                val recoveredProgress = getProgress().getOrNull()
                return@withContext Result.success(SubmissionOutcome.AlreadySubmitted(recoveredProgress))
            }

            // The error body can be read only once, so it is read here and passed to parseError as
            // a string.
            val errBody = response.errorBody()?.string()
            // Thrown inside the try so the Throwable catch returns it as failure.
            throw apiClient.parseError(response.code(), errBody)
        } catch (e: IOException) {
            // 网络超时或中断时，回查服务端进度确认本场考试是否已提交
            try {
                // getProgress returns a Result, so getOrNull gives null on failure instead of
                // throwing.
                val checkRecord = getProgress().getOrNull()
                // Recovery counts only if the latest server record is for this same exam; any
                // other record leaves the IOException to be returned.
                if (checkRecord != null && checkRecord.examId == examId) {
                    return@withContext Result.success(SubmissionOutcome.TimeoutRecovered(checkRecord))
                }
            } catch (recoveryError: Exception) {
                // 回查失败时返回原始网络错误
            }
            // The original network error is returned, not any error from the progress check.
            return@withContext Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 测量服务器延迟：
     * 返回从发起请求到收到响应的耗时（毫秒），网络不通时返回 null
     */
    suspend fun checkServerLatency(): Long? = withContext(Dispatchers.IO) {
        // Wall-clock time around one call, so the value covers the full round trip including
        // server processing.
        val start = System.currentTimeMillis()
        try {
            // 以 getAuthMe 请求作为连通性探针测量延迟
            apiService.getAuthMe()
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            // 业务错误说明请求已到达服务端，同样返回实测耗时
            if (e is ApiException) {
                // Any ApiException returns the time measured up to the failure. Other
                // exceptions, such as network errors, return null.
                System.currentTimeMillis() - start
            } else null
        }
    }

    /**
     * 申报付款
     */
    suspend fun reportPayment(recordId: String): Result<ReportPaymentData> = withContext(Dispatchers.IO) {
        try {
            // Uses the same envelope handling as the other calls, so a missing data field becomes
            // an ApiException with the server message if there is one.
            val response = apiService.reportPayment(recordId)
            val apiRes = handleResponse(response)
            val payData = apiRes.data ?: throw ApiException(response.code(), apiRes.error?.code, apiRes.error?.message ?: "申报付款响应为空")
            Result.success(payData)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 统一解析响应 envelope，失败时抛出对应异常
     */
    internal fun <T> handleResponse(response: Response<ApiResponse<T>>): ApiResponse<T> {
        // For a 2xx response the body must be non-null with success true. Failures use the message
        // from mapErrorToUserMessage, based on the HTTP code, error code and server message.
        if (response.isSuccessful) {
            val body = response.body()
            if (body == null) {
                throw ApiException(response.code(), null, "服务端返回空响应")
            }
            if (!body.success) {
                val errCode = body.error?.code
                val errMsg = ApiClient.mapErrorToUserMessage(response.code(), errCode, body.error?.message)
                throw ApiException(response.code(), errCode, errMsg)
            }
            return body
        } else {
            val errBodyString = response.errorBody()?.string()
            // For non-2xx responses the error body is read once, and parseError decides the
            // exception type, which is then thrown.
            throw apiClient.parseError(response.code(), errBodyString)
        }
    }
}
