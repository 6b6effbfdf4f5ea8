/*
 * Wraps an IProfileService so that each call runs on the IO dispatcher from a suspending function.
 * Commits work through a callback: commitAsync gives the service a CommitCallback built around a
 * fresh CompletableDeferred and returns that deferred, and updateSameProfile awaits it.
 * addUrlProfile runs update, then commit, then setActive, in that order.
 */
package com.github.kr328.clash.remote

import com.github.kr328.clash.service.IProfileService
import com.github.kr328.clash.service.model.Profile

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileClient(val service: IProfileService) {
    suspend fun queryAll(): Array<out Profile> =
        withContext(Dispatchers.IO) {
            service.queryAll()
        }

    suspend fun queryActive(): Profile? =
        withContext(Dispatchers.IO) {
            service.queryActive()
        }

    suspend fun commitAsync(id: Long): CompletableDeferred<Unit> =
        withContext(Dispatchers.IO) {
            val result = CompletableDeferred<Unit>()

            // The deferred is returned without waiting for the commit, so callers await it to
            // learn when the callback completes it.
            service.commit(id, CommitCallback(result))

            return@withContext result
        }

    suspend fun setActive(id: Long) {
        withContext(Dispatchers.IO) {
            service.setActive(id)
        }
    }

    suspend fun update(id: Long, profile: Profile) {
        withContext(Dispatchers.IO) {
            service.update(id, profile)
        }
    }

    suspend fun acquireUnused(type: Profile.Type): Long =
        withContext(Dispatchers.IO) {
            service.acquireUnused(type)
        }

    suspend fun queryById(id: Long): Profile? =
        withContext(Dispatchers.IO) {
            service.queryById(id)
        }

    /** Stores the edited profile, downloads it and makes it the active one. */
    suspend fun addUrlProfile(profile: Profile) {
        updateUrlProfile(profile)
        // This runs only after updateUrlProfile has awaited the commit; if that await throws, the
        // profile is not made active.
        setActive(profile.id)
    }

    suspend fun updateUrlProfile(profile: Profile) {
        update(profile.id, profile)
        updateSameProfile(profile)
    }

    suspend fun updateSameProfile(profile: Profile) = commitAsync(profile.id).await()
}

