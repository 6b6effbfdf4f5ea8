/*
 * Shows the proxies of one proxy group, named by the launching intent, as a list from which the
 * user picks a node. initData reads the group name and calls refreshList. refreshList queries the
 * Clash core, runs the result through Pipeline, sort and mergePrefix, and fills LinesAdapter with
 * that group's proxies. Tapping an inactive node selects it in that group and in GLOBAL, then
 * finishes with the node name. getProxyServerAddress parses the active profile's YAML into the
 * shared AccelerateActivity.proxyServerAddress map, which the adapter uses to ping each row while
 * the VPN is not running; the refresh menu item updates the profile and repeats both steps.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.kr328.clash.adapter.ProxyAdapter
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.ProfileProcessor
import com.github.kr328.clash.service.clash.module.ReloadModule
import com.github.kr328.clash.pipeline.Pipeline
import com.github.kr328.clash.utils.CommonUtils
import com.github.kr328.clash.utils.CommonUtils.mergePrefix
import com.github.kr328.clash.utils.CommonUtils.resolveProfileFile
import com.github.kr328.clash.utils.CommonUtils.sort
import com.github.kr328.clash.utils.CommonUtils.toAdapterElement
import com.github.kr328.clash.utils.CommonUtils.withClash
import com.github.kr328.clash.utils.CommonUtils.withProfile
import com.rocket.app.R
import com.stealthcopter.networktools.ping.PingResult
import de.hdodenhof.circleimageview.CircleImageView
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_lines.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class LinesActivity : BaseActivity() {
    /**
     * Assigned in initData from the intent extra; the click listener reads it only when an item is
     * tapped.
     */
    private lateinit var defaultProxyGroup: String
    private lateinit var linesAdapter: LinesAdapter
    /**
     * Keeps refreshList to one run at a time; a call made while a refresh holds the lock returns
     * at once rather than waiting, because tryLock is used instead of lock.
     */
    private val refreshMutex = Mutex()

    /**
     * The order of the two selections depends on the stored proxyMode: mode 0 sets GLOBAL first,
     * and any other value, including the default -1, sets the named group first. Both calls select
     * the same node.
     */
    private fun setGroupSelected(name: String, selected: String) = launch {
        val mode = SPUtils.getInstance().getInt("proxyMode", -1)
        withClash {
            when (mode) {
                0 -> {
                    setSelectProxy("GLOBAL", selected)
                    setSelectProxy(name, selected)
                }
                else -> {
                    setSelectProxy(name, selected)
                    setSelectProxy("GLOBAL", selected)
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_lines

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)

        getProxyServerAddress()

        linesAdapter = LinesAdapter().apply {
            setOnItemClickListener { adapter, _, position ->
                val item = adapter.getItem(position) as ProxyAdapter.ProxyInfo
                // Tapping the already active node does nothing. Otherwise each row is replaced by
                // a copy whose active flag is true only at the tapped position; with four rows and
                // a tap on position 2, rows 0, 1 and 3 become inactive. The tapped name is
                // returned as "curNodeName".
                if (!item.active) {
                    setGroupSelected(defaultProxyGroup, item.name)
                    var name = ""
                    (0 until data.size).forEach { index ->
                        if (index == position) {
                            name = data[index].name
                        }
                        data[index] = data[index].copy(
                            active = index == position
                        )
                    }
                    setNewData(data)
                    // The result must be set before finish so the caller receives it.
                    setResult(Activity.RESULT_OK, Intent().putExtra("curNodeName", name))
                    finish()
                }
            }
        }

        rvLines.layoutManager = LinearLayoutManager(mActivity)
        rvLines.adapter = linesAdapter
    }

    override fun initData(savedInstanceState: Bundle?) {
        //获取此代理组
        defaultProxyGroup = intent?.getStringExtra("defaultProxyGroup") ?: ""
        // finish does not return from this method, so refreshList below is still launched even
        // when the group name is empty.
        if (defaultProxyGroup == "") finish()

        refreshList()
    }

    private fun refreshList(forceRefresh:Boolean = false) = launch{
        if (!refreshMutex.tryLock())
            return@launch
        try {
            val oriGeneral = withClash {
                queryGeneral()
            }

            LogUtils.dTag("LinesActivity", "原始general = $oriGeneral")

            val oriProxies = withClash {
                queryAllProxyGroups()
            }

            // Two Pipelines are built from the same query result. The input of the merged one and
            // the sorted one are combined with the general state into per-group adapter elements.
            val prefixed = mergePrefix(Pipeline(oriProxies, uiSettings))
            val sorted = sort(Pipeline(oriProxies, uiSettings))

            val newList = toAdapterElement(sorted, prefixed.input, oriGeneral)
            LogUtils.dTag("LinesActivity", "newList = $newList")
            println("newListJson="+GsonUtils.toJson(newList))
            // An empty result leaves the adapter showing whatever it held before.
            if (newList.isNotEmpty()) {
                // pos starts at 0, so if no group matches defaultProxyGroup, the first group is
                // shown. With duplicate names, the last match wins.
                var pos = 0
                newList.forEachIndexed { index, proxyGroupInfo ->
                    if (proxyGroupInfo.name == defaultProxyGroup) pos = index
                }

                val list = newList[pos].proxies

                linesAdapter.setNewData(list)

                // Scrolls to the last active proxy, or to the top if none is active.
                var selectIndex = 0
                list.forEachIndexed { index, proxy ->
                    if (proxy.active) {
                        selectIndex = index
                    }
                }
                rvLines.scrollToPosition(selectIndex)
            }
            // The lock is held for another half second, so refresh requests arriving just after a
            // refresh completes are dropped.
            delay(500)
        } finally {
            // Unlocking in finally means a failed core query cannot leave the mutex held and
            // silently block every later refresh.
            refreshMutex.unlock()
        }
    }

    override suspend fun onClashProfileChanged() {
        // Nothing to do
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // If the base class declines the menu, nothing is inflated and no menu is shown.
        if (!super.onCreateOptionsMenu(menu))
            return false

        menuInflater.inflate(R.menu.menu_lines, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (super.onOptionsItemSelected(item))
            return true

        if (item.itemId == R.id.menuRefresh) {
            // Runs with ProfileClient as receiver. Without an active profile it returns silently,
            // with no toast. Otherwise it updates the profile, reloads the core, re-reads server
            // addresses and refreshes the list, in that order. Any exception along the way shows
            // the failure toast instead of the success one.
            val callback: suspend ProfileClient.() -> Unit = callback@{
                val old = queryActive() ?: return@callback
                ToastUtils.showShort("正在更新节点信息....")
                try {
                    ProfileProcessor.createOrUpdate(old, mActivity)
                    ReloadModule(mActivity).reload()
                    getProxyServerAddress()
                    refreshList()
                    ToastUtils.showShort("更新节点信息完成！")
                } catch (e: Exception) {
                    ToastUtils.showShort("更新节点信息失败，请稍后重试！")
                }
            }
            launch {
                withProfile(callback)
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun getProxyServerAddress(){
        // The profile is read only when the shared map is null or empty; once it has entries, this
        // method does nothing.
        if(AccelerateActivity.proxyServerAddress.isNullOrEmpty()){
            val callback: suspend ProfileClient.() -> Unit = callback@{
                val old = queryActive() ?: return@callback
                //获取配置文件路径
                val configFile = resolveProfileFile(mActivity, old.id)
                if (!configFile.exists()) {
                    LogUtils.dTag("LinesActivity", "未获取到配置文件")
                    return@callback
                }
                LogUtils.dTag("LinesActivity", "配置文件路径"+configFile.absolutePath)
                //查找配置文件节点proxies下所有服务器地址
                val success:Boolean = withContext(Dispatchers.IO) {
                    //获取订阅内容
                    val yaml = Yaml(SafeConstructor())
                    // content stays null if parsing throws or if the top-level YAML value is not a
                    // map, and either case yields false.
                    var content: Map<String, Any?>? = null
                    try {
                        content = FileInputStream(configFile).use { yaml.load<Any?>(it) } as? Map<String, Any?>
                    }catch (e:Exception){
                        LogUtils.dTag("LinesActivity", "解析订阅文件出错"+e.toString())
                    }
                    if(content == null){
                        false
                    }else{
                        var proxies = content["Proxy"] as? List<Map<String, Any>>
                        // The "Proxy" key is tried first, and "proxies" is used only if that is
                        // absent or empty.
                        if (proxies.isNullOrEmpty()) proxies = content["proxies"] as? List<Map<String, Any>>//Proxy 和 proxies都可以
                        if(proxies == null || proxies.isEmpty()){
                            false
                        }else{
                            // The shared map is cleared only after a non-empty node list is found,
                            // so a failed read keeps the previous entries.
                            AccelerateActivity.proxyServerAddress.clear()
                            for (proxyNode in proxies) {
                                // Nodes whose name or server is an empty string are skipped. A
                                // name or server that is absent or not a string makes the cast
                                // throw out of this block.
                                val name = proxyNode["name"] as String
                                val server = proxyNode["server"] as String
                                if(name.isNotEmpty() && server.isNotEmpty()){
                                    AccelerateActivity.proxyServerAddress[name] = server
                                }
                            }
                            true
                        }
                    }
                }
                if(success){
                    //未启动服务则可以ping测试，否则不管
                    if (!Broadcasts.vpnRunning) {
                        refreshList()
                    }
                    LogUtils.dTag("LinesActivity", "配置文件proxyList=" + AccelerateActivity.proxyServerAddress)
                } else {
                    LogUtils.dTag("LinesActivity", "未获取到代理列表")
                }
            }
            launch {
                withProfile(callback)
            }
        }

    }

    private inner class LinesAdapter :
        BaseQuickAdapter<ProxyAdapter.ProxyInfo, BaseViewHolder>(R.layout.layout_lines_item) {
        /**
         * The first keyword found anywhere in the node name selects the icon; if none matches,
         * country is empty and the launcher icon is used.
         */
        private val regex =
            "(美国|香港|新加|日本|回国|中国|台湾|菲律|俄罗|韩国|德国|英国|法国|越南|印度|印尼|澳门|马来|荷兰|罗马|澳大)"
        private val pattern = Pattern.compile(regex)//正则表达式对象
        private val countries = mapOf(
            "美国" to R.drawable.us,
            "香港" to R.drawable.hk,
            "新加" to R.drawable.sg,
            "日本" to R.drawable.jp,
            "回国" to R.drawable.cn,
            "中国" to R.drawable.cn,
            "台湾" to R.drawable.tw,
            "菲律" to R.drawable.ph,
            "俄罗" to R.drawable.ru,
            "韩国" to R.drawable.kr,
            "德国" to R.drawable.de,
            "英国" to R.drawable.gb,
            "法国" to R.drawable.fr,
            "越南" to R.drawable.vn,
            "印度" to R.drawable.`in`,
            "印尼" to R.drawable.id,
            "澳门" to R.drawable.mo,
            "马来" to R.drawable.my,
            "荷兰" to R.drawable.nl,
            "罗马" to R.drawable.ro,
            "澳大" to R.drawable.au
        )
        private val proxyServerAddress = AccelerateActivity.proxyServerAddress

        override fun convert(holder: BaseViewHolder, item: ProxyAdapter.ProxyInfo?) {
           // A null item binds nothing, leaving the recycled view's old contents in place.
           item?.let {
               val m = pattern.matcher(item.name)
               val country= if(m.find()) m.group() else ""
               val flag = countries[country] ?: R.mipmap.ic_launcher
               val ivFlag = holder.getView<CircleImageView>(R.id.ivFlag)
               ivFlag.setImageResource(flag)
               holder.setText(R.id.tvName, item.name)
               holder.setText(R.id.tvProtocol, item.summary)
               val radio = holder.getView<RadioButton>(R.id.radio)
               radio.isChecked = item.active
           }
        }

        /**
         * After the default binding, each bind starts a fresh ping, unless the VPN is running or
         * no server address is known for this node name.
         */
        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            //ping
            if(Broadcasts.vpnRunning)
                return
            val info = data[position]
            if(!proxyServerAddress.containsKey(info.name)){
                return
            }
            val server = proxyServerAddress[info.name] ?: return
            val tvDelay = holder.getView<TextView>(R.id.tvDelay)
            // The tag records which server this row asked about. If the view is recycled to show
            // server B before server A's result arrives, the tag no longer equals A and the stale
            // result is ignored.
            tvDelay.tag =server
            val task: ThreadUtils.Task<PingResult> = object : ThreadUtils.SimpleTask<PingResult>() {
                override fun doInBackground(): PingResult {
                    val inetAddress = InetAddress.getByName(server)
                    return try {
                        // The native ping is tried first, with a 3000 ms timeout. An interruption
                        // is reported as unreachable rather than falling back.
                        CommonUtils.doNativePing(inetAddress, 3000)
                    } catch (e: InterruptedException) {
                        val pingResult = PingResult(inetAddress)
                        pingResult.isReachable = false
                        pingResult.error = "Interrupted"
                        pingResult
                    } catch (e: Exception) {
                        // On any other failure, reachability is checked with a 3-second timeout
                        // and timed in nanoseconds. The difference is divided by 1,000,000 to get
                        // milliseconds, so 45,000,000 ns becomes 45.0 ms.
                        Log.v("AndroidNetworkTools", "Native ping failed, using java")
                        // Native ping failed, fall back on the Java implementation
                        val pingResult = PingResult(inetAddress)
                        try {
                            val timeStart = System.nanoTime()
                            val reachable = inetAddress.isReachable(3 * 1000)
                            val timeEnd = System.nanoTime()
                            pingResult.timeTaken = ((timeEnd - timeStart) / 1000000f)
                            pingResult.isReachable = reachable
                            if (!reachable) pingResult.error = "Timed Out"
                        } catch (e1: IOException) {
                            pingResult.isReachable = false
                            pingResult.error = "IOException: " + e1.message
                        }
                        pingResult
                    }
                }

                override fun onSuccess(result: PingResult) {
                    // timeTaken is truncated to an int, so 159.9 ms shows as 159 and gets the low
                    // colour; 160 or more gets the mid colour. Unreachable hosts show the timeout
                    // text in the high colour.
                    val ping = result.timeTaken.toInt()
                    if( tvDelay.tag == server){
                        if(result.isReachable){
                            tvDelay.text = ping.toString()+"ms"
                            if(ping < 160){
                                tvDelay.setTextColor( resources.getColor(R.color.delay_low))
                            }else{
                                tvDelay.setTextColor( resources.getColor(R.color.delay_mid))
                            }
                        }else{
                            tvDelay.setText(R.string.time_out)
                            tvDelay.setTextColor( resources.getColor(R.color.delay_high))
                        }
                    }
                }
            }
            // The task runs on ThreadUtils' cached pool, and ThreadUtils delivers onSuccess on the
            // main thread, where the TextView is updated.
            ThreadUtils.executeByCached(task)
        }
    }
}
