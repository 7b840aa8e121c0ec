/*
 * Exercises X0Repository paths that need the backend to answer in a particular way: a submission
 * whose connection drops, an account banned mid-session, and profile and exam reads. BackendRule
 * starts a fresh BackendStandIn before each test and points ApiClient at it. The first test
 * instead points ApiClient at its own MockWebServer before building the repository.
 */
package com.example.data.repository

import androidx.test.core.app.ApplicationProvider
import com.example.data.api.ApiClient
import com.example.data.api.ApiException
import com.example.freshApiClient
import com.example.BackendRule
import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Repository branches that no screen reaches on its own. */
@RunWith(RobolectricTestRunner::class)
class RepositoryBranchesTest {
    @get:Rule
    val backendRule = BackendRule()
    /**
     * A getter, because BackendRule assigns backend only in before(), after this instance has been
     * constructed.
     */
    private val backend get() = backendRule.backend

    /**
     * Built on each call, so it picks up whichever ApiClient is current, including one rebuilt
     * after freshApiClient.
     */
    private fun repository() = X0Repository(ApiClient.getInstance(ApplicationProvider.getApplicationContext()))

    @Test
    fun droppedSubmissionIsRecoveredOnlyForTheSameExam() = runBlocking {
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                // Submissions are read and then the connection is dropped, so the client gets an
                // IOException with no response; every other path answers with one record, id r9
                // for exam e1.
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/api/v1/submissions" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    else -> MockResponse().setBody("""{"success":true,"data":{"record":{"id":"r9","examId":"e1"}}}""")
                }
            }
            freshApiClient(server.url("/api/v1/").toString())
            val repository = repository()
            // For e1, the follow-up lookup finds a record for the same exam, so the result is
            // TimeoutRecovered carrying r9.
            val recovered = repository.submitScoresWithTimeoutSafeguard("e1", mapOf("数学" to "90")).getOrThrow()
            assertEquals("r9", (recovered as SubmissionOutcome.TimeoutRecovered).record.id)
            // For e2, the only record belongs to e1, so nothing is recovered and the original
            // IOException surfaces.
            val lost = repository.submitScoresWithTimeoutSafeguard("e2", mapOf("数学" to "90"))
            assertTrue(lost.exceptionOrNull() is IOException)
        }
    }

    @Test
    fun bannedAnswerToAnyCallRaisesTheBanEvent() = runBlocking {
        val repository = repository()
        repository.login("100001", "pass1234").getOrThrow()
        // The ban is set after login, so the token already exists and the ban shows up on the next
        // authenticated call.
        backend.accounts.getValue("100001").banned = true
        // UNDISPATCHED starts collecting immediately on this thread, so the collector is already
        // waiting before getExams runs.
        val event = async(start = CoroutineStart.UNDISPATCHED) { repository.accountBannedEvents.first() }
        val failure = repository.getExams().exceptionOrNull() as ApiException
        assertEquals("ACCOUNT_BANNED", failure.errorCode)
        // The test fails with a timeout if no ban event arrives within five seconds.
        withTimeout(5_000) { event.await() }
    }

    @Test
    fun profileAndExamDetailComeFromTheBackend() = runBlocking {
        val repository = repository()
        repository.login("100004", "pass1234").getOrThrow()
        // Overwriting the stored name with "stale" lets the next two assertions show that getMe
        // both returns and stores the backend's profile.
        repository.tokenManager.saveUserInfo("100004", "stale", null, null, false)
        assertEquals("赵六", repository.getMe().getOrThrow().name)
        assertEquals("赵六", repository.tokenManager.getUserName())
        assertEquals(listOf("物理", "化学"), repository.getExamDetail("exam-2026-final").getOrThrow().subjects)
        // An unknown exam id surfaces the backend's EXAM_NOT_FOUND code through ApiException.
        assertEquals("EXAM_NOT_FOUND", (repository.getExamDetail("nope").exceptionOrNull() as ApiException).errorCode)
    }
}
