/*
 * Builds structured log records for call scenes such as login, logout, dialing and incoming calls,
 * and hands them to a repository for upload. All public log and error overloads fill in nulls and
 * end in one private builder, which stamps the time, device details, the first calling method
 * outside this class, the seat account and optionally the serialized config. All records share a
 * static trace id that resetTraceId replaces. SceneLog subclasses fix a scene name, from which the
 * result text is built by adding a success or failure suffix.
 */
package cn.zenrorel.lib.call;

import android.os.Build;

import androidx.collection.ArrayMap;

import cn.zenrorel.lib.call.api.CallLogRepository;
import cn.zenrorel.lib.call.api.Callback;
import cn.zenrorel.lib.call.bean.CallLog;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class CallLogUtils {

    /**
     * Null until resetTraceId first runs; each record sent after that carries the same value until
     * the next reset, which groups the records under one trace.
     */
    private static String traceId;

    /**
     * 登录坐席
     */
    public static SceneLog sLoginLog = new LoginLog();

    /**
     * 退出坐席
     */
    public static SceneLog sLogoutLog = new LogoutLog();

    /**
     * 拨打电话
     */
    public static CallOutLog sCallOutLog = new CallOutLog();

    /**
     * 收到来电
     */
    public static CallInLog sCallInLog = new CallInLog();

    /**
     * 创建新的trace_id
     */
    public static void resetTraceId() {
        traceId = UUID.randomUUID().toString();
    }

    /**
     * 记录日志（去除附加信息、执行结果）
     *
     * @param specScene 特定场景
     */
    public static void log(String specScene) {
        log(specScene, null);
    }

    /**
     * 记录日志（去除执行结果）
     *
     * @param specScene 特定场景
     * @param funcParam 附加信息
     */
    public static void log(String specScene, Map<String, String> funcParam) {
        log(specScene, funcParam, null);
    }

    /**
     * 记录日志
     *
     * @param specScene 特定场景
     * @param funcParam 附加信息
     * @param result    执行结果
     */
    public static void log(String specScene, Map<String, String> funcParam, String result) {
        log(specScene, funcParam, result, null);
    }

    /**
     * 记录异常日志（去除附加信息、执行结果）
     *
     * @param specScene     特定场景
     * @param exceptionDesc 异常描述
     */
    public static void error(String specScene, String exceptionDesc) {
        error(specScene, null, exceptionDesc);
    }

    /**
     * 记录异常日志（去除附加信息）
     *
     * @param specScene     特定场景
     * @param result        执行结果
     * @param exceptionDesc 异常描述
     */
    public static void error(String specScene, String result, String exceptionDesc) {
        error(specScene, null, result, exceptionDesc);
    }

    /**
     * 记录日志
     *
     * @param specScene     特定场景
     * @param funcParam     附加信息
     * @param result        执行结果
     * @param exceptionDesc 异常描述
     */
    public static void error(String specScene, Map<String, String> funcParam, String result, String exceptionDesc) {
        // Identical to the public four-argument log path; the only difference is that
        // exceptionDesc may be non-null.
        log(specScene, funcParam, result, exceptionDesc);
    }

    /**
     * Public overloads arrive here with their missing arguments as null, so a plain log(scene)
     * yields a record with no parameters, result or exception.
     */
    private static void log(String specScene, Map<String, String> funcParam, String result, String exceptionDesc) {
        CallLog callLog = new CallLog();
        callLog.timestamp = System.currentTimeMillis();
        completeDeviceInfo(callLog);
        completeFunctionInfo(callLog);
        callLog.funcParam = funcParam;

        String seatNo = null;
        // With no config, seatNo stays null and the config snapshot is skipped even when
        // requested.
        CallConfig callConfig = CallManager.get().getCallConfig();
        if (callConfig != null) {
            seatNo = callConfig.getAccount();
            // Only the presence of the "isNeedConfig" key counts, not its value. On success the
            // Gson form of the config replaces funcParam entirely; on JSONException funcParam is
            // kept and configJson stays unset.
            if (funcParam != null && funcParam.containsKey("isNeedConfig")) {
                try {
                    callLog.configJson = new JSONObject(GsonUtils.toJson(callConfig));
                    callLog.funcParam = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        callLog.seatNo = seatNo;
        callLog.specScene = specScene;
        callLog.result = result;
        callLog.exceptionDesc = exceptionDesc;

        log(callLog);
    }

    private static void completeDeviceInfo(CallLog callLog) {
        callLog.deviceId = CallUtils.getAndroidID();
        callLog.osType = "Android";
        callLog.osVersion = Build.VERSION.RELEASE;
        callLog.appVersion = AppUtils.getAppName() + "-" + AppUtils.getAppVersionName();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String devModel;
        // Avoids repeating the brand, and the test is case-sensitive. Example: manufacturer
        // "Google" with model "Pixel 7" gives "Google Pixel 7", while model "Google Pixel" is kept
        // as is.
        if (model.startsWith(manufacturer)) {
            devModel = model;
        } else {
            devModel = manufacturer + " " + model;
        }
        callLog.devModel = devModel;
    }

    private static void completeFunctionInfo(CallLog callLog) {
        try {
            // Walks outward from the innermost frame. Frames before the first frame of this class
            // are skipped, startIndex follows the run of this class's frames, and nested classes
            // match too because their names begin with this class's name plus "$". The first frame
            // after that run is the caller. Example: getStackTrace, completeFunctionInfo, log,
            // log, then CallClient.login, so funcName becomes "login".
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int startIndex = -1;
            for (int i = 0, size = stackTrace.length; i < size; i++) {
                StackTraceElement stackTraceElement = stackTrace[i];
                if (stackTraceElement.getClassName().startsWith(CallLogUtils.class.getName())) {
                    startIndex = i;
                } else if (startIndex > -1) {
                    callLog.funcName = stackTraceElement.getMethodName();
                    callLog.funcFile = stackTraceElement.getFileName();
                    callLog.lineNum = stackTraceElement.getLineNumber();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    private static void log(CallLog callLog) {
        // Reads the config again for the repository; neither callback does anything, so a failed
        // upload is not reported back to the caller.
        CallLogRepository.get().log(CallManager.get().getCallConfig(), traceId, callLog, new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Each stage comes in a plain form and a form with extra key-value parameters.
     */
    public interface ISceneLog {

        void onStart();

        void onProcessing();

        void onCompleted();

        void onError(String exceptionDesc);

        void onStart(Map<String, String> funcParam);

        void onProcessing(Map<String, String> funcParam);

        void onCompleted(Map<String, String> funcParam);

        void onError(String exceptionDesc, Map<String, String> funcParam);
    }

    /**
     * onStart and onProcessing write identical records, with the scene name and no result.
     * onCompleted and onError add the success or failure text built from that name, and onError
     * goes through the error path with the exception description.
     */
    public static abstract class SceneLog implements ISceneLog {

        abstract String getSceneName();

        protected String getOnCompletedResult() {
            return getSceneName() + "成功";
        }

        protected String getOnErrorResult() {
            return getSceneName() + "失败";
        }

        @Override
        public void onStart() {
            log(getSceneName());
        }

        @Override
        public void onProcessing() {
            log(getSceneName());
        }

        @Override
        public void onCompleted() {
            log(getSceneName(), null, getOnCompletedResult());
        }

        @Override
        public void onError(String exceptionDesc) {
            error(getSceneName(), getOnErrorResult(), exceptionDesc);
        }

        @Override
        public void onStart(Map<String, String> funcParam) {
            log(getSceneName(), funcParam);
        }

        @Override
        public void onProcessing(Map<String, String> funcParam) {
            log(getSceneName(), funcParam);
        }

        @Override
        public void onCompleted(Map<String, String> funcParam) {
            log(getSceneName(), funcParam, getOnCompletedResult());
        }

        @Override
        public void onError(String exceptionDesc, Map<String, String> funcParam) {
            error(getSceneName(), funcParam, getOnErrorResult(), exceptionDesc);
        }

        /**
         * The scene field uses a fixed label here instead of getSceneName(), while the result
         * still carries this subclass's failure text, so a login failure to connect is recorded
         * under the connect label with the login failure text.
         */
        public void onConnect(String exceptionDesc) {
            error("连接云呼", getOnErrorResult(), exceptionDesc);
        }

        public void onStateChanged(String exceptionDesc) {
            error("状态变化", getOnErrorResult(), exceptionDesc);
        }
    }

    public static class LoginLog extends SceneLog {

        @Override
        String getSceneName() {
            return "登陆坐席";
        }
    }

    public static class LogoutLog extends SceneLog {

        @Override
        String getSceneName() {
            return "退出坐席";
        }
    }

    public static class CallOutLog extends SceneLog {

        @Override
        String getSceneName() {
            return "拨打电话";
        }

        /**
         * Writes "callee" into the caller's map, which stays changed after the call; only a null
         * map is replaced by a new ArrayMap.
         */
        public void onStart(String callee, Map<String, String> funcParam) {
            if (funcParam == null) {
                funcParam = new ArrayMap<>();
            }
            funcParam.put("callee", callee);
            log(getSceneName(), funcParam);
        }
    }

    public static class CallInLog extends SceneLog {

        @Override
        String getSceneName() {
            return "收到来电";
        }

        /**
         * Writes "caller" and "callId" into the given map, creating one when null; an existing key
         * of either name is overwritten.
         */
        public void onStart(String caller, String callId, Map<String, String> funcParam) {
            if (funcParam == null) {
                funcParam = new ArrayMap<>();
            }
            funcParam.put("caller", caller);
            funcParam.put("callId", callId);
            log(getSceneName(), funcParam);
        }
    }
}
