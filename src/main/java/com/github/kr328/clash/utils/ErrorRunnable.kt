/*
 * Runnable that reports a failed exchange through the caller's failed callback; any type other
 * than 0 gets the unsuccessful-answer message.
 */
package com.github.kr328.clash.utils

import java.io.IOException
import okhttp3.Call

/** Reports a failure on the main thread; type 0 is an answer that can't be decoded, 1 an HTTP error. */
class ErrorRunnable(val type: Int, val callback: HandlerResultCallback, val call: Call) : Runnable {
    override fun run() = callback.myNetCall.failed(
        call, IOException(if (type == 0) "undecodable answer" else "unsuccessful answer")
    )
}
