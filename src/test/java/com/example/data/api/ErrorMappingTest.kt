/*
 * Pins ApiClient's three error translations. parseError turns a status and a raw body into an
 * error carrying a code and a message. mapErrorToUserMessage picks the text shown for a status, an
 * error code and a server message, and mapExceptionToUserMessage picks one for a thrown exception.
 * Only parseError needs a client instance, so only that test resets the singleton first.
 */
package com.example.data.api

import androidx.test.core.app.ApplicationProvider
import com.example.freshApiClient
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorMappingTest {
    @Test
    fun parseErrorReadsThreeBodyShapes() {
        freshApiClient()
        val client = ApiClient.getInstance(ApplicationProvider.getApplicationContext())
        // The nested error object carries an empty message, so the user text comes from the known
        // code ALREADY_PAID.
        val nested = client.parseError(409, """{"error":{"code":"ALREADY_PAID","message":""}}""")
        assertEquals("ALREADY_PAID", nested.errorCode)
        assertEquals("该成绩记录已确认到账，无需重复申报", nested.message)
        // A bare string under "error" gives no code and becomes the message as it stands.
        val plain = client.parseError(400, """{"error":"bad field"}""")
        assertEquals(null, plain.errorCode)
        assertEquals("bad field", plain.message)
        // A top-level "message" field is read as well.
        assertEquals("not here", client.parseError(404, """{"message":"not here"}""").message)
        // A body that is not JSON keeps the status and falls back to the text for that status.
        val broken = client.parseError(502, "<html>")
        assertEquals(502, broken.statusCode)
        assertEquals("网关或后端服务暂不可用 (HTTP 502)", broken.message)
    }

    @Test
    fun userMessageComesFromTheCodeBeforeTheStatus() {
        // A known code wins over the status, and fixed texts ignore the server's message.
        assertEquals("账号已暂停使用", ApiClient.mapErrorToUserMessage(401, "ACCOUNT_BANNED", "server text"))
        // Unlike ACCOUNT_BANNED, this code's fixed text is only a fallback: the server message
        // wins when present, and the next line shows the fixed text when it is null.
        assertEquals("server text", ApiClient.mapErrorToUserMessage(500, "INVALID_CREDENTIALS", "server text"))
        assertEquals("用户 ID 或密码错误，请核对后重试", ApiClient.mapErrorToUserMessage(500, "INVALID_CREDENTIALS", null))
        // Unknown or missing codes fall back to the status.
        assertEquals("请求的资源未找到 (HTTP 404)", ApiClient.mapErrorToUserMessage(404, "SOMETHING_NEW", null))
        // For 500 the server message is appended after the status text, while the unlisted status
        // 418 below gets generic text that includes only the number.
        assertEquals("服务端异常 (HTTP 500)：boom", ApiClient.mapErrorToUserMessage(500, null, "boom"))
        assertEquals("网络请求失败 (HTTP 418)", ApiClient.mapErrorToUserMessage(418, null, null))
    }

    @Test
    fun exceptionMessagesPickTheMostSpecificType() {
        // SocketTimeoutException, UnknownHostException and ConnectException are all IOExceptions,
        // so each must be matched before the generic IOException case, which prefixes the
        // exception's own message.
        assertEquals("网络连接超时，请检查网络后重试", ApiClient.mapExceptionToUserMessage(SocketTimeoutException()))
        assertEquals("无法连接到服务器，请检查设备网络设置", ApiClient.mapExceptionToUserMessage(UnknownHostException()))
        assertEquals("连接服务器失败，请稍后重试", ApiClient.mapExceptionToUserMessage(ConnectException()))
        assertEquals("api text", ApiClient.mapExceptionToUserMessage(ApiException(400, null, "api text")))
        assertEquals("网络通信异常：reset", ApiClient.mapExceptionToUserMessage(IOException("reset")))
        // Any exception outside the cases above gets the fixed unknown-error text.
        assertEquals("发生未知错误", ApiClient.mapExceptionToUserMessage(IllegalStateException()))
    }
}
