/*
 * Gives each screen a main-thread coroutine scope and a fixed start-up order. The layout is set,
 * the screen registers with Broadcasts, then initView, initData and initListener run. On destroy
 * it unregisters before it cancels the scope. The suspend hooks below are what Broadcasts calls on
 * each registered screen.
 */
package com.github.kr328.clash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.pipeline.UiSettings
import com.github.kr328.clash.remote.Broadcasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    val mActivity: BaseActivity
        get() = this
    val uiSettings = UiSettings()

    abstract fun getLayoutId(): Int

    open fun initView(savedInstanceState: Bundle?) {}

    open fun initData(savedInstanceState: Bundle?) {}

    open fun initListener() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before initView, because subclasses look up their views by id there.
        setContentView(getLayoutId())
        Broadcasts.register(this)
        initView(savedInstanceState)
        initData(savedInstanceState)
        initListener()
    }

    override fun onDestroy() {
        Broadcasts.unregister(this)
        cancel()
        super.onDestroy()
    }

    open suspend fun onClashStarted() {}

    open suspend fun onClashStopped(reason: String?) {}

    open suspend fun onClashProfileChanged() {}

    /**
     * Shows a long toast, and the detail follows a colon only when it is non-empty; for example,
     * title Failed with a null detail shows just Failed.
     */
    fun showSnackbarException(title: String, detail: String?) {
        ToastUtils.showLong(if (detail.isNullOrEmpty()) title else "$title: $detail")
    }
}
