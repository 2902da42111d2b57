// Stand-in for the BJCA signing SDK (a signing and sign-in service; no network, no keys, no screens):
// keeps the user's certificate (phone, client id, open id, expiry), stamp, PIN exemption, fingerprint
// setting and auto-signing sessions in the app's SharedPreferences "bjca_sdk", and answers every
// operation from them with {"status":"0","message":...[,"data":...]}; any other status is a failure,
// "004x030" an expired certificate. Results arrive later on the main thread.
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.sdk.core.bean.ActionbarBean;
import cn.org.bjca.sdk.core.bean.FingerSignState;
import cn.org.bjca.sdk.core.inner.values.CertEnvType;
import cn.org.bjca.sdk.core.values.EnvType;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BJCASDK implements SdkInterface {
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final long CERT_VALID_MS = 365 * DAY_MS;
    private static BJCASDK sInstance;

    private EnvType env = EnvType.PUBLIC;

    public static synchronized BJCASDK getInstance() {
        if (sInstance == null) sInstance = new BJCASDK();
        return sInstance;
    }

    @Override
    public String setServerUrl(EnvType env) {
        this.env = env;
        return json("0", env.name(), null);
    }

    // The stand-in shows no screens, so their bar, language and certificate environment change nothing.
    @Override
    public void changeActionBar(ActionbarBean actionbar) {
    }

    @Override
    public EnvType getServerEnvType() {
        return env;
    }

    @Override
    public void alterFingerSignState(Context context, FingerSignState signState, YWXListener listener) {
        if (!certValid(context, listener)) return;
        prefs(context).edit().putString("finger", signState.name()).apply();
        reply(listener, "0", "指纹签名设置成功", null);
    }

    @Override
    public FingerSignState getFingerSignState(Context context) {
        return FingerSignState.valueOf(prefs(context).getString("finger", FingerSignState.DISABLED.name()));
    }

    @Override
    public String getVersion() {
        // This stub always returns this fixed text, whereas the real SDK reports its own release.
        return "stand-in 1.0";
    }

    @Override
    public boolean existsCert(Context context) {
        return prefs(context).contains("phone");
    }

    @Override
    public String clearCert(Context context) {
        if (!existsCert(context)) return "";
        // Stamp, PIN exemption, fingerprint setting and auto-signing belong to the certificate.
        prefs(context).edit().clear().apply();
        return json("0", "证书已清除", null);
    }

    @Override
    public void getUserInfo(Context context, String clientId, YWXListener listener) {
        if (!certValid(context, listener)) return;
        SharedPreferences p = prefs(context);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("phone", p.getString("phone", ""));
        data.put("openId", p.getString("openId", ""));
        reply(listener, "0", "获取用户信息成功", data);
    }

    @Override
    public boolean existsStamp(Context context) {
        return prefs(context).contains("stamp");
    }

    @Override
    public String getStampPic(Context context) {
        return prefs(context).getString("stamp", "");
    }

    @Override
    public boolean isPinExempt(Context context) {
        return System.currentTimeMillis() < prefs(context).getLong("pinExemptUntil", 0);
    }

    @Override
    public String getOpenId(Context context) {
        return prefs(context).getString("openId", "");
    }

    @Override
    public void certDown(Activity context, String clientId, String phone, YWXListener listener) {
        // In this stub, any non-empty client id and phone gets a certificate, and nothing is
        // fetched or verified, whereas the real SDK downloads the certificate from its service.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(phone)) {
            reply(listener, "1", "clientId与手机号不能为空", null);
            return;
        }
        prefs(context).edit().clear().putString("phone", phone).putString("clientId", clientId)
                .putString("openId", UUID.randomUUID().toString())
                .putLong("notAfter", System.currentTimeMillis() + CERT_VALID_MS).apply();
        reply(listener, "0", "证书下载成功", null);
    }

    @Override
    public void certUpdate(Activity context, String clientId, YWXListener listener) {
        if (!certValid(context, listener)) return;
        prefs(context).edit().putLong("notAfter", System.currentTimeMillis() + CERT_VALID_MS).apply();
        reply(listener, "0", "证书更新成功", null);
    }

    @Override
    public void certResetPin(Activity context, String clientId, YWXListener listener) {
        if (!certValid(context, listener)) return;
        prefs(context).edit().remove("pinExemptUntil").apply();
        reply(listener, "0", "密码重置成功", null);
    }

    @Override
    public void drawStamp(Activity context, String clientId, YWXListener listener) {
        if (!certValid(context, listener)) return;
        // The user's drawing is stood in for by the certificate's phone written on a blank stamp.
        Bitmap bitmap = Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setTextSize(32);
        new Canvas(bitmap).drawText(prefs(context).getString("phone", ""), 8, 52, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        prefs(context).edit().putString("stamp", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).apply();
        reply(listener, "0", "签章设置成功", null);
    }

    @Override
    public void sign(Activity context, String clientId, List<String> uniqueIdList, YWXListener listener) {
        if (!certValid(context, listener)) return;
        // In this stub, nothing is signed: a non-empty list of ids is enough to succeed, whereas
        // the real SDK signs the listed data with the user's certificate.
        if (uniqueIdList == null || uniqueIdList.isEmpty()) reply(listener, "1", "没有待签名数据", null);
        else reply(listener, "0", "签名成功", null);
    }

    @Override
    public void keepPin(Activity context, String clientId, int keepDay, YWXListener listener) {
        if (!certValid(context, listener)) return;
        prefs(context).edit().putLong("pinExemptUntil", System.currentTimeMillis() + keepDay * DAY_MS).apply();
        reply(listener, "0", "免密设置成功", null);
    }

    @Override
    public void qrDispose(Activity context, String clientId, String qrText, YWXListener listener) {
        if (!certValid(context, listener)) return;
        if (TextUtils.isEmpty(qrText)) {
            reply(listener, "1", "二维码无效", null);
            return;
        }
        // The scanned code names the system (sysTag) that may sign automatically from now on.
        Set<String> tags = sysTags(context);
        tags.add(qrText);
        prefs(context).edit().putStringSet("sysTags", tags).apply();
        reply(listener, "0", "开启自动签名成功", null);
    }

    @Override
    public void showCertActivity(Activity context, String clientId, YWXListener listener) {
        if (!certValid(context, listener)) return;
        SharedPreferences p = prefs(context);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("phone", p.getString("phone", ""));
        data.put("notAfter", p.getLong("notAfter", 0));
        reply(listener, "0", "证书有效", data);
    }

    @Override
    public boolean clearPin(Context context) {
        boolean had = prefs(context).contains("pinExemptUntil");
        prefs(context).edit().remove("pinExemptUntil").apply();
        return had;
    }

    @Override
    public void initCertEnvType(CertEnvType env) {
    }

    @Override
    public void signForSignAuto(Activity context, String clientId, String sysTag, YWXListener listener) {
        if (!certValid(context, listener)) return;
        if (sysTags(context).contains(sysTag)) reply(listener, "0", "签名成功", null);
        else reply(listener, "1", "未开启自动签名", null);
    }

    @Override
    public void signAutoInfo(Activity context, String clientId, YWXListener listener) {
        if (!certValid(context, listener)) return;
        Set<String> tags = sysTags(context);
        if (tags.isEmpty()) {
            reply(listener, "1", "未开启自动签名", null);
            return;
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("sysTags", tags);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("selfSignSession", session);
        reply(listener, "0", "已开启自动签名", data);
    }

    @Override
    public void stopSignAuto(Activity context, String clientId, String sysTag, YWXListener listener) {
        Set<String> tags = sysTags(context);
        if (!tags.remove(sysTag)) {
            reply(listener, "1", "未开启自动签名", null);
            return;
        }
        prefs(context).edit().putStringSet("sysTags", tags).apply();
        reply(listener, "0", "关闭自动签名成功", null);
    }

    @Override
    public void setLanguage(String language) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("bjca_sdk", Context.MODE_PRIVATE);
    }

    private static Set<String> sysTags(Context context) {
        return new HashSet<>(prefs(context).getStringSet("sysTags", new HashSet<>()));
    }

    /** True for a present, unexpired certificate; otherwise the failure goes to the listener. */
    private static boolean certValid(Context context, YWXListener listener) {
        SharedPreferences p = prefs(context);
        if (!p.contains("phone")) reply(listener, "1", "当前无证书", null);
        else if (System.currentTimeMillis() >= p.getLong("notAfter", 0)) reply(listener, "004x030", "证书已过期", null);
        else return true;
        return false;
    }

    private static String json(String status, String message, Map<String, Object> data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", status);
        map.put("message", message);
        if (data != null) map.put("data", data);
        return new JSONObject(map).toString();
    }

    private static void reply(YWXListener listener, String status, String message, Map<String, Object> data) {
        String result = json(status, message, data);
        new Handler(Looper.getMainLooper()).post(() -> listener.callback(result));
    }
}
