/*
 * Holds the panel addresses as mutable fields. getLoginUrl prefers BASE_URL and falls back to the
 * saved lastServerUrl while BASE_URL is empty.
 */
package com.github.kr328.clash.utils

import com.blankj.utilcode.util.SPUtils

/** The panel server's addresses. The fixed ones are the setting that a run points elsewhere. */
object Domain {
    var BASE_URL = ""
    var INIT_URL = "https://api.example/v1/init"
    var BACKUP_INIT_URL = "https://api.service.example/v1/init"
    var REGION_URL = "https://raw.githubusercontent.com/example-user/link/master/love"

    /**
     * With both empty, the result is just /v1/login.
     */
    fun getLoginUrl(): String =
        "${if (BASE_URL == "") SPUtils.getInstance().getString("lastServerUrl", "") else BASE_URL}/v1/login"
}
