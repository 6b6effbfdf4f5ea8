/*
 * Mutable holder for a notice, the start image and update details, and every field has a default
 * value.
 */
package com.github.kr328.clash.model

class NoticeInfo(
    var title: String? = null,
    var content: String? = null,
    var url: String? = null,
    var bootstrap_show: String? = null, // "1" 显示启动图
    var bootstrap_img: String? = null,
    var bootstrap_url: String? = null,
    var version_code: Int = 0,
    var description: String? = null,
    var download: String? = null
)
