/*
 * Logs the requested mode, then applies it through the client's setProxyMode.
 */
package com.github.kr328.clash

import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.remote.ClashClient

suspend fun ClashClient.updateProxyModeTask(mode: General.Mode) {
    LogUtils.dTag("AccelerateActivity", "更新代理模式：mode = ${mode.string}")
    setProxyMode(mode)
}
