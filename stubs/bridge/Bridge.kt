/*
 * Stand-in for the proxy core (the Go library behind bridge.Bridge), which can't be had here: it
 * keeps the loaded profile's proxies and groups, each select group's current proxy and the mode,
 * and holds the tunnel's descriptor. It forwards no traffic.
 */
package bridge

import com.github.kr328.clash.core.model.ProxyGroup
import java.io.File
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object Bridge {
    private var proxies = listOf<ProxyGroup.Proxy>()
    private var groups = listOf<Pair<String, List<String>>>()
    private val types = mutableMapOf<String, String>()
    private val selected = mutableMapOf<String, String>()

    @Volatile
    var mode = "rule"

    @Volatile
    var tunFd = -1
        private set

    @Synchronized
    fun reset() {
        proxies = listOf()
        groups = listOf()
        types.clear()
        selected.clear()
        mode = "rule"
    }

    /** Loads a profile; selections whose proxy is still in its group are kept. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun load(file: File) {
        val profile = Yaml(SafeConstructor()).load<Any?>(file.readText()) as Map<String, Any?>
        fun list(vararg keys: String) =
            keys.firstNotNullOfOrNull { profile[it] as? List<Map<String, Any?>> } ?: listOf()
        proxies = list("Proxy", "proxies").map { ProxyGroup.Proxy(it["name"].toString(), it["type"].toString()) }
        val declared = list("Proxy Group", "proxy-groups")
        types.clear()
        declared.forEach { types[it["name"].toString()] = it["type"].toString() }
        types["GLOBAL"] = "select"
        groups = declared.map { it["name"].toString() to (it["proxies"] as List<Any?>).map(Any?::toString) } +
            ("GLOBAL" to (proxies.map { it.name } + declared.map { it["name"].toString() }))
        selected.keys.retainAll { group -> groups.any { it.first == group && selected[group] in it.second } }
    }

    @Synchronized
    fun queryProxyGroups(): List<ProxyGroup> = groups.map { (name, members) ->
        ProxyGroup(name, types[name]!!, selected[name] ?: members.firstOrNull() ?: "", members.map { member ->
            proxies.find { it.name == member } ?: ProxyGroup.Proxy(member, types[member] ?: "")
        })
    }

    @Synchronized
    fun setSelector(group: String, name: String): Boolean {
        val members = groups.find { it.first == group }?.second ?: return false
        if (types[group] != "select" || name !in members) return false
        selected[group] = name
        return true
    }

    fun startTun(fd: Int) {
        tunFd = fd
    }

    fun stopTun() {
        tunFd = -1
    }
}
