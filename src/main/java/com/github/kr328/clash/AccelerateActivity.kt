/*
 * Main screen after login. It shows the account's expiry, remaining traffic, level, selected node
 * and proxy mode, plus a start button that calls CommonUtils.startClashService with true or false
 * depending on Broadcasts.vpnRunning. User info comes from the launching intent and again from
 * /v1/userinfo on every resume, and each arrival refreshes the labels and, when pc_sub is set,
 * runs a profile import under profileMutex. Clash callbacks drive the look of the screen: start
 * and stop recolor it through updateClashStatus, and a profile change reloads the node label
 * through updateNodeInfo. Child screens use request codes 0, 1, 3 and 4, which onActivityResult
 * dispatches on, and a notice fetched at startup may lead into an update dialog.
 */
package com.github.kr328.clash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.model.NoticeInfo
import com.github.kr328.clash.model.State
import com.github.kr328.clash.model.UserInfo
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.utils.CommonUtils
import com.github.kr328.clash.utils.Domain
import com.github.kr328.clash.utils.OkHttpUtils
import com.github.kr328.clash.weight.NewSpeedView
import com.rocket.ed3bb22d444b07c.R
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Response
import zhy.com.highlight.HighLight
import zhy.com.highlight.shape.CircleLightShape
import zhy.com.highlight.shape.RectLightShape

class AccelerateActivity : BaseActivity() {
    companion object {
        /**
         * Lives in the companion, so every instance of this activity shares one map;
         * onClashProfileChanged empties it before reloading node info.
         */
        val proxyServerAddress: MutableMap<String, String> = mutableMapOf()
    }

    /**
     * Debounce flag for the start button: set on the first tap and cleared 1200 ms later, so taps
     * in between are dropped.
     */
    var isClickSpeed = false
    var isStartClashCore = false
    var isUseHelpClick = false
    var userInfo: UserInfo? = null
    /**
     * Built with toString() on a nullable value, so when userInfo or its defaultProxy is null this
     * holds the text "null" rather than an empty string.
     */
    var defaultProxyGroup = ""
    /**
     * Empty means no node chosen yet; the start button refuses to act until this is filled from
     * LinesActivity, from storage or from the active proxy found by updateNodeInfo.
     */
    var curNodeName = ""
    /**
     * Lets the first stopped-state refresh in updateClashStatus skip the fade animation; every
     * later stopped refresh animates.
     */
    var isFirstEnter = true
    /**
     * Serializes profile imports, because initData and every onResume can each reach updateProfile
     * through updateUserInfo.
     */
    private val profileMutex = Mutex()

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tvVersion).text = "v ${CommonUtils.getAppVersionName()}"
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The extra is cast with as?, so a missing or wrongly typed extra leaves userInfo null and
        // updateUserInfo then does nothing until getUserInfo answers.
        userInfo = intent.getSerializableExtra("userInfo") as? UserInfo
        defaultProxyGroup = userInfo?.defaultProxy.toString()
        updateUserInfo()
        // 获取公告
        getNotice()
        // 更新连接状态
        updateClashStatus()
    }

    override fun getLayoutId(): Int {
        // Window flags are set here because this runs before the layout is inflated: the status
        // bar turns transparent and content is laid out behind it, which lets the root background
        // color show through it.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
        return R.layout.activity_accelerate
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivAvatar).setOnClickListener {
        }

        findViewById<ImageView>(R.id.ivMenu).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
        }

        // Start button: stops when Broadcasts.vpnRunning is true, otherwise asks for VPN consent
        // if needed and then starts; the visual state follows through changeBeforeSpeed or
        // changeDuringSpeed.
        findViewById<NewSpeedView>(R.id.svStart).setOnClickListener {
            if (isClickSpeed) {
                return@setOnClickListener
            }
            isClickSpeed = true
            launch {
                // Started before the empty-node check, so the debounce flag is always cleared
                // after 1200 ms even when the tap returns early.
                launch(Dispatchers.Main) {
                    delay(1200)
                    isClickSpeed = false
                }
                if (curNodeName.isEmpty()) {
                    ToastUtils.showShort(R.string.clash_choose_node)
                    return@launch
                }
                if (Broadcasts.vpnRunning) {
                    CommonUtils.startClashService(this@AccelerateActivity, false)
                    changeBeforeSpeed(false)
                } else {
                    // 开启Clash
                    val vpnIntent = VpnService.prepare(this@AccelerateActivity)
                    if (vpnIntent != null) {
                        // Request code 1 is handled in onActivityResult, which starts the service
                        // only on RESULT_OK.
                        startActivityForResult(vpnIntent, 1)
                    } else {
                        CommonUtils.startClashService(this@AccelerateActivity, true)
                        changeDuringSpeed()
                    }
                }
            }
        }

        // Second half of the help flow: onHelpClick sets isUseHelpClick and closes the drawer, and
        // once closing finishes the guide flag is put back to true so showGuide shows the
        // walkthrough again.
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object :
            DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                if (isUseHelpClick) {
                    isUseHelpClick = false
                    SPUtils.getInstance().put("isFirstLaunch", true, true)
                    showGuide()
                }
            }
        })
    }

    /**
     *  onActivityResult
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes: 0 is node choice from LinesActivity, 1 is VPN consent, 3 is a browser
        // page, 4 is ProxyModeActivity; any other code goes to the superclass.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                CommonUtils.startClashService(this, true)
                changeDuringSpeed()
            } else {
                ToastUtils.showShort(R.string.vpn_service)
            }
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives an empty node name, which also clears the label and stores
                // an empty string, so the start button will ask for a node again.
                val newNodeName = data?.getStringExtra("curNodeName") ?: ""
                findViewById<TextView>(R.id.tvCurLine).text = newNodeName
                curNodeName = newNodeName
                SPUtils.getInstance().put("curNodeName", newNodeName, true)
            }
        } else if (requestCode == 3) {
            // 从网页返回，无需处理
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                // updateProxyMode suspends, so it runs in a coroutine; it rereads the stored mode,
                // which ProxyModeActivity is expected to have written before returning RESULT_OK.
                launch {
                    updateProxyMode()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so balance, expiry and the profile import
        // refresh after returning from the browser pages.
        getUserInfo()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Called on every focus change; showGuide itself keeps the guide to a single showing by
        // checking and clearing isFirstLaunch.
        showGuide()
    }

    /**
     * 服务器地址为空时使用上次保存的地址
     */
    private fun orLastServerUrl(url: String): String {
        // Falls back to the stored lastServerUrl only when the given URL is exactly empty; if
        // nothing was stored the result is still empty and request paths become relative.
        return if (url == "") SPUtils.getInstance().getString("lastServerUrl", "") else url
    }

    /**
     * 获取公告
     */
    private fun getNotice() {
        // Network errors are ignored and JSON that parses to null returns early, so a failed fetch
        // simply shows no notice and no update dialog.
        OkHttpUtils.getDataAsynFromNet("${orLastServerUrl(Domain.BASE_URL)}/v1/broadcast", object : OkHttpUtils.MyNetCall {
            override fun success(response: Response, result: String) {
                val notice = GsonUtils.fromJson(result, NoticeInfo::class.java) ?: return
                // Both steps touch the UI or build dialogs, so they move from the network callback
                // thread to the main thread; the start image settings are saved before the notice
                // dialog opens.
                runOnUiThread {
                    saveStartImg(notice)
                    showNotice(notice.title, notice.content, notice.url, notice)
                }
            }

            override fun failed(call: Call, e: IOException) {
            }
        })
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo() {
        OkHttpUtils.getDataAsynFromNet("${orLastServerUrl(Domain.BASE_URL)}/v1/userinfo", object : OkHttpUtils.MyNetCall {
            override fun success(response: Response, result: String) {
                // Same pattern as getNotice: failures and null parses leave the current userInfo
                // in place.
                val info = GsonUtils.fromJson(result, UserInfo::class.java) ?: return
                runOnUiThread {
                    userInfo = info
                    updateUserInfo()
                }
            }

            override fun failed(call: Call, e: IOException) {
            }
        })
    }

    /**
     * 保存启动图配置
     */
    private fun saveStartImg(notice: NoticeInfo) {
        // Only the exact string "1" turns the start image on; any other value, including null,
        // stores false.
        SPUtils.getInstance().put("startImgSwitch", notice.bootstrap_show == "1")
        SPUtils.getInstance().put("startImgUrl", notice.bootstrap_img)
        SPUtils.getInstance().put("startImgLinkUrl", notice.bootstrap_url)
    }

    /**
     * 显示公告，当天选择不再提醒后直接检查更新
     */
    private fun showNotice(title: String?, content: String?, url: String?, notice: NoticeInfo) {
        if (mActivity.isFinishing)
            return

        // The preference key is the current date string, so the "no longer remind" choice lasts
        // only for that day; the next day looks up a new key whose default is true.
        val today = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        if (SPUtils.getInstance().getBoolean(today, true)) {
            var noticeTitle = title
            if (CommonUtils.isEmpty(noticeTitle))
                noticeTitle = getString(R.string.notice)

            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(noticeTitle)
            builder.setMessage(Html.fromHtml(content))
            builder.setCancelable(false)
            // This button only records the day's opt-out and does not go on to showUpdateDialog;
            // the positive button and the opt-out branch below both do.
            builder.setNegativeButton(R.string.no_long_remind) { _, _ ->
                SPUtils.getInstance().put(today, false)
            }
            builder.setPositiveButton(R.string.ok) { _, _ ->
                if (!CommonUtils.isEmpty(url)) {
                    // The notice link opens before the update check runs, so an update dialog may
                    // appear behind the browser screen.
                    startActivity(Intent(mActivity, BrowserActivity::class.java).putExtra("url", url))
                }
                showUpdateDialog(notice)
            }
            builder.create().show()
        } else {
            showUpdateDialog(notice)
        }
    }

    /**
     * 线路点击
     */
    fun onLineClick(view: View) {
        val intent = Intent(mActivity, LinesActivity::class.java)
        intent.putExtra("defaultProxyGroup", defaultProxyGroup)
        startActivityForResult(intent, 0)
    }

    /**
     * 个人中心
     */
    fun onPersonalCenterClick(view: View) {
        val url = orLastServerUrl(Domain.BASE_URL)
        // Request code 3 is accepted and ignored on return; the refresh comes from onResume.
        startActivityForResult(Intent(mActivity, BrowserActivity::class.java).apply {
            putExtra("url", "$url/user")
        }, 3)
    }

    /**
     * 分享
     */
    fun onShareClick(view: View) {
        val url = orLastServerUrl(Domain.BASE_URL)
        Intent(mActivity, BrowserActivity::class.java).apply {
            putExtra("url", "$url/user/invite")
            startActivity(this)
        }
    }

    /**
     * 消息
     */
    fun onMessageClick(view: View) {
        val url = orLastServerUrl(Domain.BASE_URL)
        Intent(mActivity, BrowserActivity::class.java).apply {
            putExtra("url", "$url/user/announcement")
            startActivity(this)
        }
    }

    /**
     * 代理模式
     */
    fun onProxyModeClick(view: View) {
        // Request code 4 makes onActivityResult reapply the proxy mode on RESULT_OK.
        startActivityForResult(Intent(mActivity, ProxyModeActivity::class.java), 4)
    }

    /**
     * 购买加速包
     */
    fun onBuyClick(view: View) {
        val url = orLastServerUrl(Domain.BASE_URL)
        Intent(mActivity, BrowserActivity::class.java).apply {
            putExtra("url", "$url/user/shop")
            startActivityForResult(this, 3)
        }
    }

    /**
     * 客户端设置
     */
    fun onSettingClick(view: View) {
        Intent(mActivity, SettingsNetworkActivity::class.java).apply {
            putExtra("isChanged", true)
            startActivity(this)
        }
    }

    /**
     * 帮助
     */
    fun onHelpClick(view: View) {
        // Only sets the flag and closes the drawer; the guide is started by the drawer listener in
        // initListener once the drawer has fully closed.
        isUseHelpClick = true
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.LEFT)
    }

    /**
     * 退出
     */
    fun onExitClick(view: View) {
        // Goes through the start button's own click path to stop the service, so the debounce flag
        // and the node check in that handler also apply here.
        if (Broadcasts.vpnRunning) {
            findViewById<NewSpeedView>(R.id.svStart).performClick()
        }

        // 清空账户信息
        SPUtils.getInstance().remove("username")
        SPUtils.getInstance().remove("password")
        SPUtils.getInstance().remove("cookie_uid")
        SPUtils.getInstance().remove("cookie_uid_domain")
        SPUtils.getInstance().remove("cookie_email")
        SPUtils.getInstance().remove("cookie_email_domain")
        SPUtils.getInstance().remove("cookie_key")
        SPUtils.getInstance().remove("cookie_key_domain")
        SPUtils.getInstance().remove("cookie_ip")
        SPUtils.getInstance().remove("cookie_ip_domain")
        SPUtils.getInstance().remove("cookie_expire_in")
        SPUtils.getInstance().remove("cookie_expire_in_domain")

        // clear() wipes the whole default preference store, including lastServerUrl, curNodeName,
        // proxyMode, isFirstLaunch and the daily notice keys, not just the account keys removed
        // above.
        SPUtils.getInstance().clear()

        // 结束所有activity
        CommonUtils.finishAllActivities()

        // 跳转登录界面
        ActivityUtils.startActivity(LoginActivity::class.java)
    }

    /**
     * onBackPressed
     */
    override fun onBackPressed() {
        // Sends the user to the home screen instead of finishing, so this activity and its state
        // stay alive in the background.
        Intent().apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_HOME)
            startActivity(this)
        }
    }

    /**
     * ClashStarted
     */
    override suspend fun onClashStarted() {
        updateClashStatus()
    }

    /**
     * ClashStopped
     */
    override suspend fun onClashStopped(reason: String?) {
        updateClashStatus()

        if (reason != null)
            // A non-null reason means the stop was a failure; a normal stop only refreshes the
            // colors.
            showSnackbarException(getString(R.string.clash_start_failure), reason)
    }

    /**
     * ClashProfileChanged
     */
    override suspend fun onClashProfileChanged() {
        // The shared address map is emptied first so that no entry from the old profile survives
        // the reload.
        proxyServerAddress.clear()
        getProxyServerAddress()
    }

    /**
     * 更新线路信息
     */
    fun getProxyServerAddress() {
        // Despite its name this only launches updateNodeInfo; nothing shown here fills
        // proxyServerAddress.
        launch { updateNodeInfo() }
    }

    /**
     * 更新Clash模式
     */
    suspend fun updateProxyMode() {
        // Stored value 0 means rule mode; any other value, not only 1, means global mode.
        val mode = SPUtils.getInstance().getInt("proxyMode", 0)
        val proxyMode: General.Mode

        findViewById<TextView>(R.id.tvProxyMode).text = if (mode == 0) {
            proxyMode = General.Mode.RULE
            "${CommonUtils.getString(R.string.global_proxy_mode_title)}  ${CommonUtils.getString(R.string.rule_mode)}"
        } else {
            proxyMode = General.Mode.GLOBAL
            "${CommonUtils.getString(R.string.global_proxy_mode_title)}  ${CommonUtils.getString(R.string.global_mode)}"
        }
        // The label is set before Clash is told about the mode, so the label changes even if that
        // call fails.
        CommonUtils.withClash {
            updateProxyModeTask(proxyMode)
        }
    }

    /**
     * 更新线路信息
     */
    suspend fun updateNodeInfo() {
        // A saved node name wins: it is shown and the Clash query is skipped, so the active node
        // in Clash is not read while a name is stored.
        val curNode = SPUtils.getInstance().getString("curNodeName", "")
        if (curNode.isNotEmpty()) {
            findViewById<TextView>(R.id.tvCurLine).text = curNode
            curNodeName = curNode
            return
        }

        val general = CommonUtils.withClash {
            queryGeneral()
        }

        LogUtils.log(Log.DEBUG, "AccelerateActivity", "原始general = $general")

        val proxies = CommonUtils.withClash { queryAllProxyGroups() }
        val prefix = CommonUtils.mergePrefix(Pipeline(proxies, uiSettings))
        val sorted = CommonUtils.sort(Pipeline(proxies, uiSettings))
        val newList = CommonUtils.toAdapterElement(sorted, prefix.input, general)

        LogUtils.log(Log.DEBUG, "AccelerateActivity", "newList = $newList")

        println("newListJson=${GsonUtils.getGson().toJson(newList)}")

        // An empty list leaves curNodeName untouched, so the start button keeps showing the
        // choose-node toast.
        if (newList.isNotEmpty()) {
            // 找到defaultProxyGroup所在下标
            var index = 0
            // Keeps the last group whose name equals defaultProxyGroup; with no match index stays
            // 0. Example: groups A, B, C with default B give index 1, with default Z give index 0,
            // the first group.
            for ((idx, value) in newList.withIndex()) {
                if (value.name == defaultProxyGroup) {
                    index = idx
                }
            }

            // 更新选中的节点
            for (value in newList[index].proxies) {
                if (value.active) {
                    findViewById<TextView>(R.id.tvCurLine).text = value.name
                    curNodeName = value.name
                    SPUtils.getInstance().put("curNodeName", value.name, true)
                    // 节点选中
                    setGroupSelected(defaultProxyGroup, value.name)
                }
            }
        }
    }

    /**
     * 配置文件更新
     */
    private fun updateProfile(proxyConfigUrl: String?) {
        launch {
            // The start and each resume hand pc_sub in: one import at a time, or the first start
            // stores the profile twice.
            profileMutex.withLock { updateProfileTask(this@AccelerateActivity, proxyConfigUrl) }
        }
    }

    /**
     * 选中代理组中的节点
     */
    private fun setGroupSelected(groupName: String, nodeName: String) {
        launch {
            // Fire-and-forget: the caller gets control back before Clash has applied the
            // selection.
            CommonUtils.withClash {
                setSelectProxy(groupName, nodeName)
            }
        }
    }

    /**
     * 恢复未加速时的界面
     */
    fun changeBeforeSpeed(isSlow: Boolean) {
        // true fades the root from the theme color to white over 500 ms and restyles every header
        // and info view for the light look when the fade ends; false only resets the speed view
        // and leaves colors as they are.
        if (isSlow) {
            val valueAnimator: ValueAnimator = ValueAnimator.ofArgb(
                CommonUtils.getColor(R.color.themeColor),
                CommonUtils.getColor(R.color.white)
            )
            valueAnimator.addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Int
                findViewById<LinearLayout>(R.id.llRoot).setBackgroundColor(animatedValue)
            }
            valueAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // 状态栏设置为亮色模式
                    CommonUtils.setStatusBarLightMode(mActivity, true)
                    // 整体背景色替换为白色
                    findViewById<LinearLayout>(R.id.llRoot).setBackgroundColor(CommonUtils.getColor(R.color.white))
                    // 顶部Menu
                    findViewById<ImageView>(R.id.ivMenu).setImageResource(R.drawable.ic_menu_black)
                    // 顶部Title
                    findViewById<TextView>(R.id.tvTitle).setTextColor(CommonUtils.getColor(R.color.black))
                    // 提示消息
                    findViewById<ImageView>(R.id.ivNotice).setImageResource(R.drawable.ic_msg)
                    // 分享
                    findViewById<ImageView>(R.id.ivShare).setImageResource(R.drawable.ic_share)
                    // 线路布局
                    findViewById<LinearLayout>(R.id.llChooseLine).setBackgroundResource(R.drawable.bg_line)
                    // 当前线路
                    findViewById<TextView>(R.id.tvLineTitle).setTextColor(CommonUtils.getColor(R.color.subTitleColor))
                    findViewById<TextView>(R.id.tvLineTitle).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_line_left, null), null, null, null)
                    // 分隔线
                    findViewById<View>(R.id.vLineBreak).setBackgroundColor(CommonUtils.getColor(R.color.subTitleColor))
                    // 线路名称
                    findViewById<TextView>(R.id.tvCurLine).setTextColor(CommonUtils.getColor(R.color.subTitleColor))
                    findViewById<TextView>(R.id.tvCurLine).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.ic_line_right, null), null)
                    // 到期时间和剩余流量
                    findViewById<TextView>(R.id.tvExpireTime).setTextColor(CommonUtils.getColor(R.color.subTitleColor))
                    findViewById<TextView>(R.id.tvTraffic).setTextColor(CommonUtils.getColor(R.color.subTitleColor))
                    findViewById<TextView>(R.id.tvExpireTime).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_expire_time, null), null, null, null)
                    findViewById<TextView>(R.id.tvTraffic).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_traffic, null), null, null, null)
                    // 立即购买
                    findViewById<TextView>(R.id.tvBuy).apply {
                        isSelected = false
                        setTextColor(CommonUtils.getColor(R.color.white))
                    }
                    // Reset runs after the restyle in the slow path; in the quick path below it is
                    // the only step.
                    findViewById<NewSpeedView>(R.id.svStart).reset()
                }
            })
            valueAnimator.duration = 500
            valueAnimator.start()
        } else {
            findViewById<NewSpeedView>(R.id.svStart).reset()
        }
    }

    /**
     * 更改加速过程中的显示
     */
    fun changeDuringSpeed() {
        // Starting only from STOPPED keeps repeated calls, such as the consent result and the
        // onClashStarted refresh, from restarting the animation.
        val newSpeedView = findViewById<NewSpeedView>(R.id.svStart)
        if (newSpeedView.currentStatus == State.STOPPED) {
            newSpeedView.startSpeed()
        }
    }

    /**
     * 更新Clash连接状态
     */
    fun updateClashStatus() {
        if (Broadcasts.vpnRunning) {
            // Running: fade from white to the theme color over 500 ms, then switch the status bar
            // to dark mode so its icons stay readable on the colored background.
            val valueAnimator: ValueAnimator = ValueAnimator.ofArgb(
                CommonUtils.getColor(R.color.white),
                CommonUtils.getColor(R.color.themeColor)
            )
            valueAnimator.addUpdateListener { animation ->
                findViewById<LinearLayout>(R.id.llRoot).setBackgroundColor(animation.animatedValue as Int)
            }
            valueAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    CommonUtils.setStatusBarLightMode(mActivity, false)
                    findViewById<LinearLayout>(R.id.llRoot).setBackgroundColor(CommonUtils.getColor(R.color.themeColor))
                }
            })
            valueAnimator.duration = 500
            valueAnimator.start()
        } else {
            // The first stopped refresh, from initData, snaps to the idle look without animating;
            // later ones, such as onClashStopped, use the 500 ms fade.
            if (isFirstEnter) {
                changeBeforeSpeed(false)
                isFirstEnter = false
            } else {
                changeBeforeSpeed(true)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateUserInfo() {
        userInfo?.let {
            findViewById<TextView>(R.id.tvUsername).text = "${CommonUtils.getString(R.string.username)}: ${it.username}"

            // A value with exactly one space is cut at it and only the first part is shown, so "A
            // B" displays as "A"; any other shape is shown whole.
            val split = it.class_expire.split(" ")
            if (split.size == 2) {
                findViewById<TextView>(R.id.tvExpireTime).text = "${CommonUtils.getString(R.string.expire_time)}: ${split[0]}"
                findViewById<TextView>(R.id.tvExpireTimeLeft).text = "${CommonUtils.getString(R.string.expire_time)}: ${split[0]}"
            } else {
                findViewById<TextView>(R.id.tvExpireTime).text = "${CommonUtils.getString(R.string.expire_time)}: ${it.class_expire}"
                findViewById<TextView>(R.id.tvExpireTimeLeft).text = "${CommonUtils.getString(R.string.expire_time)}: ${it.class_expire}"
            }

            // Level text is looked up in config's levelDesc under "l" plus classX, so classX 2
            // reads key "l2"; a missing key falls back to the raw number, and a null config makes
            // the template print "null".
            findViewById<TextView>(R.id.tvClass).text = "${CommonUtils.getString(R.string.member_level)}: ${MainApplication.config?.let { config -> config.getAsJsonObject("levelDesc")?.get("l${it.classX}")?.asString ?: it.classX.toString() }}"

            // Bytes left are divided by 1048576 to get MB; missing traffic counts as 0.0 MB.
            var leftTraffic = it.traffic?.let { traffic -> (traffic.total - traffic.used) / 1048576.0 } ?: 0.0

            // Below 1024 MB the value is shown in MB; otherwise it is divided by 1024. Example: 5
            // GiB total with 1 GiB used gives 4096 MB, shown as "4.0GB".
            if (leftTraffic < 1024) { // MB
                findViewById<TextView>(R.id.tvTraffic).text =
                    "${CommonUtils.getString(R.string.acclerate_traffic)}: ${formatDouble(leftTraffic)}MB"
                findViewById<TextView>(R.id.tvTrafficLeft).text =
                    "${CommonUtils.getString(R.string.acclerate_traffic)}: ${formatDouble(leftTraffic)}MB"
            } else { // GB
                leftTraffic /= 1024
                findViewById<TextView>(R.id.tvTraffic).text =
                    "${CommonUtils.getString(R.string.acclerate_traffic)}: ${formatDouble(leftTraffic)}GB"
                findViewById<TextView>(R.id.tvTrafficLeft).text =
                    "${CommonUtils.getString(R.string.acclerate_traffic)}: ${formatDouble(leftTraffic)}GB"
            }

            // Each userInfo arrival starts a profile import; updateProfile queues it behind
            // profileMutex.
            if (!it.pc_sub.isNullOrEmpty()) {
                updateProfile(it.pc_sub)
            }
        }
    }

    fun formatDouble(value: Double): String {
        // Always one decimal and at least one integer digit: 1.5 shows "1.5", 12.345 shows "12.3",
        // 0.04 shows "0.0".
        return DecimalFormat("##0.0").format(value)
    }

    fun showUpdateDialog(notice: NoticeInfo) {
        if (mActivity.isFinishing)
            return

        val versionCode = CommonUtils.getAppVersionCode()
        val newVersion = notice.version_code
        var description = notice.description
        val download = notice.download

        if (CommonUtils.isEmpty(description))
            description = CommonUtils.getString(R.string.update_description)

        // The dialog appears only when the installed version code is lower than the notice's
        // version_code; an equal or higher code shows nothing.
        if (versionCode < newVersion) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.update_hit))
            builder.setMessage(Html.fromHtml(description))
            builder.setCancelable(false)
            builder.setNegativeButton(R.string.cancel) { di, _ -> di.dismiss() }
            builder.setPositiveButton(
                R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        if (!CommonUtils.isEmpty(download)) {
                            // An empty download link just closes the dialog; otherwise the link is
                            // handed to whatever app handles ACTION_VIEW for it.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(download)))
                        }
                        di.dismiss()
                    }
                })
            builder.create().show()
        }
    }

    fun showGuide() {
        // The flag is cleared before the guide is built, so later focus changes do not show it
        // twice; onHelpClick sets it back to true to replay it.
        if (SPUtils.getInstance().getBoolean("isFirstLaunch", true)) {
            SPUtils.getInstance().put("isFirstLaunch", false, true)

            var isLastClick = false
            var isLeftDrawer = false

            HighLight(mActivity).apply {
                autoRemove = false
                intercept = true
                // Taps do not remove the overlay on their own; it is removed only once the step
                // aimed at ivMenu or tvUserHelp has been reached.
                setClickCallback {
                    if (isLastClick) {
                        remove()
                    }

                    if (isLeftDrawer) {
                        isLeftDrawer = false
                        remove()
                    }
                }

                isNext = true
                // Marks which step is shown: the menu step lets the next tap remove the overlay
                // and clears the mark, and the help-entry step marks the final tap.
                setOnNextCallback { _, targetView, _ ->
                    when (targetView.id) {
                        R.id.ivMenu -> {
                            isLeftDrawer = true
                        }
                        R.id.tvUserHelp -> {
                            isLastClick = true
                        }
                    }
                }

                //顺序添加引导项
                addHighLight(findViewById<NewSpeedView>(R.id.svStart), R.layout.guide_speed1, { _, _, _, _ -> }, CircleLightShape())
                // The rect shape takes 16 dp for its last two arguments, turned into pixels for
                // the current screen density.
                addHighLight(findViewById<LinearLayout>(R.id.llChooseLine), R.layout.guide_speed2, { _, _, _, _ -> }, RectLightShape(0f, 0f, 0f, ConvertUtils.dp2px(16f).toFloat(), ConvertUtils.dp2px(16f).toFloat()))
                addHighLight(findViewById<ImageView>(R.id.ivMenu), R.layout.guide_click_3, { _, _, _, _ -> }, CircleLightShape())
                addHighLight(findViewById<TextView>(R.id.tvProxyMode), R.layout.guide_click_4, { _, _, _, _ -> }, RectLightShape())
                addHighLight(findViewById<TextView>(R.id.tvUserHelp), R.layout.guide_click_5, { _, _, _, _ -> }, RectLightShape())

                //显示
                show()
            }
        }
    }
}
