/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: it sends nothing, it only logs what the app
 * reports under the tag "MobclickAgent".
 */
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    @JvmStatic
    fun reportError(context: Context, error: String) {
        Log.w(TAG, "error: $error")
    }

    @JvmStatic
    fun onEventObject(context: Context, eventId: String, params: Map<String, Any>) {
        Log.i(TAG, "event $eventId: $params")
    }
}
