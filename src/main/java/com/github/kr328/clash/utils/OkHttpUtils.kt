/*
 * Holds one shared OkHttpClient with 10-second timeouts and a cookie jar that stores selected
 * login cookies in SPUtils and sends them back only on the link and userinfo endpoints. The GET
 * and POST helpers add the app's version headers to each request and enqueue it with a
 * HandlerResultCallback. That callback delivers the outcome to a MyNetCall on the main thread
 * through the shared handler. CallbackWithDialog is a MyNetCall that shows a blocking progress
 * dialog while a request runs and dismisses it on either outcome.
 */
package com.github.kr328.clash.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.blankj.utilcode.util.SPUtils

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkHttpUtils {

    /**
     * Bound to the main looper, so anything posted to it, such as HandlerResultCallback's results,
     * runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val mOkHttpClient: OkHttpClient

    init {
        val builder =
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)

        builder.cookieJar(object : CookieJar {
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // Saved login cookies are only sent to the link and userinfo endpoints
                val cookieList = mutableListOf<Cookie>()
                val requestUrl = url.url().toString()
                // The saved lastServerUrl stands in for the base whenever Domain.BASE_URL is
                // empty, so the endpoint comparison below still has a base to match against.
                val base = if (Domain.BASE_URL == "") {
                    SPUtils.getInstance().getString("lastServerUrl", "")
                } else {
                    Domain.BASE_URL
                }
                if (requestUrl == "$base/v1/link"
                    || requestUrl == "$base/v1/userinfo"
                ) {
                    cookieList.addAll(
                        getLocalCookie()
                    )
                }
                return cookieList
            }

            override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
                // If it is a login interface, some fields of the cookie are saved
                val requestUrl = url.url().toString()
                if (requestUrl == Domain.getLoginUrl()) {
                    // Names are matched by prefix in this order, so a cookie named uid2 is stored
                    // under cookie_uid. Only its value and domain are kept, and a later cookie
                    // with the same prefix overwrites an earlier one.
                    cookies.forEach {
                        if (it.name().startsWith("uid")) {
                            SPUtils.getInstance().put("cookie_uid", it.value())
                            SPUtils.getInstance().put("cookie_uid_domain", it.domain())
                        } else if (it.name().startsWith("email")) {
                            SPUtils.getInstance().put("cookie_email", it.value())
                            SPUtils.getInstance().put("cookie_email_domain", it.domain())
                        } else if (it.name().startsWith("key")) {
                            SPUtils.getInstance().put("cookie_key", it.value())
                            SPUtils.getInstance().put("cookie_key_domain", it.domain())
                        } else if (it.name().startsWith("ip")) {
                            SPUtils.getInstance().put("cookie_ip", it.value())
                            SPUtils.getInstance().put("cookie_ip_domain", it.domain())
                        } else if (it.name().startsWith("expire_in")) {
                            SPUtils.getInstance().put("cookie_expire_in", it.value())
                            SPUtils.getInstance().put("cookie_expire_in_domain", it.domain())
                        }
                    }
                }
            }
        })
        // Built once, when the object is first used, and shared by every request, so the cookie
        // jar and timeouts apply to all calls.
        mOkHttpClient = builder.build()
    }

    /**
     * Rebuilds the saved login cookies from SPUtils, adding each one only when its stored value is
     * non-empty, so the list is empty before any login has been saved. The rebuilt cookies carry
     * the bare names uid, email, key, ip and expire_in, with the stored domain and no other
     * attributes.
     */
    fun getLocalCookie(): MutableList<Cookie> {
        val list = mutableListOf<Cookie>()
        val uid = SPUtils.getInstance().getString("cookie_uid", "")
        if (uid.isNotEmpty()) {
            val cookieUid = Cookie.Builder()
                .name("uid")
                .value(SPUtils.getInstance().getString("cookie_uid", ""))
                .domain(SPUtils.getInstance().getString("cookie_uid_domain", ""))
                .build()
            list.add(cookieUid)
        }
        val email = SPUtils.getInstance().getString("cookie_email", "")
        if (email.isNotEmpty()) {
            val cookieEmail = Cookie.Builder()
                .name("email")
                .value(SPUtils.getInstance().getString("cookie_email", ""))
                .domain(SPUtils.getInstance().getString("cookie_email_domain", ""))
                .build()
            list.add(cookieEmail)
        }
        val key = SPUtils.getInstance().getString("cookie_key", "")
        if (key.isNotEmpty()) {
            val cookieKey = Cookie.Builder()
                .name("key")
                .value(SPUtils.getInstance().getString("cookie_key", ""))
                .domain(SPUtils.getInstance().getString("cookie_key_domain", ""))
                .build()
            list.add(cookieKey)
        }
        val ip = SPUtils.getInstance().getString("cookie_ip", "")
        if (ip.isNotEmpty()) {
            val cookieIp = Cookie.Builder()
                .name("ip")
                .value(SPUtils.getInstance().getString("cookie_ip", ""))
                .domain(SPUtils.getInstance().getString("cookie_ip_domain", ""))
                .build()
            list.add(cookieIp)
        }
        val expireIn = SPUtils.getInstance().getString("cookie_expire_in", "")
        if (expireIn.isNotEmpty()) {
            val cookieExpireIn = Cookie.Builder()
                .name("expire_in")
                .value(SPUtils.getInstance().getString("cookie_expire_in", ""))
                .domain(SPUtils.getInstance().getString("cookie_expire_in_domain", ""))
                .build()
            list.add(cookieExpireIn)
        }
        return list
    }

    /**
     * Asynchronous get request
     */
     fun getDataAsynFromNet(url: String, myNetCall: MyNetCall) {
        // The callback keeps this request so that HandlerResultCallback can compare its URL and
        // choose plain or decoded handling.
        val request: Request = Request.Builder().get().url(url)
            .addHeader("version_name", CommonUtils.getAppVersionName())
            .addHeader("version_code", CommonUtils.getAppVersionCode().toString())
            .build()

        mOkHttpClient.newCall(request).enqueue(HandlerResultCallback(myNetCall, request))
    }

    /**
     * Asynchronous post request
     */
    fun postDataAsynToNet(
        url: String,
        paramsMap: Map<String, String>,
        myNetCall: MyNetCall
    ) {
        val builder: FormBody.Builder = FormBody.Builder()
        // Each map entry becomes one form field; only the keys are logged, never the values.
        for (key in paramsMap.keys) {
            builder.add(key, paramsMap[key])
            Log.d("post http", "post_Params===" + key)
        }
        val body: FormBody = builder.build()
        val request: Request = Request.Builder().post(body).url(url)
            .addHeader("version_name", CommonUtils.getAppVersionName())
            .addHeader("version_code", CommonUtils.getAppVersionCode().toString())
            .build()
        mOkHttpClient.newCall(request).enqueue(HandlerResultCallback(myNetCall, request))
    }

/**
 * A dialog is created only when the context is an Activity that is not finishing; otherwise dialog
 * stays null and the callbacks only clear it. The user cannot cancel the dialog, so it stays until
 * failed or success runs, and subclasses that override these must call super to dismiss it.
 */
open class CallbackWithDialog(val context: Context, val msg: String) : MyNetCall {
    var dialog : ProgressDialog? = null

    init {
        if (context is Activity && !context.isFinishing) {
            dialog = ProgressDialog(context)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.setCancelable(false)
            dialog?.setMessage(msg)
            dialog?.show()
        }
    }

    override fun failed(call: Call, e: IOException) {
        // Clearing the reference after dismissing makes any later call a no-op.
        dialog?.dismiss()
        dialog = null
    }

    override fun success(response: Response, result: String) {
        dialog?.dismiss()
        dialog = null
    }
}

    /**
     * Result contract used by HandlerResultCallback: success receives the response and its text,
     * and failed receives the call and the IOException.
     */
    interface MyNetCall {
        fun success(response: Response, result: String)

        fun failed(call: Call, e: IOException)
    }
}
