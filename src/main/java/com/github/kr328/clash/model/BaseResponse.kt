/*
 * Generic envelope of the panel's JSON answers: a status code, a message and an optional payload.
 */
package com.github.kr328.clash.model

class BaseResponse<T>(var code: Int = 0, var info: String = "", var data: T? = null)
