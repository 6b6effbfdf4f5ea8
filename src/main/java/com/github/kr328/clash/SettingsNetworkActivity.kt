/*
 * Edits the DNS server and the bypass flag under the same SPUtils keys that ClashVpnService reads
 * when it builds the tunnel. The form is filled on create, and it is saved only after the DNS
 * passes validation.
 */
package com.github.kr328.clash

import android.os.Bundle
import android.util.Patterns
import android.widget.CheckBox
import android.widget.EditText
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.service.ClashVpnService
import com.rocket.app.R

/** The network settings that the VPN service applies when it starts. */
class SettingsNetworkActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_settings_network

    override fun initView(savedInstanceState: Bundle?) {
        val settings = SPUtils.getInstance()
        // With nothing saved, the field shows the service's default DNS and the box stays
        // unchecked.
        findViewById<EditText>(R.id.etDns)
            .setText(settings.getString(ClashVpnService.DNS_SERVER, ClashVpnService.DEFAULT_DNS))
        findViewById<CheckBox>(R.id.cbAllowBypass).isChecked =
            settings.getBoolean(ClashVpnService.ALLOW_BYPASS, false)
    }

    override fun initListener() {
        findViewById<android.view.View>(R.id.btnSave).setOnClickListener {
            val dns = findViewById<EditText>(R.id.etDns).text.toString().trim()
            // A host name or an empty field is rejected before anything is written.
            if (!Patterns.IP_ADDRESS.matcher(dns).matches()) {
                ToastUtils.showShort(R.string.dns_invalid)
                return@setOnClickListener
            }
            val settings = SPUtils.getInstance()
            // Both values are committed synchronously before the screen closes. A running tunnel
            // keeps its old settings, because the service reads them only when it establishes a
            // tunnel.
            settings.put(ClashVpnService.DNS_SERVER, dns, true)
            settings.put(ClashVpnService.ALLOW_BYPASS, findViewById<CheckBox>(R.id.cbAllowBypass).isChecked, true)
            finish()
        }
    }
}
