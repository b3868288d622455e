/*
 * Tests HttpMethodsImpl against a local MockWebServer whose address becomes api.base.url before
 * any request. Each test queues one canned answer, sends one request and checks which callback got
 * what, then what reached the server. Callbacks are awaited by running the main looper by hand.
 * The server is shared by all tests and hands out recorded requests in order, so each test takes
 * its own request before the next one runs.
 */
package com.network.common_http.base.http

import android.os.Looper
import com.example.networkRequest.base.http.ApiConstant
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpMethodsImplTest {

    companion object {
        /**
         * Static so that it starts once per class, before anything reads the base URL.
         */
        private val server = MockWebServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            // Must come before ApiConstant.BASE_URL is first read; that value is fixed then, and a
            // later change is not seen.
            System.setProperty("api.base.url", server.url("/").toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }

    /** Sends one request and drives the main looper until a callback has come back. */
    private fun request(method: HttpEnum, name: String, data: Map<String, Any>): List<String> {
        val http = HttpMethodsImpl()
        http.init(RuntimeEnvironment.getApplication())
        val result = ArrayList<String>()
        // Both callbacks write into one list, so its size shows which one ran: one element for
        // responseData, two for errorMessage.
        http.httpsRequest(method, name, data, { result.add(it) }, { code, msg -> result.add(code); result.add(msg) })
        val end = System.currentTimeMillis() + 10_000
        // Ends at the first callback or after ten seconds; on timeout the empty list fails the
        // caller's assertion.
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            // The paused main looper runs nothing by itself; idle runs what is queued now.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result
    }

    @Test
    fun postSuccessHandsDataToResponseData() {
        // commonHeads is global, so this header also goes out with the requests of later tests.
        ApiConstant.commonHeads["token"] = "abc"
        server.enqueue(MockResponse().setBody("""{"msgCode":1,"msg":"ok","data":{"id":7,"name":"x"}}"""))

        val result = request(HttpEnum.POST, "user/login", mapOf("phone" to "123"))

        // Only the data part of the msgCode 1 envelope is handed on, as compact JSON text.
        assertEquals(listOf("""{"id":7,"name":"x"}"""), result)
        val sent = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", sent.method)
        assertEquals("/user/login", sent.path)
        // The map goes out as a JSON body encoded by Gson.
        assertEquals("""{"phone":"123"}""", sent.body.readUtf8())
        assertEquals("abc", sent.getHeader("token"))
    }

    @Test
    fun getSendsQueryAndOtherCodeUsesFallbackText() {
        server.enqueue(MockResponse().setBody("""{"msgCode":3}"""))

        val result = request(HttpEnum.GET, "exam/list", mapOf("page" to 2))

        // msgCode 3 is not success and the answer has no msg, so errorMessage gets "3" and the
        // fallback text.
        assertEquals(listOf("3", "接口没有返回错误信息"), result)
        val sent = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("GET", sent.method)
        // GET turns the map into the query string, here page=2.
        assertEquals("/exam/list?page=2", sent.path)
    }

    @Test
    fun nonJsonAnswerReachesSystemError() {
        server.enqueue(MockResponse().setBody("<html>"))

        val result = request(HttpEnum.POST, "a", emptyMap())

        // HTML can't be decoded as the envelope, so the error path fires; the message is only
        // checked to be non-empty.
        assertEquals("系统错误", result[0])
        assertTrue(result[1].isNotEmpty())
        // Taken so that the next test's takeRequest doesn't receive this request.
        server.takeRequest(5, TimeUnit.SECONDS)
    }

    @Test
    fun cancelAllDropsCallbacksOfRequestInFlight() {
        // The one-second body delay keeps the request in flight while cancelAll runs.
        server.enqueue(MockResponse().setBody("""{"msgCode":1,"data":1}""").setBodyDelay(1, TimeUnit.SECONDS))
        val http = HttpMethodsImpl()
        http.init(RuntimeEnvironment.getApplication())
        val result = ArrayList<String>()
        http.httpsRequest(HttpEnum.GET, "slow", emptyMap(), { result.add(it) }, { code, _ -> result.add(code) })
        // Waits until the server has the request, so cancelAll comes after sending and before the
        // answer.
        server.takeRequest(5, TimeUnit.SECONDS)

        http.cancelAll()
        // Longer than the body delay, so any answer has arrived; idle then runs anything posted
        // for it.
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<String>(), result)
    }
}
