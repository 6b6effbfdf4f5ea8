/*
 * Runs the launch screen: it checks a region endpoint that can shut the app down, resolves the
 * server base address (primary URL, then backup URL, then the last saved one), and starts a
 * countdown handler once an address is known. The handler's first tick also fetches remote config
 * into MainApplication.config. When the countdown reaches zero, it either opens LoginActivity or
 * logs in with saved credentials and moves on to AccelerateActivity. Domain.BASE_URL and the
 * lastServerUrl preference are the shared state: every resolver writes them before sending the
 * first handler message, and getConfig reads them.
 */
package com.github.kr328.clash

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.model.BaseResponse
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.utils.CommonUtils
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.rocket.ed3bb22d444b07c.R
import java.io.IOException
import java.util.HashMap
import kotlin.system.exitProcess
import okhttp3.Call
import okhttp3.Response

/**
 * The countdown can only start through handler.sendEmptyMessage(0), which is sent after a base
 * address has been resolved.
 */
@SuppressLint("CheckResult")
class SplashActivity : BaseActivity() {
    /**
     * Seconds left on the countdown, decremented once per handler tick, so 3s, 2s and 1s are shown
     * before the login step runs at 0.
     */
    var time = 3 //时间count
    /**
     * Built in the init block below, which runs before handler is initialised, and reused for
     * every start-image load.
     */
    val mOptions: DisplayImageOptions //图片配置

    companion object {
        /**
         * Kept in the companion so the count is shared by every SplashActivity instance; getConfig
         * retries while it is above zero, and a successful fetch resets it to 3.
         */
        var retryTime = 3 //获取配置失败重试次数
    }

    init {
        val builder = DisplayImageOptions.Builder()
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        builder.displayer(FadeInBitmapDisplayer(100))
        mOptions = builder.build()
    }


    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity, and messages are handled there. Each message is one countdown tick:
     * ticks with time above zero update the label and schedule the next tick one second later, and
     * time <= 0 ends the countdown.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only the first tick sees 3, because the else branch below decrements time on every
            // tick while it is above zero.
            if (time == 3) {
                getConfig()
            }
            if (time <= 0) {
                val username = SPUtils.getInstance().getString("username")
                val password = SPUtils.getInstance().getString("password")
                // Without both saved credentials the user goes straight to manual login.
                if (CommonUtils.isEmpty(username) || CommonUtils.isEmpty(password)) {
                    startActivity(Intent(mActivity, LoginActivity::class.java))
                    finish()
                } else {
                    findViewById<TextView>(R.id.tvSkip).setText(R.string.auto_logining)
                    val paramMap = HashMap<String, String>()
                    paramMap["username"] = username
                    paramMap["password"] = password

                    // Every outcome of this request finishes the splash screen: network failure,
                    // parse error, rejected login or accepted login.
                    OkHttpUtils.postDataAsynToNet(
                        Domain.getLoginUrl(),
                        paramMap,
                        object : OkHttpUtils.MyNetCall {
                            override fun failed(call: Call, e: IOException) {
                                ToastUtils.showShort(R.string.network_error)
                                startActivity(Intent(mActivity, LoginActivity::class.java))
                                finish()
                            }

                            override fun success(
                                response: Response,
                                result: String
                            ) {
                                try {
                                    LogUtils.d("SplashActivity", "登录返回值：$result")
                                    // The TypeToken keeps the generic UserInfo type, so data is
                                    // deserialized as UserInfo rather than as a plain map.
                                    val baseResponse: BaseResponse<UserInfo> = GsonUtils.getGson()
                                        .fromJson(result,
                                            object : TypeToken<BaseResponse<UserInfo>>() {}.type)
                                    // Only code 200 counts as a successful login; any other code
                                    // falls back to LoginActivity, while the server's info message
                                    // is still shown.
                                    if (baseResponse.code == 200) {
                                        val intent = Intent(mActivity, AccelerateActivity::class.java)
                                        intent.putExtra("userInfo", baseResponse.data)
                                        startActivity(intent)
                                    } else {
                                        startActivity(Intent(mActivity, LoginActivity::class.java))
                                    }
                                    ToastUtils.showShort(baseResponse.info)
                                    finish()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    ToastUtils.showShort(R.string.network_error)
                                    startActivity(Intent(mActivity, LoginActivity::class.java))
                                    finish()
                                }
                            }
                        })
                }
            } else {
                val tvSkip = findViewById<TextView>(R.id.tvSkip)
                // Post-decrement: the label shows the current value, e.g. "3s" on the first tick,
                // and then time becomes 2.
                tvSkip.text = "${time--}s"
                // Re-arms the countdown; onDestroy removes these pending messages so the ticks
                // stop with the activity.
                this.sendEmptyMessageDelayed(0, 1000)
            }
        }
    }

    private fun getBaseUrlFromBackupUrl() {
        OkHttpUtils.getDataAsynFromNet(
            Domain.BACKUP_INIT_URL,
            object : OkHttpUtils.MyNetCall {
                override fun failed(call: Call, e: IOException) {
                    LogUtils.log(Log.DEBUG, "SplashActivity", "getbackupurl error：$e")
                    val lastServerUrl: String? = SPUtils.getInstance().getString("lastServerUrl", "")
                    if (lastServerUrl.isNullOrEmpty()) {
                        val dialog = AlertDialog.Builder(mActivity)
                        dialog.setTitle(R.string.tips)
                        dialog.setMessage(R.string.init_error)
                        dialog.setPositiveButton(R.string.ok
                        ) { _, _ -> finish() }
                        // Not cancelable, so the only way out is the OK button, which finishes the
                        // activity.
                        dialog.setCancelable(false)
                        dialog.show()
                    } else {
                        Domain.BASE_URL = lastServerUrl.trim()
                        handler.sendEmptyMessage(0)
                    }
                }

                override fun success(
                    response: Response,
                    result: String
                ) {
                    // Rejects empty replies and any body not starting with a scheme, so only a
                    // URL-looking body is accepted.
                    if (CommonUtils.isEmpty(result) || (!result.startsWith("http://") && !result.startsWith(
                            "https://"
                        ))
                    ) {
                        val lastServerUrl: String? =
                            SPUtils.getInstance().getString("lastServerUrl", "")
                        if (lastServerUrl.isNullOrEmpty()) {
                            val dialog = AlertDialog.Builder(mActivity)
                            dialog.setTitle(R.string.tips)
                            dialog.setMessage(R.string.init_error)
                            dialog.setPositiveButton(R.string.ok
                            ) { _, _ -> finish() }
                            dialog.setCancelable(false)
                            dialog.show()
                        } else {
                            Domain.BASE_URL = lastServerUrl.trim()
                            handler.sendEmptyMessage(0)
                        }
                    } else {
                        // The reply starts with a scheme, so the trimmed value is never empty, and
                        // it is what gets saved as lastServerUrl; the true flag makes SPUtils
                        // commit the write synchronously.
                        Domain.BASE_URL = result.trim()
                        SPUtils.getInstance().put(
                            "lastServerUrl", if (Domain.BASE_URL == "")
                                SPUtils.getInstance().getString("lastServerUrl", "")
                            else Domain.BASE_URL, true
                        )
                        LogUtils.log(
                            Log.DEBUG,
                            "SplashActivity",
                            "base url:" + if (Domain.BASE_URL == "") SPUtils.getInstance()
                                .getString("lastServerUrl", "") else Domain.BASE_URL
                        )
                        handler.sendEmptyMessage(0)
                    }
                }
            })
    }

    /**
     * Fetches <base>/v1/config, using lastServerUrl while Domain.BASE_URL is empty. A network
     * failure re-requests while retryTime-- is positive, so with the initial 3 there are at most
     * three retries after the first attempt. A body that fails to parse is only logged and leaves
     * MainApplication.config unchanged.
     */
    private fun getConfig() {
        OkHttpUtils.getDataAsynFromNet(
            "${if (Domain.BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else Domain.BASE_URL}/v1/config",
            object : OkHttpUtils.MyNetCall {
                override fun failed(call: Call, e: IOException) {
                    if (retryTime-- > 0) getConfig()
                }

                override fun success(
                    response: Response,
                    result: String
                ) {
                    try {
                        MainApplication.config = CommonUtils.parseString(result).asJsonObject
                    } catch (e: Exception) {
                        Log.d("SplashActivity", "get config: $e")
                    }
                    retryTime = 3
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun onDestroy() {
        // Clears pending countdown ticks so the handler cannot start the login step after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Finishes at once when an earlier region check has set isAvailable to false. Otherwise the
     * region request and the primary base-address request run in parallel, so the region reply can
     * exit the process before or after the countdown starts.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (SPUtils.getInstance().getBoolean("isAvailable", true)) {
            OkHttpUtils.getDataAsynFromNet(
                Domain.REGION_URL,
                object : OkHttpUtils.MyNetCall {
                    override fun failed(call: Call, e: IOException) {
                        LogUtils.d("SplashActivity", e.toString())
                    }

                    override fun success(
                        response: Response,
                        result: String
                    ) {
                        LogUtils.d("SplashActivity", result)
                        // A reply beginning with "china" stores isAvailable = false, so later
                        // launches take the finish() branch below without any network call; it
                        // then ends every activity and the process.
                        if (result.startsWith("china")) {
                            SPUtils.getInstance().put("isAvailable", false)
                            CommonUtils.finishAllActivities()
                            exitProcess(0)
                        }
                    }
                }
            )
            findViewById<TextView>(R.id.tvSkip).setText(R.string.initializing)

            OkHttpUtils.getDataAsynFromNet(Domain.INIT_URL, object : OkHttpUtils.MyNetCall {
                override fun failed(call: Call, e: IOException) {

                    LogUtils.log(
                        Log.DEBUG,
                        "SplashActivity",
                        "getbaseurl error：$e"
                    )
                    getBaseUrlFromBackupUrl()
                }

                override fun success(
                    response: Response,
                    result: String
                ) {
                    // Same validation as the backup reply, but an empty or scheme-less body goes
                    // to getBaseUrlFromBackupUrl rather than straight to the saved address.
                    if (CommonUtils.isEmpty(result) || (!result.startsWith("http://") && !result.startsWith(
                            "https://"
                        ))
                    ) {
                        getBaseUrlFromBackupUrl()
                    } else {
                        Domain.BASE_URL = result.trim()
                        SPUtils.getInstance().put(
                            "lastServerUrl", if (Domain.BASE_URL == "")
                                SPUtils.getInstance().getString("lastServerUrl", "")
                            else Domain.BASE_URL, true
                        )
                        LogUtils.log(
                            Log.DEBUG,
                            "SplashActivity base_url:",
                            if (Domain.BASE_URL == "") SPUtils.getInstance()
                                .getString("lastServerUrl", "") else Domain.BASE_URL
                        )
                        // Starts the countdown; as the first message, it also makes the handler
                        // begin getConfig.
                        handler.sendEmptyMessage(0)
                    }
                }
            })
        } else {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        // Encrypts a fixed byte string with CommonUtils.rc4 and logs it Base64-encoded; the result
        // is not used anywhere else in this class.
        val encrypted = CommonUtils.rc4("123456".toByteArray(charset("UTF-8")), "YOUR_RC4_KEY")

        val encoded =
            Base64.encodeToString(encrypted, Base64.DEFAULT)

        LogUtils.d("RC4加密:$encoded")

        // Start-image settings from preferences: the switch defaults to on, but with an empty URL
        // no image is loaded.
        val startImgSwitch = SPUtils.getInstance().getBoolean("startImgSwitch", true)
        val startImgUrl = SPUtils.getInstance().getString("startImgUrl", "")
        val startImgLinkUrl = SPUtils.getInstance().getString("startImgLinkUrl", "")
        findViewById<TextView>(R.id.tvVersion).text = "v${CommonUtils.getAppVersionName()}"
        if (startImgSwitch && !CommonUtils.isEmpty(startImgUrl)) {
            val imageLoader = ImageLoader.getInstance()
            // loadImage is not tied to a view, so the bitmap is shown only when onLoadingComplete
            // sets it on ivSplash; started, failed and cancelled loads leave the splash untouched.
            imageLoader.loadImage(startImgUrl, mOptions, object : ImageLoadingListener {
                override fun onLoadingStarted(imageUri: String?, view: View?) {
                }

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                }

                // Shows the loaded start image; tapping it opens the configured link
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    if (loadedImage == null) return
                    val ivSplash = findViewById<ImageView>(R.id.ivSplash)
                    ivSplash.setImageBitmap(loadedImage)
                    // The link is read once in initView, so a tap opens the address stored at
                    // launch; with no link, the tap does nothing.
                    ivSplash.setOnClickListener {
                        if (!CommonUtils.isEmpty(startImgLinkUrl)) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(startImgLinkUrl)))
                        }
                    }
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {
                }
            })
        }
    }
}
