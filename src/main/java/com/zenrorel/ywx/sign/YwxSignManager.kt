/*
 * Wraps the sign SDK service behind static calls that each forward the stored clientId and turn
 * the SDK's JSON reply into a SignResultEntity for the caller's SignCallback. startSignSDK must
 * run first, because it sets clientId and the server environment. getSignAutoInfo parses its reply
 * by hand and caches the session's sysTags, which stopSignAuto needs. If nothing is cached,
 * stopSignAuto queries the status first and then stops using the freshly cached tag.
 */
package com.zenrorel.ywx.sign

import android.app.Activity
import android.content.Context
import cn.org.bjca.sdk.core.kit.YWXListener
import cn.org.bjca.sdk.core.values.EnvType
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/***
 * YWX 签名接口封装
 */
object YwxSignManager {
    /**
     * Set to true by startSignSDK and never reset here.
     */
    private var isInitSdk: Boolean = false
    /**
     * Null until startSignSDK runs; every SDK call below passes it through.
     */
    private var clientId: String? = null

    /**
     * 关闭自动签时需要用到
     */
    private var sysTags: JSONArray? = null
    private val signService: YwxSignServiceImpl = YwxSignServiceImpl()
    /**
     * Created on the first parse and shared by all reply conversions.
     */
    private val mGson: Gson by lazy {
        Gson()
    }

    /**
     * SDK 是否已初始化
     */
    @JvmStatic
    fun isSignSdkInit(): Boolean = isInitSdk

    /**
     * SDK 初始化
     * environment: 1 为测试环境，其他为正式环境
     */
    @JvmStatic
    fun startSignSDK(clientId: String, environment: Int) {
        YwxSignManager.clientId = clientId
        // Only environment 1 selects INTEGRATE; 0, 2 or any other value selects PUBLIC.
        val envType = if (environment == 1) EnvType.INTEGRATE else EnvType.PUBLIC
        signService.setServerUrl(envType)
        isInitSdk = true
    }

    /**
     * 判断证书是否存在
     */
    @JvmStatic
    fun existsCert(context: Context?): Boolean {
        context ?: return false
        return signService.existsCert(context)
    }

    /**
     * 下载证书
     */
    @JvmStatic
    fun certDown(context: Activity?, mobile: String, callback: SignCallback?) {
        context ?: return
        signService.certDown(context, clientId, mobile, object : YWXListener {
            override fun callback(json: String?) {
                // Gson returns null for a null reply, so the callback can receive null; a
                // malformed reply throws here instead.
                callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
            }
        })
    }

    /**
     * 清除证书
     */
    @JvmStatic
    fun clearCert(context: Context?, callback: ((String) -> Unit)?) {
        // Runs synchronously and hands the service's string result straight to the callback.
        val result = signService.clearCert(context)
        callback?.invoke(result)
    }

    /**
     * 电子证书展示
     */
    @JvmStatic
    fun showCertDetail(context: Activity?, callback: SignCallback?) {
        context ?: return
        signService.showCertActivity(context, clientId, object : YWXListener {
            override fun callback(json: String?) {
                callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
            }
        })
    }

    /**
     * 重置密码
     */
    @JvmStatic
    fun certResetPin(context: Activity?, callback: SignCallback?) {
        signService.certResetPin(context, clientId, object : YWXListener {
            override fun callback(json: String?) {
                callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
            }
        })
    }

    /**
     * 设置图章、签名
     */
    @JvmStatic
    fun redrawStamp(context: Activity?, callback: SignCallback?) {
        signService.drawStamp(context, clientId, object : YWXListener {
            override fun callback(json: String?) {
                callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
            }
        })
    }

    /**
     * 获取自动签状态
     * 解析失败时回调 null
     */
    @JvmStatic
    fun getSignAutoInfo(context: Activity?, callback: SignCallback?) {
        signService.signAutoInfo(context, clientId, object : YWXListener {
            override fun callback(json: String?) {
                // A null or malformed reply makes JSONObject throw, and the catch turns that into
                // a null result.
                try {
                    val jsonObj = JSONObject(json)
                    // optString yields an empty string, not null, when status or message is
                    // absent.
                    val result = SignResultEntity(jsonObj.optString("status"), jsonObj.optString("message"))
                    val messageObj = jsonObj.optJSONObject("data")?.optJSONObject("selfSignSession")
                    result.messageJsonObj = messageObj
                    // Overwritten on every query, with null when the session or its tags are
                    // missing, so a later stopSignAuto sees the latest state.
                    sysTags = messageObj?.optJSONArray("sysTags")
                    callback?.callback(result)
                } catch (e: Throwable) {
                    callback?.callback(null)
                }

            }
        })
    }


    /**
     * 启动自动签名
     */
    @JvmStatic
    fun startSignAuto(context: Activity?, qrText: String?, callback: SignCallback?) {
        signService.qrDispose(context, clientId, qrText, object : YWXListener {
            override fun callback(json: String?) {
                callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
            }
        })
    }

    /**
     * 关闭自动签名
     */
    @JvmStatic
    fun stopSignAuto(context: Activity?, callback: SignCallback?) {
        // optString(0) gives an empty string for an empty array, so both a missing array and an
        // empty one take the query path.
        val sysTag = sysTags?.optString(0)
        if (sysTag.isNullOrEmpty()) {
            // 先查询，有值再关闭
            getSignAutoInfo(context, object : SignCallback {
                override fun callback(result: SignResultEntity?) {
                    // Only status "0" counts as auto-sign active; a reply that failed to parse
                    // gives a null result and falls to the else branch.
                    if (result?.status == "0") {
                        val sysTag = sysTags?.optString(0)
                        if (sysTag.isNullOrEmpty()) {
                            // When auto-sign is active but has no tag, the caller's callback is
                            // never invoked.
                            return
                        } else {
                            signService.stopSignAuto(context, clientId, sysTag, object : YWXListener {
                                override fun callback(json: String?) {
                                    callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
                                }
                            })
                        }
                    } else {
                        // Reports the query's status, null if parsing failed, with a fixed
                        // "auto-sign not enabled" message.
                        callback?.callback(SignResultEntity(result?.status, "未开启自动签名！"))
                    }
                }
            })
            return
        }
        // A cached tag is present, so auto-sign is stopped directly without re-querying.
        signService.stopSignAuto(context, clientId, sysTag, object : YWXListener {
            override fun callback(json: String?) {
                callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
            }
        })
    }

    /**
     * 调用签名
     */
    @JvmStatic
    fun signUniqueIdList(context: Activity?, uniqueIdList: List<String>?, callback: SignCallback?) {
        // The id list is forwarded as given, null included, and the reply is parsed like the other
        // Gson calls.
        signService.sign(context, clientId, uniqueIdList, object : YWXListener {
            override fun callback(json: String?) {
                callback?.callback(mGson.fromJson<SignResultEntity>(json, SignResultEntity::class.java))
            }
        })
    }
}
