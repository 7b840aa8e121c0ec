/*
 * Stands in for the app's backend API (ApiClient.BASE_URL, the endpoints of X0ApiService), which
 * cannot be had here. An in-process HTTP server on 127.0.0.1 at a free port, seeded from
 * stubs/seed.json: it signs accounts in with their passwords, issues and revokes bearer tokens,
 * keeps a login log per sign-in (with the client's platform and device headers and any uploaded
 * position), stores identity photos, changes passwords, takes one score submission per account
 * and exam, and answers progress and payment reports. Every answer is the envelope
 * {success, data} or {success: false, error: {code, message}}.
 */
package com.example.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID

class BackendStandIn(seedFile: File = File("stubs/seed.json")) {
    class Account(
        val id: String, var password: String, val name: String, val className: String, val email: String,
        var mustChangePassword: Boolean, var banned: Boolean
    )
    class LoginLog(val accountId: String, val platform: String?, val deviceModel: String?) {
        var location: Map<String, Any?>? = null
    }
    class Record(
        val id: String, val accountId: String, val examId: String, val scores: Map<String, String>,
        var status: String, var price: String?, var paymentStatus: String, val createdAt: String
    ) {
        var paymentReportedAt: String? = null
    }
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    val accounts = LinkedHashMap<String, Account>()
    val exams = ArrayList<Map<String, Any?>>()
    val records = ArrayList<Record>()
    val loginLogs = HashMap<String, LoginLog>()
    private val tokens = HashMap<String, String>()
    private val photos = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        @Suppress("UNCHECKED_CAST")
        val seed = json.fromJson(seedFile.readText()) as Map<String, List<Map<String, Any?>>>
        seed.getValue("accounts").forEach {
            val a = Account(it["id"] as String, it["password"] as String, it["name"] as String, it["className"] as String,
                it["email"] as String, it["mustChangePassword"] == true, it["banned"] == true)
            accounts[a.id] = a
        }
        exams += seed.getValue("exams")
        @Suppress("UNCHECKED_CAST")
        seed.getValue("records").forEach {
            records += Record(it["id"] as String, it["accountId"] as String, it["examId"] as String, it["scores"] as Map<String, String>,
                it["status"] as String, it["price"] as String?, it["paymentStatus"] as String, it["createdAt"] as String)
        }
        server.createContext("/api/v1/") { exchange -> synchronized(this) { answer(exchange) } }
    }

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            200 to mapOf("success" to true, "data" to route(exchange))
        } catch (f: Failure) {
            f.status to mapOf("success" to false, "error" to mapOf("code" to f.code, "message" to f.message))
        }
        val bytes = json.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val post = exchange.requestMethod == "POST"
        if (post && path == "auth/login") return login(exchange, body(exchange))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = tokens[token]?.let { accounts[it] } ?: throw Failure(401, "INVALID_TOKEN", "登录会话无效或已过期")
        if (account.banned) throw Failure(403, "ACCOUNT_BANNED", "账号已暂停使用")
        val freeDuringForcedChange = setOf("auth/me", "me", "auth/logout", "auth/change-password", "auth/change-password/photo")
        if (account.mustChangePassword && path !in freeDuringForcedChange) {
            throw Failure(403, "PASSWORD_CHANGE_REQUIRED", "首次登录或重置密码后必须先修改密码")
        }
        return when {
            post && path == "auth/logout" -> mapOf("loggedOut" to (tokens.remove(token) != null))
            !post && (path == "auth/me" || path == "me") -> user(account)
            post && path == "auth/login/location" -> uploadLocation(account, body(exchange))
            post && path == "auth/change-password/photo" -> uploadPhoto(account, body(exchange))
            post && path == "auth/change-password" -> changePassword(account, body(exchange))
            !post && path == "exams" -> mapOf("items" to exams)
            !post && path.startsWith("exams/") -> mapOf("exam" to exam(path.removePrefix("exams/")))
            post && path == "submissions" -> submit(account, body(exchange))
            !post && path == "me/progress" -> mapOf("record" to records.lastOrNull { it.accountId == account.id }?.let(::recordJson))
            post && path.startsWith("me/payments/") && path.endsWith("/report") ->
                reportPayment(account, path.removePrefix("me/payments/").removeSuffix("/report"))
            else -> throw Failure(404, "NOT_FOUND", "接口不存在")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun body(exchange: HttpExchange): Map<String, Any?> = try {
        json.fromJson(exchange.requestBody.readBytes().decodeToString()) as Map<String, Any?>
    } catch (e: Exception) {
        throw Failure(400, "INVALID_JSON", "请求体不是有效的 JSON 对象")
    }

    private fun user(a: Account) = mapOf(
        "id" to a.id, "name" to a.name, "email" to a.email, "className" to a.className, "mustChangePassword" to a.mustChangePassword
    )

    private fun issueToken(a: Account) = UUID.randomUUID().toString().also { tokens[it] = a.id }

    private fun login(exchange: HttpExchange, req: Map<String, Any?>): Any {
        val id = req["id"] as? String ?: ""
        val password = req["password"] as? String ?: ""
        if (!id.matches(Regex("\\d{6}")) || password.isEmpty()) throw Failure(400, "VALIDATION_ERROR", "用户 ID 须为 6 位数字且密码不能为空")
        val account = accounts[id]?.takeIf { it.password == password } ?: throw Failure(401, "INVALID_CREDENTIALS", "用户 ID 或密码错误")
        if (account.banned) throw Failure(403, "ACCOUNT_BANNED", "账号已暂停使用")
        val logId = "log-" + UUID.randomUUID()
        loginLogs[logId] = LoginLog(id, exchange.requestHeaders.getFirst("X-Client-Platform"), exchange.requestHeaders.getFirst("X-Device-Model"))
        return mapOf(
            "accessToken" to issueToken(account), "tokenType" to "Bearer", "expiresIn" to 259200, "loginLogId" to logId,
            "user" to user(account), "nextAction" to if (account.mustChangePassword) "change_password" else null
        )
    }

    private fun uploadLocation(a: Account, req: Map<String, Any?>): Any {
        val log = loginLogs[req["loginLogId"]]?.takeIf { it.accountId == a.id } ?: throw Failure(404, "LOGIN_LOG_NOT_FOUND", "登录记录未找到或已失效")
        val lat = req["latitude"] as? Double
        val lng = req["longitude"] as? Double
        val acc = req["accuracy"] as? Double
        if (lat == null || lng == null || acc == null || lat !in -90.0..90.0 || lng !in -180.0..180.0 || acc <= 0.0) {
            throw Failure(400, "VALIDATION_ERROR", "位置坐标或精度无效")
        }
        log.location = req
        return mapOf("uploaded" to true)
    }

    private fun uploadPhoto(a: Account, req: Map<String, Any?>): Any {
        val url = req["photoDataUrl"] as? String ?: ""
        val match = Regex("^data:image/(jpeg|png);base64,(.+)$").find(url)
        val bytes = match?.let { runCatching { Base64.getDecoder().decode(it.groupValues[2]) }.getOrNull() }
        val jpeg = bytes != null && bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        val png = bytes != null && bytes.size > 8 && bytes.copyOfRange(0, 4).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47))
        if (bytes == null || !(jpeg || png) || bytes.size < 1024 || bytes.size > 2_936_012) {
            throw Failure(400, "INVALID_PHOTO", "照片大小必须在 1KB 到 2.8MiB 之间，且格式须为有效 JPEG/PNG")
        }
        val id = "photo-" + UUID.randomUUID()
        photos[id] = a.id
        return mapOf("photoRecordId" to id)
    }

    private fun changePassword(a: Account, req: Map<String, Any?>): Any {
        val current = req["currentPassword"] as? String
        val new = req["newPassword"] as? String ?: ""
        if (photos[req["photoRecordId"]] != a.id) throw Failure(400, "INVALID_PHOTO_RECORD", "照片记录不存在、已过期或不属于当前用户")
        if (new.length !in 8..128) throw Failure(400, "VALIDATION_ERROR", "新密码长度必须在 8 至 128 个字符之间")
        // A forced change may leave the current password out; a voluntary one needs it.
        if ((!a.mustChangePassword || current != null) && current != a.password) {
            throw Failure(400, "CURRENT_PASSWORD_INVALID", "当前密码不正确")
        }
        if (new == a.password) throw Failure(400, "PASSWORD_UNCHANGED", "新密码不能与当前密码相同")
        photos.remove(req["photoRecordId"])
        a.password = new
        a.mustChangePassword = false
        tokens.values.removeAll { it == a.id }
        return mapOf("accessToken" to issueToken(a), "tokenType" to "Bearer", "expiresIn" to 259200, "photoArchived" to true, "user" to user(a))
    }

    private fun exam(id: String) = exams.firstOrNull { it["id"] == id } ?: throw Failure(404, "EXAM_NOT_FOUND", "考试不存在或已被移除")

    private fun submit(a: Account, req: Map<String, Any?>): Any {
        val exam = exam(req["examId"] as? String ?: "")
        val scores = (req["scores"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value.toString().trim() } ?: emptyMap()
        if (scores.keys != (exam["subjects"] as List<*>).toSet() || scores.values.any { it.toDoubleOrNull() == null }) {
            throw Failure(400, "VALIDATION_ERROR", "须为本场考试的每个科目填写有效分数")
        }
        if (records.any { it.accountId == a.id && it.examId == exam["id"] }) throw Failure(409, "ALREADY_SUBMITTED", "您已提交过本场考试成绩，请勿重复提交")
        val record = Record("rec-" + UUID.randomUUID(), a.id, exam["id"] as String, scores, "pending", null, "unpaid", Instant.now().toString())
        records += record
        return mapOf("id" to record.id, "status" to record.status, "scores" to record.scores, "createdAt" to record.createdAt)
    }

    private fun recordJson(r: Record): Map<String, Any?> {
        val account = accounts.getValue(r.accountId)
        return mapOf(
            "id" to r.id, "examId" to r.examId, "examName" to exams.firstOrNull { it["id"] == r.examId }?.get("name"),
            "studentName" to account.name, "studentClass" to account.className, "scores" to r.scores, "status" to r.status,
            "price" to r.price, "paymentStatus" to r.paymentStatus, "paymentReportedAt" to r.paymentReportedAt, "createdAt" to r.createdAt
        )
    }

    private fun reportPayment(a: Account, recordId: String): Any {
        val record = records.firstOrNull { it.id == recordId && it.accountId == a.id } ?: throw Failure(404, "RECORD_NOT_FOUND", "未查询到对应成绩记录")
        if (record.paymentStatus != "unpaid") throw Failure(409, "ALREADY_PAID", "该成绩记录已申报或已确认到账，无需重复申报")
        if (record.status != "approved" || record.price.isNullOrBlank()) throw Failure(409, "PAYMENT_NOT_READY", "成绩尚未审核通过或未设置金额，暂无法申报付款")
        record.paymentStatus = "reported"
        record.paymentReportedAt = Instant.now().toString()
        return mapOf("paymentStatus" to record.paymentStatus, "paymentReportedAt" to record.paymentReportedAt)
    }
}
