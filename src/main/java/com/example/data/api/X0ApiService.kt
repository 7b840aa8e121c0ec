/*
 * Declares the HTTP endpoints that Retrofit turns into suspend calls for sign-in, password change,
 * profile, exam, submission, progress and payment reporting. Every call returns a Retrofit
 * Response that wraps an ApiResponse envelope. Callers must check the HTTP status first and then
 * the envelope's success flag before reading data. A non-2xx reply arrives as a Response with a
 * null body rather than as an exception, while transport failures still throw from the suspend
 * call.
 */
package com.example.data.api

import com.example.data.model.ApiResponse
import com.example.data.model.ChangePasswordData
import com.example.data.model.ChangePasswordRequest
import com.example.data.model.ExamDetailResponse
import com.example.data.model.ExamListResponse
import com.example.data.model.LoginData
import com.example.data.model.LoginRequest
import com.example.data.model.LogoutData
import com.example.data.model.ProgressData
import com.example.data.model.ReportPaymentData
import com.example.data.model.SubmissionData
import com.example.data.model.SubmissionRequest
import com.example.data.model.UploadLocationData
import com.example.data.model.UploadLocationRequest
import com.example.data.model.UploadPasswordPhotoData
import com.example.data.model.UploadPasswordPhotoRequest
import com.example.data.model.UserDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface X0ApiService {

    /**
     * Paths carry no leading slash, so Retrofit resolves them against the base URL's path and
     * keeps any prefix it holds.
     */
    @POST("auth/login")
    suspend fun login(
        @Body request: LoginRequest
    ): Response<ApiResponse<LoginData>>

    @POST("auth/logout")
    suspend fun logout(): Response<ApiResponse<LogoutData>>

    @GET("auth/me")
    suspend fun getAuthMe(): Response<ApiResponse<UserDto>>

    @POST("auth/login/location")
    suspend fun uploadLoginLocation(
        @Body request: UploadLocationRequest
    ): Response<ApiResponse<UploadLocationData>>

    @POST("auth/change-password")
    suspend fun changePassword(
        @Body request: ChangePasswordRequest
    ): Response<ApiResponse<ChangePasswordData>>

    @POST("auth/change-password/photo")
    suspend fun uploadPasswordPhoto(
        @Body request: UploadPasswordPhotoRequest
    ): Response<ApiResponse<UploadPasswordPhotoData>>

    @GET("me")
    suspend fun getMe(): Response<ApiResponse<UserDto>>

    @GET("exams")
    suspend fun getExams(): Response<ApiResponse<ExamListResponse>>

    /**
     * examId is percent-encoded before it is substituted into the path segment.
     */
    @GET("exams/{examId}")
    suspend fun getExamDetail(
        @Path("examId") examId: String
    ): Response<ApiResponse<ExamDetailResponse>>

    @POST("submissions")
    suspend fun submitScores(
        @Body request: SubmissionRequest
    ): Response<ApiResponse<SubmissionData>>

    @GET("me/progress")
    suspend fun getProgress(): Response<ApiResponse<ProgressData>>

    /**
     * Sends no request body; the record is identified only by the recordId path segment.
     */
    @POST("me/payments/{recordId}/report")
    suspend fun reportPayment(
        @Path("recordId") recordId: String
    ): Response<ApiResponse<ReportPaymentData>>
}
