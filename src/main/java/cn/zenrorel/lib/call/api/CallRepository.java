/*
 * Calls the remote customer and call-record endpoints with JSON POSTs. The singleton lazily builds
 * one client through ApiCreator.createClient(config), and its interceptor keeps reading headers
 * from the config passed on that first build until reset() clears the client. Public methods build
 * a JSON body, take a URL from the config and call request(). request() enqueues the call, takes
 * the "body" or "data" object from the response and parses it with Gson into the given type. Query
 * methods pass the paged result's content list to their callers, while addCallRecord sends without
 * a callback.
 */
package cn.zenrorel.lib.call.api;

import cn.zenrorel.lib.call.CallConfig;
import cn.zenrorel.lib.call.bean.CallRecord;
import cn.zenrorel.lib.call.bean.CommonPagingData;
import cn.zenrorel.lib.call.bean.RemoteCustomer;
import cn.zenrorel.lib.call.client.CallClientFactory;

import com.blankj.utilcode.util.ObjectUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程API。
 */
public class CallRepository {

    private static final Gson GSON = new Gson();
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Bound to the config used on its first build. A later call with another config object still
     * sends the first one's headers unless reset() runs in between.
     */
    private OkHttpClient mHttpClient = null;
    private volatile static CallRepository sInstance = null;

    private CallRepository() {
    }

    public static CallRepository get() {
        synchronized (CallRepository.class) {
            if (sInstance == null) {
                synchronized (CallRepository.class) {
                    if (sInstance == null) {
                        sInstance = new CallRepository();
                    }
                }
            }
            return sInstance;
        }
    }

    public void reset() {
        mHttpClient = null;
    }

    /**
     * 获取客户信息。
     *
     * @param config     API参数
     * @param customerId 客户编号
     * @param phone      客户手机号码
     * @param callback   回调
     */
    public void getCustomerInfo(CallConfig config, String customerId, String phone, Callback<List<RemoteCustomer>> callback) {
        // A null config fails at once with an empty message, and no request is made.
        if (config == null) {
            callback.onFailure("");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Null arguments are left out of the body rather than written as JSON null.
            if (customerId != null) {
                json.put("customerId", customerId);
            }
            if (phone != null) {
                json.put("phone", phone);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The inner callback unwraps the page. A null page or null content becomes a failure with
        // an empty message.
        request(config, config.getRealGetCustomerInfoApiUrl(), json, new Callback<CommonPagingData<RemoteCustomer>>() {
            @Override
            public void onSuccess(CommonPagingData<RemoteCustomer> data) {
                if (data == null || data.content == null) {
                    callback.onFailure("");
                } else {
                    callback.onSuccess(data.content);
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        }, new TypeToken<CommonPagingData<RemoteCustomer>>() {
        }.getType());
    }

    /**
     * 添加通话记录。
     *
     * @param config         API参数
     * @param callId         通话编号
     * @param customerId     客户编号
     * @param customerName   客户姓名
     * @param customerMobile 客户手机号码
     * @param employeeName   员工姓名
     * @param startTime      呼叫时间
     * @param callUid        通话UID
     */
    public void addCallRecord(CallConfig config, String callId, String customerId, String customerName, String customerMobile, String employeeName, String startTime, String callUid) {
        // With a null config nothing is sent, and the caller is not told.
        if (config == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            if (callId != null) {
                json.put("callId", callId);
            } else {
                // When no call id is given, one is taken from a new client created by
                // CallClientFactory.
                json.put("callId", CallClientFactory.newInstance().getCallId());
            }
            // callUid is checked with isNotEmpty, so an empty string is left out too, while the
            // other fields are skipped only when null.
            if (ObjectUtils.isNotEmpty(callUid)) {
                json.put("callUid", callUid);
            }
            if (customerId != null) {
                json.put("customerId", customerId);
            }
            if (customerName != null) {
                json.put("customerName", customerName);
            }
            if (customerMobile != null) {
                json.put("customerMobile", customerMobile);
            }
            if (employeeName != null) {
                json.put("employeeName", employeeName);
            }
            if (startTime != null) {
                json.put("startTime", startTime);
            }
            // clinicId is the user's office id, and it is omitted when the config has no user.
            if (config.getUser() != null) {
                json.put("clinicId", config.getUser().getOfficeId());
            }
            // The supplier field is put on every call, with no null check.
            json.put("supplier", config.supplier);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without a callback, so the server's reply and any network error are not reported.
        request(config, config.getRealAddCallTempRecordApiUrl(), json);
    }

    /**
     * 获取通话记录。
     *
     * @param config   API参数
     * @param phone    客户手机号码
     * @param callback 回调
     */
    public void getCallRecords(CallConfig config, String phone, Callback<List<CallRecord>> callback) {
        if (config == null) {
            callback.onFailure("");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Unlike getCustomerInfo, phone is put without a null check.
            json.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(config, config.getRealGetCallRecordsApiUrl(), json, new Callback<CommonPagingData<CallRecord>>() {
            @Override
            public void onSuccess(CommonPagingData<CallRecord> data) {
                if (data == null || data.content == null) {
                    callback.onFailure("");
                } else {
                    callback.onSuccess(data.content);
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        }, new TypeToken<CommonPagingData<CallRecord>>() {
        }.getType());
    }

    /**
     * Builds the client only when none exists. On a RuntimeException it prints the error and
     * leaves the field null for request() to report.
     */
    private void initialClient(CallConfig config) {
        if (mHttpClient == null) {
            try {
                mHttpClient = ApiCreator.createClient(config);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void request(CallConfig config, String url, JSONObject object) {
        // A null callback and type make request() close each response unread and ignore failures.
        request(config, url, object, null, null);
    }

    /**
     * Ensures a client exists, POSTs the JSON body to the URL, and on a response parses the
     * envelope's payload into the given Type for the callback.
     */
    private <T> void request(CallConfig config, String url, JSONObject object, Callback<T> callback, Type type) {
        initialClient(config);
        if (mHttpClient == null) {
            if (callback != null) {
                callback.onFailure("");
            }
            return;
        }
        try {
            RequestBody body = RequestBody.create(object.toString(), MEDIA_TYPE);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // Both callbacks run on OkHttp's dispatcher thread, so callers must switch threads
            // before touching the UI.
            mHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures pass the IOException's message to the callback.
                    if (callback == null) {
                        return;
                    }
                    callback.onFailure(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Without a callback the body is closed unread so the connection is released.
                    if (callback == null) {
                        response.close();
                        return;
                    }
                    try {
                        JSONObject data;
                        // string() reads the whole body and closes it. "body" is checked before
                        // "data": {"data":{"content":[...]}} yields the data object. A key whose
                        // value is not an object makes getJSONObject throw, which the catch below
                        // reports.
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.has("body")) {
                            data = json.getJSONObject("body");
                        } else if (json.has("data")) {
                            data = json.getJSONObject("data");
                        } else {
                            data = null;
                        }
                        if (data == null) {
                            // With neither key present, the envelope's "msg" is the failure
                            // message, or an empty string when it is absent.
                            String msg = json.has("msg") ? json.getString("msg") : "";
                            callback.onFailure(msg);
                        } else {
                            // The payload goes back to text so Gson can parse it with the generic
                            // Type supplied by the caller.
                            callback.onSuccess(GSON.fromJson(data.toString(), type));
                        }
                    } catch (Exception e) {
                        // Parse errors, such as a body that is not JSON, reach the callback with
                        // their message.
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from building the body or request, such as an invalid URL, are reported
            // the same way when a callback exists.
            e.printStackTrace();
            if (callback == null) {
                return;
            }
            callback.onFailure(e.getMessage());
        }
    }
}
