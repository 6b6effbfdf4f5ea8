/*
 * Shows the saved proxy mode as a radio choice and writes the chosen value back on confirm,
 * returning RESULT_OK to the caller.
 */
package com.github.kr328.clash

import android.os.Bundle
import android.widget.RadioGroup
import com.blankj.utilcode.util.SPUtils
import com.rocket.app.R

/** Rule or global mode, saved as "proxyMode": 0 rule, 1 global. */
class ProxyModeActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_proxy_mode

    override fun initView(savedInstanceState: Bundle?) {
        // Any stored value other than 0 checks the global button.
        findViewById<RadioGroup>(R.id.rgMode).check(
            if (SPUtils.getInstance().getInt("proxyMode", 0) == 0) R.id.rbRule else R.id.rbGlobal
        )
    }

    override fun initListener() {
        findViewById<android.view.View>(R.id.btnOk).setOnClickListener {
            val global = findViewById<RadioGroup>(R.id.rgMode).checkedRadioButtonId == R.id.rbGlobal
            // The true argument commits synchronously, so the value is on disk before the result
            // reaches the caller.
            SPUtils.getInstance().put("proxyMode", if (global) 1 else 0, true)
            setResult(RESULT_OK)
            finish()
        }
    }
}
