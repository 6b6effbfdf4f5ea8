/*
 * Initialises utilcode and the universal image loader once per process, and holds the panel config
 * in a process-wide static field.
 */
package com.github.kr328.clash

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.google.gson.JsonObject
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

class MainApplication : Application() {
    companion object {
        /** The panel's /v1/config, loaded by the splash screen. */
        var config: JsonObject? = null
    }

    override fun onCreate() {
        super.onCreate()
        // SPUtils, ToastUtils and the other utilcode helpers used across the app depend on this
        // registration.
        Utils.init(this)
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
    }
}
