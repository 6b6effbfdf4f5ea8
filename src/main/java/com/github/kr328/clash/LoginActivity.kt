/*
 * Sends the typed username and password to the panel's login endpoint through OkHttpUtils'
 * asynchronous post. A failed request and an answer that can't be decoded both show the
 * network-error toast. A decoded answer shows the server's info text, and on code 200 the pair is
 * saved and AccelerateActivity opens with the returned user info.
 */
package com.github.kr328.clash

import android.content.Intent
import android.widget.EditText
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.rocket.app.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class LoginActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_login

    override fun initListener() {
        findViewById<android.view.View>(R.id.btnLogin).setOnClickListener {
            // Only the username is trimmed; the password is sent exactly as typed.
            val username = findViewById<EditText>(R.id.etUsername).text.toString().trim()
            val password = findViewById<EditText>(R.id.etPassword).text.toString()
            val paramMap = hashMapOf("username" to username, "password" to password)
            OkHttpUtils.postDataAsynToNet(Domain.getLoginUrl(), paramMap, object : OkHttpUtils.MyNetCall {
                override fun failed(call: Call, e: IOException) {
                    ToastUtils.showShort(R.string.network_error)
                }

                override fun success(response: Response, result: String) {
                    // A parse failure becomes null, so a malformed body takes the same
                    // network-error path as a failed request.
                    val baseResponse: BaseResponse<UserInfo>? = try {
                        GsonUtils.getGson().fromJson(result, object : TypeToken<BaseResponse<UserInfo>>() {}.type)
                    } catch (e: JsonParseException) {
                        null
                    }
                    if (baseResponse == null) {
                        ToastUtils.showShort(R.string.network_error)
                        return
                    }
                    // The server's message is shown for every decoded answer, whether it succeeded
                    // or not.
                    ToastUtils.showShort(baseResponse.info)
                    if (baseResponse.code == 200) {
                        SPUtils.getInstance().put("username", username)
                        SPUtils.getInstance().put("password", password)
                        // The login screen finishes right after it starts the next screen, so back
                        // does not return to it.
                        startActivity(Intent(mActivity, AccelerateActivity::class.java)
                            .putExtra("userInfo", baseResponse.data))
                        finish()
                    }
                }
            })
        }
    }
}
