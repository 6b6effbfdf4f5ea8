/*
 * Reads the whole JSON store on every call and rewrites it on every edit, all under one
 * process-wide lock. acquireUnused and update add pending entries. commit downloads the newest
 * entry for the id through ProfileProcessor on an IO coroutine, stores it as committed and then
 * reports to the callback. queryAll and queryActive skip pending entries, but queryById does not.
 */
package com.github.kr328.clash.service

import android.content.Context
import android.net.Uri
import com.github.kr328.clash.remote.CommitCallback
import com.github.kr328.clash.service.model.Profile
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Keeps the profiles and the active one in a JSON file beside the profiles' YAML files. */
class ProfileService(private val context: Context) : IProfileService {
    private class Entry(
        val id: Long, val name: String, val type: Profile.Type, val uri: String, val interval: Long,
        val pending: Boolean
    )

    private class Store(var active: Long = -1, val entries: MutableList<Entry> = mutableListOf())

    private val file = File(context.filesDir, "profiles.json")

    override fun queryAll(): Array<out Profile> =
        read { entries.filter { !it.pending }.map { it.toProfile() }.toTypedArray() }

    override fun queryActive(): Profile? =
        read { entries.find { it.id == active && !it.pending }?.toProfile() }

    override fun queryById(id: Long): Profile? = read { find(id)?.toProfile() }

    override fun acquireUnused(type: Profile.Type): Long = edit {
        // Ids continue from the largest stored id; for example, ids 1 and 4 give 5, and an empty
        // store gives 1.
        val id = (entries.maxOfOrNull { it.id } ?: 0) + 1
        entries += Entry(id, "", type, "", 0, true)
        id
    }

    override fun update(id: Long, profile: Profile) = edit {
        put(Entry(id, profile.name, profile.type, profile.uri.toString(), profile.interval, true))
    }

    override fun commit(id: Long, callback: CommitCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            val error = try {
                val entry = read { find(id) } ?: throw IllegalArgumentException("no profile $id")
                ProfileProcessor.createOrUpdate(entry.toProfile(), context)
                edit { put(Entry(id, entry.name, entry.type, entry.uri, entry.interval, false)) }
                null
            } catch (e: Exception) {
                // Any failure, including a missing id or a download error, reaches the callback as
                // a message instead of escaping the coroutine.
                e.message ?: e.toString()
            }
            callback.onCommitted(error)
        }
    }

    override fun setActive(id: Long) = edit { active = id }

    private fun Store.find(id: Long) = entries.lastOrNull { it.id == id }

    /** A pending edit stands beside the committed entry until the commit replaces both. */
    private fun Store.put(entry: Entry) {
        // A pending entry replaces only an earlier pending one, while a committed entry replaces
        // both; for example, committed 3 plus update(3) leaves two entries, and commit(3) then
        // leaves one.
        entries.removeAll { it.id == entry.id && (it.pending || !entry.pending) }
        entries += entry
    }

    private fun Entry.toProfile() = Profile(id, name, type, Uri.parse(uri), interval)

    private fun <T> read(block: Store.() -> T): T = synchronized(LOCK) {
        (if (file.exists()) GSON.fromJson(file.readText(), Store::class.java) else Store()).block()
    }

    private fun <T> edit(block: Store.() -> T): T = synchronized(LOCK) {
        // The lock is reentrant, so the nested read keeps the load, the change and the write as
        // one step.
        read { block().also { file.writeText(GSON.toJson(this)) } }
    }

    companion object {
        private val LOCK = Any()
        private val GSON = Gson()
    }
}
