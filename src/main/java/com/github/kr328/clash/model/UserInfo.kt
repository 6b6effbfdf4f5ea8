/*
 * Holds a user's account details and a nested Traffic pair of total and used amounts; both classes
 * are Serializable, and isResidualTraffic compares that pair.
 */
package com.github.kr328.clash.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UserInfo(
    var username: String = "",  // 用户名
    var traffic: Traffic?, // 可用流量及总流量
    var last_checkin: String = "", // 上次签到时间
    var reg_date: String = "", // 注册时间
    var balance: String = "", // 账户余额
    @field:SerializedName("class") var classX // 等级
            : Int = 0,
    var class_expire: String = "",
    var node_speedlimit: String = "", // 限速
    var node_connector: String = "", // 在线设备数
    var defaultProxy: String,
    var pc_sub: String = "", // PC订阅
    var android_sub: List<String> // Android 手机端订阅
) : Serializable {
    class Traffic(var total: Long = 0, var used: Long = 0) : Serializable

    // 是否还有剩余流量
    fun isResidualTraffic(): Boolean {
        // A null traffic counts as 0 of 0, which yields false; for example, used 5 and total 10
        // yields true.
        return (traffic?.used ?: 0) < (traffic?.total ?: 0)
    }
}
