/*
 * Keeps the stored proxy profile in step with the subscription link pcSub, then starts the core
 * once. A valid link refreshes the first stored profile, points it at the new link, or, when none
 * is stored, fills in a profile from an unused URL id. Afterwards, unless isStartClashCore is set,
 * it resolves the proxy address, marks the service running, resets Bridge, reloads the core and
 * refreshes mode and node info.
 */
package com.github.kr328.clash

import android.net.Uri
import android.webkit.URLUtil
import bridge.Bridge
import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.service.ServiceStatusProvider
import com.github.kr328.clash.service.clash.module.ReloadModule
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.utils.CommonUtils.withProfile
import com.rocket.app.R
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.updateProfileTask(activity: AccelerateActivity, pcSub: String?) {
    activity.apply {
        // 判断链接是有效链接
        if (URLUtil.isValidUrl(pcSub).not()) {
            if (!pcSub.isNullOrEmpty()) showSnackbarException(getString(R.string.invalid_url), null)
            return
        }

        // 查询本地是否存储有配置文件
        val profiles = withProfile { queryAll() }
        LogUtils.dTag("AccelerateActivity", "查询到所有的配置文件：profiles == $profiles")
        if (!profiles.isNullOrEmpty()) {
            // Only the first stored profile is compared and updated; any others are left alone.
            val firstProfile = profiles.first()

            // 查询到若上一次保存的配置文件，和后台返回的覆写链接一样，就直接更新本地配置
            if (firstProfile.uri.toString() == pcSub) {
                withProfile { updateSameProfile(firstProfile) }
            }
            // 查询到上一次保存的配置文件，和后台返回的覆写链接不一样，就导入url文件
            else {
                val newProfile = firstProfile.copy(
                    uri = Uri.parse(pcSub),
                )
                try {
                    withProfile { updateUrlProfile(newProfile) }
                } catch (e: Exception) {
                    showSnackbarException(getString(R.string.download_failure), e.message)
                }
            }
        } else {
            // 用户首次打开软件，获取一个未使用的id
            val profileId = withProfile { acquireUnused(Profile.Type.URL) }
            LogUtils.dTag("AccelerateActivity", "查询到未使用的profileId = $profileId")
            // 根据这个id，查询对应的配置文件
            val profile = withProfile { queryById(profileId) }
            LogUtils.dTag("AccelerateActivity", "根据id查询到profile = $profile")
            // If no profile exists for the acquired id, nothing is added, but the core start below
            // still runs.
            val newProfile = profile?.copy(
                name = "Skyline",
                uri = Uri.parse(pcSub),
                interval = 1 * 60 * 60 * 1000L // 1h更新一次
            )
            LogUtils.dTag("AccelerateActivity", "导入服务器配置的url newprofile = $newProfile")
            newProfile?.let {
                try {
                    withProfile { addUrlProfile(it) }
                } catch (e: Exception) {
                    showSnackbarException(getString(R.string.download_failure), e.message)
                }
            }
        }

        // 核心已经启动过则不再重复启动
        if (isStartClashCore) return

        // 获取代理服务器地址
        getProxyServerAddress()

        ServiceStatusProvider.setServiceRunning(true)

        Bridge.reset()

        // 重启核心服务
        ReloadModule(mActivity).reload()

        // 更新代理模式和节点信息
        updateProxyMode()
        updateNodeInfo()

        // Set only after every start step returns, so an exception above leaves it false and the
        // next call tries again.
        isStartClashCore = true
    }
}
