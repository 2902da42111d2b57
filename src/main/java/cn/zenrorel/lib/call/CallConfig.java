/*
 * Holds the seat and business API settings that Gson fills from the host's JSON, and keeps the
 * current config in a static field mirrored into SharedPreferences. init must run first: it loads
 * any saved config and enables saving, so setConfig before init only replaces the in-memory value.
 * The instance getters expose the fields, and the four getReal…ApiUrl methods join the configured
 * API base with fixed paths.
 */
package cn.zenrorel.lib.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * 坐席及业务API配置，由宿主App以JSON交给 {@link CallManager}，保存在SharedPreferences中。
 */
public class CallConfig {

    /**
     * One shared Gson both writes the config on save and reads it back in init, so the stored JSON
     * uses this class's field names.
     */
    private static final Gson GSON = new Gson();
    private static final String KEY_CONFIG = "config";

    private static final String LOG_API = "call/log/add";
    private static final String GET_CUSTOMER_INFO_API = "call/customer/info";
    private static final String ADD_CALL_TEMP_RECORD_API = "call/record/add";
    private static final String GET_CALL_RECORDS_API = "call/record/list";

    /**
     * Null until init runs, and setConfig skips saving while it is null.
     */
    private static SharedPreferences sPreferences;
    /**
     * The config in use. init loads it, setConfig replaces it, and it is null when nothing was
     * saved.
     */
    private static CallConfig sConfig;

    // 是否启用坐席
    public boolean seatUseFlag;
    // 坐席账号
    public String seatName;
    public String seatPassword;
    public String token;
    public String port;
    public String realm;
    public String managerId;
    public String supplier;

    // "hidcc"、"tencent"，其他为自有呼叫中心
    private String callType;
    private String callServerUrl;
    private boolean autoLogin;
    /**
     * Gson leaves any field missing from the JSON at its default, so these strings, lists and maps
     * may be null and the booleans false.
     */
    private List<CallAction> actionItems;
    // 业务API地址
    private String apiUrl;
    private String apiAuthToken;
    private String env;
    private Map<String, String> apiExtraHeaders;
    private User user;

    /**
     * 恢复上次保存的配置
     */
    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("call_config", Context.MODE_PRIVATE);
        String json = sPreferences.getString(KEY_CONFIG, null);
        // A missing key sets sConfig to null, which also replaces any value set before init.
        sConfig = json == null ? null : GSON.fromJson(json, CallConfig.class);
    }

    /**
     * Saved only after init(); null clears the saved config.
     */
    public static void setConfig(CallConfig config) {
        sConfig = config;
        if (sPreferences != null) {
            SharedPreferences.Editor editor = sPreferences.edit();
            if (config == null) {
                editor.remove(KEY_CONFIG);
            } else {
                editor.putString(KEY_CONFIG, GSON.toJson(config));
            }
            // apply writes in the background, so reads right after a save should use sConfig
            // rather than the preferences.
            editor.apply();
        }
    }

    public static CallConfig getConfig() {
        return sConfig;
    }

    public String getCallType() {
        return callType;
    }

    /**
     * 云呼叫（摩雀云SIP或腾讯云）
     */
    public boolean isMoGuYunCall() {
        // True only for the two call-type constants. Because equals is called on the constant, a
        // null callType gives false.
        return Const.CALL_TYPE_IS_MO_GU_YUN.equals(callType) || Const.CALL_TYPE_IS_TENCENT.equals(callType);
    }

    public String getCallServerUrl() {
        return callServerUrl;
    }

    public String getAccount() {
        return seatName;
    }

    public String getPassword() {
        return seatPassword;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public List<CallAction> getActionItems() {
        return actionItems;
    }

    public String getApiAuthToken() {
        return apiAuthToken;
    }

    public String getEnv() {
        return env;
    }

    public Map<String, String> getApiExtraHeaders() {
        return apiExtraHeaders;
    }

    public User getUser() {
        return user;
    }

    /**
     * Each getReal… URL is null whenever apiUrl is empty.
     */
    public String getRealLogApiUrl() {
        return getRealApiUrl(LOG_API);
    }

    public String getRealGetCustomerInfoApiUrl() {
        return getRealApiUrl(GET_CUSTOMER_INFO_API);
    }

    public String getRealAddCallTempRecordApiUrl() {
        return getRealApiUrl(ADD_CALL_TEMP_RECORD_API);
    }

    public String getRealGetCallRecordsApiUrl() {
        return getRealApiUrl(GET_CALL_RECORDS_API);
    }

    /**
     * Null without an API address, so the request fails instead of throwing.
     */
    private String getRealApiUrl(String path) {
        if (TextUtils.isEmpty(apiUrl)) {
            return null;
        }
        // A slash is added only when the base lacks one: base gives base/call/log/add, and base/
        // gives the same.
        return apiUrl.endsWith("/") ? apiUrl + path : apiUrl + "/" + path;
    }

    /**
     * 登录用户
     */
    public static class User {
        // 诊所编号
        private String officeId;

        public String getOfficeId() {
            return officeId;
        }
    }

    /**
     * 通话页的操作菜单
     */
    public static class CallAction {
        private String name;
        private String iconUrl;
        private boolean onlyCallIn;
        private boolean onlyCallOut;
        /**
         * The event handed on when this menu item is clicked. Its patient can be set later through
         * setPatient.
         */
        private CallActionEvent eventData;

        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public boolean onlyCallIn() {
            return onlyCallIn;
        }

        public boolean onlyCallOut() {
            return onlyCallOut;
        }

        public CallActionEvent getEventData() {
            return eventData;
        }
    }

    /**
     * 点击菜单时交给 {@link CallManager.CallActionClickListener} 的事件
     */
    public static class CallActionEvent {
        // 事件名，如 creatPatient、patientDetail
        private String name;
        private Customer patient;

        public String getName() {
            return name;
        }

        public Customer getPatient() {
            return patient;
        }

        public void setPatient(Customer patient) {
            this.patient = patient;
        }
    }
}
