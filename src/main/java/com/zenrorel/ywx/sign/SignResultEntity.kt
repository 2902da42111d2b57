/*
 * Status and message parsed from a sign SDK reply, plus an optional session object.
 */
package com.zenrorel.ywx.sign

import org.json.JSONObject

data class SignResultEntity(
    val status: String?,
    val message: String?
) {
    // 获取自动签状态时返回的 selfSignSession 对象
    var messageJsonObj: JSONObject? = null

}
