/*
 * Checks OkHttpUtils against the Harness panel. The region and init endpoints come back as raw
 * text, while other answers are decoded. An undecodable answer reaches the failure callback and is
 * logged as a parse-error report. A login's cookies are then sent only to the link and user info
 * paths. get turns the asynchronous callbacks into a blocking call that returns either the result
 * string or the IOException.
 */
package com.github.kr328.clash

import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class OkHttpUtilsTest : Harness() {
    private fun get(url: String): Any {
        // Whichever callback runs sets answer, and the poll below returns once either one has.
        var answer: Any? = null
        OkHttpUtils.getDataAsynFromNet(url, object : OkHttpUtils.MyNetCall {
            override fun success(response: Response, result: String) {
                answer = result
            }

            override fun failed(call: Call, e: IOException) {
                answer = e
            }
        })
        waitFor("an answer from $url") { answer != null }
        return answer!!
    }

    @Test
    fun plainEndpointsPassAsTheyAreOthersAreDecoded() {
        assertEquals("hk", get(Domain.REGION_URL))
        assertEquals(panel.base, get(Domain.INIT_URL))
        Domain.BASE_URL = panel.base
        assertTrue(get(panel.base + "/v1/config").toString().startsWith("{\"levelDesc\""))
        assertTrue(get(panel.base + "/v1/broadcast").toString().startsWith("{\"title\""))
    }

    @Test
    fun undecodableAnswerFailsAndIsReported() {
        assertTrue(get(panel.base + "/init?again") is IOException)
        // The parse failure is reported under the MobclickAgent log tag, which the test reads from
        // Robolectric's captured logs.
        waitFor("the report") { ShadowLog.getLogsForTag("MobclickAgent").any { it.msg.contains("interface_parse_error") } }
        assertTrue(get(panel.base + "/missing") is IOException)
    }

    @Test
    fun loginCookiesGoToLinkAndUserInfoOnly() {
        Domain.BASE_URL = panel.base
        // Before any login, user info fails, which ties the later success to the saved cookies.
        assertTrue(get(panel.base + "/v1/userinfo") is IOException)
        var saved = false
        OkHttpUtils.postDataAsynToNet(Domain.getLoginUrl(), mapOf("username" to "alice", "password" to "alice123"),
            object : OkHttpUtils.CallbackWithDialog(org.robolectric.RuntimeEnvironment.getApplication(), "") {
                override fun success(response: Response, result: String) {
                    saved = true
                }
            })
        waitFor("the login") { saved }
        assertTrue(get(panel.base + "/v1/userinfo").toString().contains("\"username\":\"alice\""))
        val jar = OkHttpUtils.mOkHttpClient.cookieJar()
        // For the link path the jar returns the five login cookies in this order, and it returns
        // none for broadcast.
        assertEquals(listOf("uid", "email", "key", "ip", "expire_in"),
            jar.loadForRequest(HttpUrl.get(panel.base + "/v1/link")).map { it.name() })
        assertTrue(jar.loadForRequest(HttpUrl.get(panel.base + "/v1/broadcast")).isEmpty())
    }
}
