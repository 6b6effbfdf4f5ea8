/*
 * Hands OkHttp's background results to a MyNetCall on the main thread through OkHttpUtils.handler.
 * Successful bodies from a fixed set of endpoints pass through as plain text. Every other
 * successful body is Base64-decoded, run through CommonUtils.rc4 and passed on as UTF-8 text.
 * Decoding failures, HTTP error statuses and transport failures are also posted to the main
 * handler, and decoding failures are reported to analytics as well.
 */
package com.github.kr328.clash.utils

import android.util.Base64

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent

import java.io.IOException
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import kotlin.text.Charsets

class HandlerResultCallback internal constructor(
    val myNetCall: OkHttpUtils.MyNetCall,
    val request: Request
) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        OkHttpUtils.handler.post { myNetCall.failed(call, e) }
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // string() consumes the body, so it is read once here and reused in every branch
            // below; a missing body becomes an empty string.
            val body = response.body()?.string() ?: ""
            val responseUrl = request.url().url().toString()
            LogUtils.d("OkhttpUtil", "url:" + responseUrl + ";originResult: " + body)
            // These endpoints answer in plain text; all others are RC4-encrypted Base64
            if (responseUrl == Domain.INIT_URL
                || responseUrl == Domain.BACKUP_INIT_URL || responseUrl == Domain.REGION_URL
                || responseUrl == "${if (Domain.BASE_URL=="") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL}/v1/config"
            ) {
                // Flag 0 marks the undecoded path; the config URL compared above uses the saved
                // lastServerUrl whenever Domain.BASE_URL is empty, the same fallback the cookie
                // jar uses.
                OkHttpUtils.handler.post(ResultRunnable(0, this, response, body))
            } else {
                    try {
                        // Any exception from Base64 decoding, rc4 or UTF-8 conversion drops to the
                        // catch block, so a malformed body never reaches a ResultRunnable.
                        val decodeResult: String = CommonUtils.rc4(Base64.decode(body, Base64.DEFAULT), "RC4_KEY_PLACEHOLDER").toString(
                            Charsets.UTF_8)
                        OkHttpUtils.handler.post(ResultRunnable(1, this, response, decodeResult))
                        LogUtils.d("OkhttpUtil", "url:" + responseUrl + " decodeResult :" + decodeResult)
                    } catch (ex: Exception) {
                        // The error is posted before the analytics calls, and the same raw body
                        // and exception text are sent twice: once as an error report and once as
                        // an interface_parse_error event.
                        OkHttpUtils.handler.post(ErrorRunnable(0, this, call))

                        // Report the response that could not be decoded
                        val jsonObject = JsonObject()
                        jsonObject.addProperty("responseResult", body)
                        jsonObject.addProperty("ex", ex.toString())
                        MobclickAgent.reportError(CommonUtils.getApp(), jsonObject.toString())

                        val params = HashMap<String, Any>()
                        params["responseResult"] = body
                        params["ex"] = ex.toString()
                        MobclickAgent.onEventObject(CommonUtils.getApp(), "interface_parse_error", params)
                    }
            }
        } else {
            // The body of an unsuccessful response is never read, so it is closed here to release
            // the connection.
            response.close()
            OkHttpUtils.handler.post(ErrorRunnable(1, this, call))
        }
    }
}
