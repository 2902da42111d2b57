/*
 * Reports call logs to the config's log endpoint as fire-and-forget JSON POSTs. The singleton
 * keeps a lazily built client from the no-argument ApiCreator factory, so these requests carry
 * only the Accept header and none of the config's headers. reset() drops the client, and the next
 * request builds a fresh one. The caller's callback hears of failure only in three cases: the
 * config is null, no client could be built, or building or enqueuing the request throws.
 */
package cn.zenrorel.lib.call.api;

import cn.zenrorel.lib.call.CallConfig;
import cn.zenrorel.lib.call.bean.CallLog;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话记录上报工具类。
 */
public class CallLogRepository {

    private static final Gson GSON = new Gson();
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built on the first request and kept until reset() sets it back to null.
     */
    private OkHttpClient mHttpClient = null;
    private volatile static CallLogRepository sInstance = null;

    private CallLogRepository() {
    }

    public static CallLogRepository get() {
        synchronized (CallLogRepository.class) {
            if (sInstance == null) {
                synchronized (CallLogRepository.class) {
                    if (sInstance == null) {
                        sInstance = new CallLogRepository();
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
     * 上报通话记录。
     *
     * @param config    API参数
     * @param requestId 请求编号
     * @param log       记录内容
     * @param callback  回调
     */
    public void log(CallConfig config, String requestId, CallLog log, Callback<Object> callback) {
        // A null config fails at once with an empty message, and nothing is sent.
        if (config == null) {
            callback.onFailure("");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            if (requestId != null) {
                json.put("requestId", requestId);
            }
            if (log != null) {
                // The log is serialised by Gson into a string and stored under "log", so the
                // server receives it as escaped text inside the outer object, not as a nested
                // object.
                json.put("log", GSON.toJson(log));
            }
        } catch (JSONException e) {
            // A failed put is only printed, and the request still goes out with whatever keys were
            // added.
            e.printStackTrace();
        }
        // Only failures are forwarded to the caller's callback.
        request(config.getRealLogApiUrl(), json, new Callback<Object>() {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }

    /**
     * A RuntimeException from client creation is printed and leaves the field null, which
     * request() then reports as a failure.
     */
    private void initialClient() {
        if (mHttpClient == null) {
            try {
                mHttpClient = ApiCreator.createClient();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private <T> void request(String url, JSONObject object, Callback<T> callback) {
        initialClient();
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
            // The call runs asynchronously. Each response is closed without being read so its
            // connection is released, and network failures are not reported.
            mHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                }
            });
        } catch (Exception e) {
            // Exceptions from building the body or request, such as an invalid URL, reach the
            // callback with their message.
            e.printStackTrace();
            if (callback == null) {
                return;
            }
            callback.onFailure(e.getMessage());
        }
    }
}
