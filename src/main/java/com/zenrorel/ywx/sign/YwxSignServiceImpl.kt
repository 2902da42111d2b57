/*
 * Exposes the BJCA signing SDK through the SignService interface by forwarding each call to one
 * shared SdkInterface instance. Arguments and results pass through unchanged, with one exception:
 * clearCert with a null context returns an empty string and never reaches the SDK. This class
 * keeps no state of its own beyond the lazily fetched SDK reference, and it adds no ordering rules
 * of its own.
 */
package com.zenrorel.ywx.sign

import android.app.Activity
import android.content.Context

import cn.org.bjca.sdk.core.bean.ActionbarBean
import cn.org.bjca.sdk.core.bean.FingerSignState
import cn.org.bjca.sdk.core.inner.values.CertEnvType
import cn.org.bjca.sdk.core.kit.BJCASDK
import cn.org.bjca.sdk.core.kit.SdkInterface
import cn.org.bjca.sdk.core.kit.YWXListener
import cn.org.bjca.sdk.core.values.EnvType

class YwxSignServiceImpl:SignService {

    /**
     * The instance is fetched on first access rather than at construction. That one reference then
     * serves every later method call.
     */
    private val bjCaSdk: SdkInterface by lazy { BJCASDK.getInstance() }

    /**
     * The returned string comes straight from the SDK's setServerUrl for the given environment.
     */
    override fun setServerUrl(env: EnvType): String = bjCaSdk.setServerUrl(env)

    override fun changeActionBar(actionbar: ActionbarBean?) = bjCaSdk.changeActionBar(actionbar)

    override fun getServerEnvType(): EnvType = bjCaSdk.serverEnvType

    override fun alterFingerSignState(context: Context?, signState: FingerSignState?, listener: YWXListener?) =
        bjCaSdk.alterFingerSignState(context, signState, listener)

    override fun getFingerSignState(context: Context?): FingerSignState = bjCaSdk.getFingerSignState(context)

    override fun getVersion(): String = bjCaSdk.version

    override fun existsCert(context: Context): Boolean = bjCaSdk.existsCert(context)

    /**
     * A null context returns early, so the SDK is not called. If this is the first call, bjCaSdk
     * is never even initialised.
     */
    override fun clearCert(context: Context?): String = when (context) {
        null -> ""
        else -> bjCaSdk.clearCert(context)
    }

    override fun getUserInfo(context: Context?, clientId: String?, listener: YWXListener?) =
        bjCaSdk.getUserInfo(context, clientId, listener)

    override fun existsStamp(context: Context?): Boolean = bjCaSdk.existsStamp(context)

    override fun getStampPic(context: Context?): String = bjCaSdk.getStampPic(context)

    override fun isPinExempt(context: Context?): Boolean = bjCaSdk.isPinExempt(context)

    override fun getOpenId(context: Context?): String = bjCaSdk.getOpenId(context)

    /**
     * From here on, the methods take an Activity and forward nullable arguments untouched. Unlike
     * clearCert, they do no null checks of their own.
     */
    override fun certDown(context: Activity?, clientId: String?, phone: String?, listener: YWXListener?) =
        bjCaSdk.certDown(context, clientId, phone, listener)

    override fun certUpdate(context: Activity?, clientId: String?, listener: YWXListener?) =
        bjCaSdk.certUpdate(context, clientId, listener)

    override fun certResetPin(context: Activity?, clientId: String?, listener: YWXListener?) =
        bjCaSdk.certResetPin(context, clientId, listener)

    override fun drawStamp(context: Activity?, clientId: String?, listener: YWXListener?) =
        bjCaSdk.drawStamp(context, clientId, listener)

    override fun sign(context: Activity?, clientId: String?, uniqueIdList: List<String>?, listener: YWXListener?) =
        bjCaSdk.sign(context, clientId, uniqueIdList, listener)

    /**
     * keepDay is passed through without any range check here.
     */
    override fun keepPin(context: Activity?, clientId: String?, keepDay: Int, listener: YWXListener?) =
        bjCaSdk.keepPin(context, clientId, keepDay, listener)

    override fun qrDispose(context: Activity?, clientId: String?, qrText: String?, listener: YWXListener?) =
        bjCaSdk.qrDispose(context, clientId, qrText, listener)

    /**
     * Unlike the methods around it, this one requires a non-null Activity at compile time.
     */
    override fun showCertActivity(context: Activity,clientId: String?, listener: YWXListener?) =
        bjCaSdk.showCertActivity(context,clientId,listener)

    override fun clearPin(context: Context?): Boolean = bjCaSdk.clearPin(context)

    override fun initCertEnvType(env: CertEnvType?) = bjCaSdk.initCertEnvType(env)

    override fun signForSignAuto(context: Activity?, clientId: String?, sysTag: String?, listener: YWXListener?) =
        bjCaSdk.signForSignAuto(context,clientId,sysTag,listener)

    override fun signAutoInfo(context: Activity?, clientId: String?, listener: YWXListener?) =
        bjCaSdk.signAutoInfo(context,clientId,listener)

    override fun stopSignAuto(context: Activity?, clientId: String?, sysTag: String?, listener: YWXListener?)=
        bjCaSdk.stopSignAuto(context,clientId,sysTag,listener)

    /**
     * The language string is forwarded as is, and null is allowed by this signature.
     */
    override fun setLanguage(language: String?) = bjCaSdk.setLanguage(language)

}
