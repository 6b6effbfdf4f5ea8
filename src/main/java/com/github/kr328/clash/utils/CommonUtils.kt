/*
 * Collects app-wide helpers: wrappers over utilcode, Gson and the JDK, a system ping, the VPN
 * switch, the profile file path, and blocks run against a fresh ClashClient or ProfileClient. The
 * proxy list is built over a Pipeline in three steps. sort reorders the proxies by UiSettings,
 * mergePrefix splits names through PrefixMerger, and toAdapterElement joins both into rows in the
 * sorted order. PrefixMerger groups neighbouring names, so the split depends on the order
 * mergePrefix receives.
 */
package com.github.kr328.clash.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.adapter.ProxyAdapter
import com.github.kr328.clash.core.model.General
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.pipeline.UiSettings
import com.github.kr328.clash.remote.ClashClient
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.ClashVpnService
import com.github.kr328.clash.service.ProfileService
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.stealthcopter.networktools.ping.PingResult
import java.io.File
import java.io.IOException
import java.net.InetAddress
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The app's own helpers: thin hands-on to utilcode, gson and the JDK, the proxy list pipeline and
 * the entry points to the core, the profile store and the VPN service.
 */
object CommonUtils {
    /**
     * Captures the round-trip milliseconds from a reply line such as time=12.3 ms.
     */
    private val PING_TIME = Regex("time=([0-9.]+) ms")

    fun getAppVersionName(): String = AppUtils.getAppVersionName()

    fun getAppVersionCode(): Int = AppUtils.getAppVersionCode()

    fun isEmpty(s: CharSequence?): Boolean = StringUtils.isEmpty(s)

    fun getString(id: Int): String = StringUtils.getString(id)

    fun getColor(id: Int): Int = ColorUtils.getColor(id)

    fun getApp(): Application = Utils.getApp()

    fun finishAllActivities() = ActivityUtils.finishAllActivities()

    fun setStatusBarLightMode(activity: Activity, isLightMode: Boolean) =
        BarUtils.setStatusBarLightMode(activity, isLightMode)

    fun parseString(json: String): JsonElement = JsonParser.parseString(json)

    /** RC4 is symmetric: the same call encrypts and decrypts. */
    fun rc4(data: ByteArray, key: String): ByteArray = Cipher.getInstance("RC4").run {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "RC4"))
        doFinal(data)
    }

    fun asCodePointString(codePoints: List<Int>): String =
        String(codePoints.toIntArray(), 0, codePoints.size)

    /** Runs the system's ping once; throws when there is none, so that the caller falls back. */
    fun doNativePing(address: InetAddress, timeoutMs: Int): PingResult {
        // -c 1 sends a single probe, and the timeout is rounded up to whole seconds for -W; for
        // example, 1500 ms gives 2 and 1 ms gives 1.
        val process = ProcessBuilder(
            "ping", "-c", "1", "-W", ((timeoutMs + 999) / 1000).toString(), address.hostAddress
        ).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        val output = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        val time = PING_TIME.find(output)?.groupValues?.get(1)
        // Exit 1 without a time counts as a timeout. An exit above 1, or exit 0 without a parsable
        // time, throws so that the caller can fall back.
        if (exit > 1 || (exit == 0 && time == null)) throw IOException("ping: $output")
        return PingResult(address).apply {
            fullString = output
            // A time makes the result reachable, with timeTaken in milliseconds; otherwise it is
            // unreachable with a timeout error.
            isReachable = time != null
            if (time != null) timeTaken = time.toFloat() else error = "Timed Out"
        }
    }

    fun startClashService(context: Context, start: Boolean) {
        val intent = Intent(context, ClashVpnService::class.java)
        if (start) context.startService(intent) else context.stopService(intent)
    }

    /**
     * ProfileProcessor writes this file and ReloadModule loads it; for example, id 3 maps to
     * profiles/3.yaml under filesDir.
     */
    fun resolveProfileFile(context: Context, id: Long): File = File(context.filesDir, "profiles/$id.yaml")

    suspend fun <T> withClash(block: suspend ClashClient.() -> T): T = ClashClient().block()

    /**
     * The profile store is built on the application context, whichever screen makes the call.
     */
    suspend fun <T> withProfile(block: suspend ProfileClient.() -> T): T =
        ProfileClient(ProfileService(getApp())).block()

    /** Splits each group's proxy names into the prefix they share with their neighbours and the rest. */
    fun mergePrefix(pipeline: Pipeline<List<ProxyGroup>>): Pipeline<Map<String, List<PrefixMerger.Result>>> =
        Pipeline(pipeline.input.associate { group ->
            group.name to PrefixMerger.merge(group.proxies) { (it as ProxyGroup.Proxy).name }
        }, pipeline.uiSettings)

    /**
     * DEFAULT returns the same pipeline. NAME copies each group with its proxies sorted by name,
     * and the sort is stable, so equal names keep the core's order.
     */
    fun sort(pipeline: Pipeline<List<ProxyGroup>>): Pipeline<List<ProxyGroup>> =
        when (pipeline.uiSettings.proxySort) {
            UiSettings.ProxySort.DEFAULT -> pipeline
            UiSettings.ProxySort.NAME -> Pipeline(pipeline.input.map { group ->
                group.copy(proxies = group.proxies.sortedBy { it.name })
            }, pipeline.uiSettings)
        }

    fun toAdapterElement(
        sorted: Pipeline<List<ProxyGroup>>,
        prefixed: Map<String, List<PrefixMerger.Result>>,
        general: General
    ): List<ProxyAdapter.ProxyGroupInfo> = sorted.input.map { group ->
        val split = prefixed[group.name].orEmpty().associateBy { (it.ref as ProxyGroup.Proxy).name }
        // summary carries the proxy type, and active marks the proxy the group currently uses.
        ProxyAdapter.ProxyGroupInfo(group.name, group.proxies.map { proxy ->
            ProxyAdapter.ProxyInfo(
                proxy.name,
                split[proxy.name]?.prefix ?: "",
                split[proxy.name]?.content ?: proxy.name,
                proxy.type,
                proxy.name == group.now
            )
        })
    }
}
