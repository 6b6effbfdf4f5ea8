/*
 * On the IO dispatcher, loads the active profile's YAML file into the core and broadcasts the
 * change. With no committed active profile it returns without touching the core or broadcasting.
 */
package com.github.kr328.clash.service.clash.module

import android.content.Context
import bridge.Bridge
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.service.ProfileService
import com.github.kr328.clash.utils.CommonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the active profile into the core and tells the screens that the profile changed. */
class ReloadModule(private val context: Context) {
    suspend fun reload() = withContext(Dispatchers.IO) {
        val active = ProfileService(context).queryActive() ?: return@withContext
        Bridge.load(CommonUtils.resolveProfileFile(context, active.id))
        Broadcasts.sendProfileChanged()
    }
}
