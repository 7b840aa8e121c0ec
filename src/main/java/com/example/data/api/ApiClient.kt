/*
 * Builds one shared Retrofit stack for the backend and turns failures into user-facing Chinese
 * text. Every request passes through an interceptor that sets the Accept header. It adds platform
 * and device headers to login calls and a Bearer token to all other calls, and it checks 403
 * responses for ACCOUNT_BANNED, which it publishes on accountBannedEvents. After a failed call,
 * parseError extracts the server code and message and maps them through mapErrorToUserMessage.
 * Exceptions that were thrown go through mapExceptionToUserMessage instead.
 */
package com.example.data.api

import android.content.Context
import android.os.Build
import com.example.data.security.SecureTokenManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The constructor is private, so instances come only from getInstance.
 */
class ApiClient private constructor(val context: Context) {
    companion object {
        const val BASE_URL = "https://api.app.example/api/v1/"
        
        /**
         * Double-checked locking: volatile publishes the instance to other threads, and the second
         * null check inside synchronized stops two threads from both constructing. Only the first
         * caller's application context is ever used, so no Activity is held.
         */
        @Volatile
        private var instance: ApiClient? = null
        
        fun getInstance(context: Context): ApiClient {
            return instance ?: synchronized(this) {
                instance ?: ApiClient(context.applicationContext).also { instance = it }
            }
        }
        
        /**
         * The branch order matters because SocketTimeoutException, UnknownHostException and
         * ConnectException are IOException subclasses. If the IOException branch came first, they
         * would get the generic network message.
         */
        fun mapExceptionToUserMessage(throwable: Throwable): String {
            return when (throwable) {
                is SocketTimeoutException -> "网络连接超时，请检查网络后重试"
                is UnknownHostException -> "无法连接到服务器，请检查设备网络设置"
                is ConnectException -> "连接服务器失败，请稍后重试"
                is ApiException -> throwable.message
                is IOException -> "网络通信异常：${throwable.localizedMessage ?: "请重试"}"
                else -> throwable.localizedMessage ?: "发生未知错误"
            }
        }
        
        /**
         * The server error code decides the text first, and statusCode is consulted only for
         * unknown or null codes. A few codes, such as ACCOUNT_BANNED and TOKEN_REVOKED, always use
         * fixed text and ignore serverMessage.
         */
        fun mapErrorToUserMessage(statusCode: Int, code: String?, serverMessage: String?): String {
            return when (code) {
                "ACCOUNT_BANNED" -> "账号已暂停使用"
                "TOKEN_REVOKED" -> "登录凭据已在其他设备或服务端撤销，请重新登录"
                "PASSWORD_CHANGE_REQUIRED" -> "首次登录或重置密码后必须先修改密码"
                "PASSWORD_UPDATE_FAILED" -> serverMessage ?: "密码更新失败，请重试"
                "PASSWORD_UNCHANGED" -> serverMessage ?: "新密码不能与当前密码相同"
                "challenge" -> "服务器安全验证拦截了 API 请求，请联系服务维护人员检查 API 路由规则"
                "VALIDATION_ERROR" -> serverMessage ?: "输入数据格式不正确，请检查"
                "INVALID_PHOTO" -> serverMessage ?: "照片大小必须在 1KB 到 2.8MiB 之间，且格式须为有效 JPEG/PNG"
                "INVALID_PHOTO_RECORD" -> serverMessage ?: "照片记录不存在、已过期或不属于当前用户，请重新拍照上传"
                "INVALID_JSON" -> serverMessage ?: "请求格式错误，请更新应用后重试"
                "INVALID_CREDENTIALS", "ACCOUNT_NOT_FOUND" -> serverMessage ?: "用户 ID 或密码错误，请核对后重试"
                "CURRENT_PASSWORD_INVALID" -> serverMessage ?: "当前密码不正确，请重新输入"
                "ACCOUNT_CONFLICT", "EMAIL_IN_USE" -> serverMessage ?: "账户信息冲突，请联系服务支持"
                "USER_NOT_FOUND" -> serverMessage ?: "用户不存在"
                "EXAM_NOT_FOUND" -> serverMessage ?: "考试不存在或已被移除"
                "PHOTO_UPLOAD_FAILED" -> serverMessage ?: "身份照片转存存储桶失败（请检查服务端是否已配置存储桶凭据或稍后重试）"
                "PHOTO_UPLOAD_TIMEOUT" -> serverMessage ?: "对象存储桶超过 20 秒未完成上传，请检查网络后重试"
                "INVALID_TOKEN", "UNAUTHENTICATED" -> serverMessage ?: "登录会话已过期，请重新登录"
                "FORBIDDEN" -> serverMessage ?: "无权进行此操作"
                "REQUEST_TOO_LARGE" -> serverMessage ?: "请求体超过 4 MiB 大小限制，请重试"
                "ALREADY_SUBMITTED" -> serverMessage ?: "您已提交过成绩，请勿重复提交"
                "PAYMENT_NOT_READY" -> serverMessage ?: "成绩尚未审核通过或未设置金额，暂无法申报付款"
                "ALREADY_PAID" -> serverMessage ?: "该成绩记录已确认到账，无需重复申报"
                "RECORD_NOT_FOUND" -> serverMessage ?: "未查询到对应成绩记录"
                "LOGIN_LOG_NOT_FOUND" -> serverMessage ?: "登录记录未找到或已失效"
                "INVALID_EXAM_DATA" -> serverMessage ?: "考试数据暂不可用，请稍后重试"
                "ID_GENERATION_FAILED" -> "服务端暂时无法生成唯一 ID (503)"
                "INTERNAL_ERROR" -> "服务端内部错误 (500 INTERNAL_ERROR)${if (!serverMessage.isNullOrBlank()) "：$serverMessage" else ""}"
                else -> {
                    // Fallback by status. For example, status 404 with no code and no message
                    // yields the 404 text. For 500 and 502–504, a non-blank server message is
                    // appended after a colon instead of replacing the text.
                    when (statusCode) {
                        400 -> serverMessage ?: "请求参数有误 (HTTP 400)"
                        401 -> serverMessage ?: "登录凭证失效，请重新登录 (HTTP 401)"
                        403 -> serverMessage ?: "权限不足或需要修改密码 (HTTP 403)"
                        404 -> serverMessage ?: "请求的资源未找到 (HTTP 404)"
                        409 -> serverMessage ?: "当前状态冲突，操作未能完成 (HTTP 409)"
                        422 -> serverMessage ?: "数据校验失败，请检查填写内容 (HTTP 422)"
                        500 -> "服务端异常 (HTTP 500)${if (!serverMessage.isNullOrBlank()) "：$serverMessage" else ""}"
                        502, 503, 504 -> "网关或后端服务暂不可用 (HTTP $statusCode)${if (!serverMessage.isNullOrBlank()) "：$serverMessage" else ""}"
                        else -> serverMessage ?: "网络请求失败 (HTTP $statusCode)"
                    }
                }
            }
        }
    }

    /**
     * Built from applicationContext, so the token store does not hold a reference to an Activity.
     */
    val tokenManager: SecureTokenManager = SecureTokenManager(context.applicationContext)

    // 收到 403 ACCOUNT_BANNED 时发出事件，供应用层订阅。
    private val _accountBannedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * extraBufferCapacity of 1 lets tryEmit succeed from the interceptor without suspending. While
     * that slot is full, further ban events are dropped.
     */
    val accountBannedEvents: SharedFlow<Unit> = _accountBannedEvents.asSharedFlow()

    // OkHttp 拦截器：附加 Accept 及认证相关请求头
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        // header() replaces any Accept value the caller set rather than adding a second one.
        val requestBuilder = original.newBuilder()
            // 要求服务端返回 JSON
            .header("Accept", "application/json")
            
        val path = original.url.encodedPath
        // Login is detected by the path suffix alone, whatever the HTTP method.
        val isLoginRequest = path.endsWith("/auth/login")

        if (isLoginRequest) {
            // 登录接口：不携带 Bearer
            requestBuilder.removeHeader("Authorization")
            // 平台标识
            requestBuilder.header("X-Client-Platform", "android")

            // The device model is trimmed and capped at 120 characters. If both Build fields are
            // blank, "Android Device" is sent.
            val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                .let { if (it.length > 120) it.substring(0, 120) else it }
                .ifEmpty { "Android Device" }
            requestBuilder.header("X-Device-Model", deviceModel)
        } else {
            val token = tokenManager.getToken()
            // A token is added only when one is stored and the request has no Authorization header
            // of its own.
            if (!token.isNullOrEmpty() && original.header("Authorization") == null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
        }
            
        val request = requestBuilder.build()
        val response = chain.proceed(request)

        // 403 ACCOUNT_BANNED：通知应用层账号已被封禁
        if (response.code == 403) {
            // peekBody reads at most 64 KiB without consuming the body, so Retrofit's converter
            // and parseError can still read it. A body that is not a JSON object gives null.
            val bodyCode = try {
                JSONObject(response.peekBody(65536).string()).optJSONObject("error")?.optString("code")
            } catch (_: JSONException) { null }
            if (bodyCode == "ACCOUNT_BANNED") {
                _accountBannedEvents.tryEmit(Unit)
            }
        }
        // The response is passed on unchanged, and the ban event is only a side notification.
        response
    }

    // 日志拦截器：BASIC 级别，仅记录请求行与响应状态
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * The auth interceptor runs before logging, so the logged request line belongs to the rebuilt
     * request. Connect times out after 20 s, and read and write each time out after 40 s.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * KotlinJsonAdapterFactory is added last, so Moshi's built-in adapters take precedence and
     * reflection handles the Kotlin classes.
     */
    val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * The JVM system property x0.api.baseUrl, where set, points the client at another backend.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("x0.api.baseUrl") ?: BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val apiService: X0ApiService = retrofit.create(X0ApiService::class.java)

    /**
     * Accepts three body shapes: {"error":{"code","message"}}, {"error":"text"}, or
     * {"message":"text"}. Empty strings become null.
     */
    fun parseError(statusCode: Int, rawBody: String?): ApiException {
        var errorCode: String? = null
        var errorMessage: String? = null

        if (!rawBody.isNullOrBlank()) {
            // If the body is not valid JSON, both values stay null and the message falls back to
            // the status text.
            try {
                val jsonObj = JSONObject(rawBody)
                if (jsonObj.has("error")) {
                    val errObj = jsonObj.optJSONObject("error")
                    if (errObj != null) {
                        val codeValue = errObj.optString("code")
                        // For example, a 409 with {"error":{"code":"ALREADY_PAID"}} leaves the
                        // message null, so the fixed ALREADY_PAID text is used.
                        errorCode = codeValue.takeIf { it.isNotEmpty() }
                        val msgValue = errObj.optString("message")
                        errorMessage = msgValue.takeIf { it.isNotEmpty() }
                    } else {
                        // Reached when "error" is a plain value rather than an object, so there is
                        // a message but no code.
                        val errMsg = jsonObj.optString("error")
                        errorMessage = errMsg.takeIf { it.isNotEmpty() }
                    }
                } else if (jsonObj.has("message")) {
                    val msg = jsonObj.optString("message")
                    errorMessage = msg.takeIf { it.isNotEmpty() }
                }
            } catch (_: Exception) {
                // 解析失败时保持默认值
            }
        }
        
        val formattedMessage = mapErrorToUserMessage(statusCode, errorCode, errorMessage)
        return ApiException(
            statusCode = statusCode,
            errorCode = errorCode,
            message = formattedMessage
        )
    }
}
