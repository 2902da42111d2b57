/*
 * Bridges a JavaScript caller to the YwxSignManager e-signature SDK through one Cordova action:
 * the first argument names a sub-operation and the optional second is a JSON object of parameters.
 * execute routes to invokeCaSignNativeServer, which checks the arguments, requires the SDK to be
 * initialised first (except for startCasignSDK) and, for most operations, a downloaded
 * certificate. It then hands off to one method per operation. Each of these posts the SDK call to
 * the UI thread and maps the SDK's SignResultEntity to an OK or ERROR PluginResult, treating
 * status "0" as success. The only shared state is the mobile number stored in activity preferences
 * by certDown, which showReloadSignCert reuses to offer re-downloading an expired certificate.
 */
package com.zenrorel.eky.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.zenrorel.ywx.sign.SignResultEntity;
import com.zenrorel.ywx.sign.ToastHelper;
import com.zenrorel.ywx.sign.YwxSignManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Casign extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action==null){
            return false;
        }
        switch (action){
            case "invokeCaSingnNativeServer":
               return invokeCaSignNativeServer(args,callbackContext);
        }
        return false;
    }

    /**
     * args[0] is the sub-operation name and args[1] an optional params object. The result feeds
     * straight back to execute, so a false here makes the whole Cordova call count as unhandled.
     */
    private boolean invokeCaSignNativeServer(JSONArray args, CallbackContext callbackContext) {
        Log.d("zzz","参数： "+(args==null?"":args.optString(0)));
        Log.d("zzz","线程： "+Thread.currentThread().getName());
        // 必须要有参数
        if(args==null || args.length()<1){
            ToastHelper.toast(cordova.getActivity(),"没有参数");
            return false;
        }

        // 必须要有操作
        String action = args.optString(0);
        if(!isNotEmpty(action)){
            if(callbackContext!=null){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"action异常"));
                ToastHelper.toast(cordova.getActivity(),"action异常");
            }
            return false;
        }

        if(callbackContext==null || cordova.getActivity()==null){
            return false;
        }

        // startCasignSDK is the only operation accepted before initialisation. Every other
        // operation gets a toast and false until YwxSignManager.isSignSdkInit() reports true.
        if(!"startCasignSDK".equals(action) && !YwxSignManager.isSignSdkInit()){
            ToastHelper.toast(cordova.getActivity(),"电子签名Sdk未初始化");
            return false;
        }

        // The cases from showCertDetail down also need an existing certificate. isExistsCert sends
        // the ERROR itself when none exists, so those cases only return false. existsCert,
        // certDown and clearCert skip that check.
        switch (action){
            case "startCasignSDK":
                return startSignSDK(args,callbackContext);
            case "existsCert":
                return existsCert(callbackContext);
            case "certDown":
                return certDown(args,callbackContext);
            case "clearCert":
                return clearCert(callbackContext);
            case "showCertDetail":
                if(!isExistsCert(callbackContext)){
                    return false;
                }
                return showCertDetail(callbackContext);
            case "startSignAuto":
                if(!isExistsCert(callbackContext)){
                    return false;
                }
                return startSignAuto(args,callbackContext);
            case "stopSignAuto":
                if(!isExistsCert(callbackContext)){
                    return false;
                }
                return stopSignAuto(callbackContext);
            case "signUniqueIdList":
                if(!isExistsCert(callbackContext)){
                    return false;
                }
                return signUniqueIdList(args,callbackContext);
            case "certResetPin":
                if(!isExistsCert(callbackContext)){
                    return false;
                }
                return certResetPin(callbackContext);
            case "redrawStamp":
                if(!isExistsCert(callbackContext)){
                    return false;
                }
                return redrawStamp(callbackContext);
            case "getSignAutoInfo":
                if(!isExistsCert(callbackContext)){
                    return false;
                }
                return getSignAutoInfo(callbackContext);
            default:
                return false;
        }
    }

    /**
     * Example: ["startCasignSDK", {"clientId":"abc","environment":1}] starts the SDK with clientId
     * "abc" and environment 1. A missing environment reads as 0 through optInt. OK is sent only
     * after startSignSDK returns on the UI thread.
     */
    private boolean startSignSDK(JSONArray args, CallbackContext callbackContext) {
        if(args!=null && args.length()>1){
            JSONObject params = args.optJSONObject(1);
            // optString yields "" for an absent key, so a missing params object and a missing
            // clientId both fail the isNotEmpty check below.
            String clientId = params!=null?params.optString("clientId"):"";
            // clientid 必须要有
            if(!isNotEmpty(clientId)){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"参数异常"));
                return false;
            }
            int environment = params.optInt("environment");
            cordova.getActivity().runOnUiThread(()->{
                YwxSignManager.startSignSDK(clientId,environment);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"电子签名sdk初始化成功"));
            });
        }

        return true;
    }

    /**
     * Unlike isExistsCert, which guards other operations, this answers the query itself, with OK
     * when a certificate exists and ERROR otherwise, from the UI thread.
     */
    private boolean existsCert(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(()->{
            if(YwxSignManager.existsCert(cordova.getActivity())){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"证书已下载"));
            }else{
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"无证书"));
            }
        });
        return true;
    }

    private boolean certDown(JSONArray args, CallbackContext callbackContext) {
        if(args!=null && args.length()>1){
            JSONObject params = args.optJSONObject(1);
            String mobile = params!=null?params.optString("mobile"):"";
            // 没有手机号，则参数异常
            if(!isNotEmpty(mobile)){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"参数异常"));
                return false;
            }

            // The number is stored before the download starts, so it stays saved even when the
            // download fails. showReloadSignCert later reads it back.
            savePhone(mobile);
            cordova.getActivity().runOnUiThread(()-> YwxSignManager.certDown(cordova.getActivity(), mobile, resultEntity -> {
                // A null entity counts as failure, the same as any status other than "0".
                if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"证书下载成功"));
                }else{
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"证书下载失败"));
                }
            }));
        }

        return true;
    }

    /**
     * Runs synchronously on the calling thread, not through runOnUiThread. On false it has already
     * sent ERROR, so callers just return.
     */
    private boolean isExistsCert(CallbackContext callbackContext) {
        if(YwxSignManager.existsCert(cordova.getActivity())){
            return true;
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"当前无证书"));
        return false;
    }

    private boolean clearCert(CallbackContext callbackContext) {
        // The SDK passes a string to this callback: non-empty means the certificate was removed,
        // and null or "" means there was none locally. The lambda's return value is null.
        cordova.getActivity().runOnUiThread(() -> YwxSignManager.clearCert(cordova.getActivity(), s -> {
            if(isNotEmpty(s)){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"证书已移除"));
            }else{
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"本地暂无证书"));
            }
            return null;
        }));
        return true;
    }

    private boolean showCertDetail(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(()-> YwxSignManager.showCertDetail(cordova.getActivity(), resultEntity -> {
            if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"证书打开成功"));
            }else{
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"打开证书失败"));
                // toastErrorMessage shows the SDK's message to the user unless the status is
                // "3000".
                toastErrorMessage(resultEntity);
            }
        }));
        return true;
    }

    private boolean certResetPin(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(()-> YwxSignManager.certResetPin(cordova.getActivity(), resultEntity -> {
            if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"证书重置成功"));
            }else{
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"证书重置失败"));
                toastErrorMessage(resultEntity);
            }
        }));

        return true;
    }

    private boolean redrawStamp(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> YwxSignManager.redrawStamp(cordova.getActivity(), resultEntity -> {
            if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"签章设置成功"));
            }else{
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"签章设置失败"));
                toastErrorMessage(resultEntity);
            }
        }));
        return true;
    }

    private boolean getSignAutoInfo(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> YwxSignManager.getSignAutoInfo(cordova.getActivity(), resultEntity -> {
            if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                // Only a success status that also carries a non-null JSON object returns OK with
                // that object. Every other case, including success with no JSON body, falls
                // through to the single ERROR below.
                JSONObject obj = resultEntity.getMessageJsonObj();
                if(obj!=null){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,obj));
                    return;
                }
            }

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"未开启自动签名"));
        }));
        return true;
    }

    private boolean stopSignAuto(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> YwxSignManager.stopSignAuto(cordova.getActivity(), resultEntity -> {
            if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                // Both outcomes pass the SDK's own message to JavaScript. On failure a null entity
                // is replaced by a fixed fallback text, and the same text is also toasted.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,resultEntity.getMessage()));
            }else{
                String err = resultEntity==null?"关闭自动签名失败":resultEntity.getMessage();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,err));
                ToastHelper.toast(cordova.getActivity(),err);
            }
        }));

        return true;
    }

    /**
     * Example: uniqueIds ["a", "", "b"] signs the list ["a", "b"], because blank entries are
     * dropped. An all-blank array such as [""] passes the length check and signs an empty list.
     */
    private boolean signUniqueIdList(JSONArray args, CallbackContext callbackContext) {
        if(args!=null && args.length()>1){
            JSONObject params = args.optJSONObject(1);
            JSONArray uniqueIds = params!=null?params.optJSONArray("uniqueIds"):null;

            // uniqueIds 为空不签名
            if(uniqueIds==null || uniqueIds.length()<1){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"参数异常"));
                ToastHelper.toast(cordova.getActivity(),"参数异常");
                return false;
            }

            List<String> uniqueIdList = new ArrayList<>();
            for (int i = 0; i < uniqueIds.length(); i++) {
                String uniqueId = uniqueIds.optString(i);
                if(isNotEmpty(uniqueId)){
                    uniqueIdList.add(uniqueId);
                }
            }

            cordova.getActivity().runOnUiThread(()-> YwxSignManager.signUniqueIdList(cordova.getActivity(), uniqueIdList, resultEntity -> {
                if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                    // The OK is posted 500 ms later through the WebView's view. If webView or its
                    // view is null, postDelayed drops it and no OK reaches JavaScript.
                    postDelayed(()->callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"签名成功")),500);
                }else{
                    // 证书过期时提示找回证书
                    if(resultEntity!=null && "004x030".equals(resultEntity.getStatus())){
                        // The dialog appears only when certDown saved a phone number earlier, the
                        // same condition used for keepCallback below. So the callback stays open
                        // exactly when a re-download result can follow.
                        showReloadSignCert(callbackContext);
                        PluginResult failed = new PluginResult(PluginResult.Status.ERROR,"签名失败");
                        // Kept open when the dialog shows, so its re-download result still arrives.
                        failed.setKeepCallback(isNotEmpty(getSignPhone()));
                        callbackContext.sendPluginResult(failed);
                        return;
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"签名失败"));
                    toastErrorMessage(resultEntity);
                }
            }));
        }
        return true;
    }

    /**
     * Unlike the other parameter-taking operations, this one returns false when the params entry
     * is missing, so a bare ["startSignAuto"] is rejected.
     */
    private boolean startSignAuto(JSONArray args, CallbackContext callbackContext) {
        if(args!=null && args.length()>1){
            JSONObject params = args.optJSONObject(1);
            String codeString = params!=null?params.optString("codeString"):"";

            // 没有签名码，则参数异常
            if(!isNotEmpty(codeString)){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"参数异常"));
                ToastHelper.toast(cordova.getActivity(),"没有参数");
                return false;
            }

            // Logs only that a code arrived, not its value.
            Log.d("zzz","codeString received");
            cordova.getActivity().runOnUiThread(() -> YwxSignManager.startSignAuto(cordova.getActivity(), codeString, resultEntity -> {
                Log.d("zzz","result = "+(resultEntity==null?"":resultEntity.toString()));
                if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"开启自动签名成功"));
                }else{
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"开启自动签名失败"));
                    toastErrorMessage(resultEntity);
                }
            }));

            return true;
        }
        return false;
    }

    /**
     * Only null and "" count as empty; a whitespace-only string passes.
     */
    private boolean isNotEmpty(String str){
        return str!= null && str.length()>0;
    }

    /**
     * A null entity toasts an empty string.
     */
    private void toastErrorMessage(SignResultEntity resultEntity){
        if(resultEntity!=null && "3000".equals(resultEntity.getStatus())){
            // 3000 状态不弹出提示
        }else{
            String err = resultEntity==null?"":resultEntity.getMessage();
            ToastHelper.toast(cordova.getActivity(),err);
        }
    }

    /**
     * Activity.getPreferences gives a preferences file private to the current activity. Returns
     * null when the plugin has no activity, which savePhone and getSignPhone treat as nothing to
     * save or read.
     */
    private SharedPreferences getSharedPreferences(){
        Activity activity = cordova.getActivity();
        if(activity==null){
            return null;
        }
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    private void savePhone(String mobile){
        SharedPreferences preferences = getSharedPreferences();
        if(preferences!=null){
            preferences.edit().putString("userSignPhone",mobile).apply();
        }
    }

    /**
     * Returns "" both when no number was ever stored and when there is no activity, so callers
     * test the result with isNotEmpty rather than null.
     */
    private String getSignPhone(){
        SharedPreferences preferences = getSharedPreferences();
        if(preferences!=null){
            return preferences.getString("userSignPhone","");
        }
        return "";
    }

    /**
     * Without a saved number nothing is shown and no further result follows. Confirming
     * re-downloads the certificate with the saved number and answers the same callbackContext
     * again. That second result is delivered only because the earlier failure result kept the
     * callback open.
     */
    private void showReloadSignCert(CallbackContext callbackContext){
        String signPhone = getSignPhone();
        if(!isNotEmpty(signPhone)){
            return;
        }

        new AlertDialog.Builder(cordova.getActivity())
                .setMessage("证书已过期，是否找回证书？")
                .setNegativeButton("取消",(d,w)->{
                    d.dismiss();
                })
                .setPositiveButton("确定",(d,w)->{
                    d.dismiss();
                    // Runs from the button's click handler, so this download also starts on the UI
                    // thread, like the one in certDown.
                    YwxSignManager.certDown(cordova.getActivity(),signPhone,resultEntity -> {
                        if(resultEntity!=null && "0".equals(resultEntity.getStatus())){
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"证书下载成功"));
                        }else{
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"证书下载失败"));
                        }
                    });
                }).create().show();
    }

    /**
     * Both guards return without scheduling anything, so when the WebView or its view is missing,
     * the runnable never runs and the caller gets no signal.
     */
    private void postDelayed(Runnable r, long delay){
        if(webView==null){
            return;
        }
        View view = webView.getView();
        if(view==null){
            return;
        }

        view.postDelayed(r,delay);
    }

}
