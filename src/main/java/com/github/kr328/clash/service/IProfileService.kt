/*
 * Declares the profile store with a two-step edit. acquireUnused and update leave pending changes,
 * and commit turns them into stored profiles and reports through a CommitCallback.
 */
package com.github.kr328.clash.service

import com.github.kr328.clash.remote.CommitCallback
import com.github.kr328.clash.service.model.Profile

interface IProfileService {
    fun queryAll(): Array<out Profile>
    fun queryActive(): Profile?
    fun queryById(id: Long): Profile?
    /** Reserves a new id with an empty profile, which stays pending until it is committed. */
    fun acquireUnused(type: Profile.Type): Long
    /** Edits a profile; the edit stays pending until it is committed. */
    fun update(id: Long, profile: Profile)
    /** Downloads the pending profile into its file and stores it, then calls back. */
    fun commit(id: Long, callback: CommitCallback)
    fun setActive(id: Long)
}
