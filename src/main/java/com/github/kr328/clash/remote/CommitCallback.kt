/*
 * Turns the profile service's error string into the outcome of the deferred: null completes it,
 * and any text fails it with an IOException carrying that text.
 */
package com.github.kr328.clash.remote

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred

/** Completes commitAsync's deferred when the profile service has committed, or fails it with the reason. */
class CommitCallback(private val result: CompletableDeferred<Unit>) {
    fun onCommitted(error: String?) {
        if (error == null) result.complete(Unit) else result.completeExceptionally(IOException(error))
    }
}
