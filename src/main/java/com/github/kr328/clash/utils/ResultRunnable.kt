/*
 * Runnable that passes the response and its body text to the caller's success callback; type does
 * not change what it does.
 */
package com.github.kr328.clash.utils

import okhttp3.Response

/** Hands an answer to the caller on the main thread; type 0 is a plain answer, 1 a decoded one. */
class ResultRunnable(
    val type: Int,
    val callback: HandlerResultCallback,
    val response: Response,
    val result: String
) : Runnable {
    override fun run() = callback.myNetCall.success(response, result)
}
