/*
 * Drives the Casign Cordova plugin the way Cordova's plugin manager would: a real
 * CordovaWebViewImpl on an AppCompat activity, with sendPluginResult overridden so each result
 * lands in a list instead of reaching JavaScript. run packs a sub-action and optional JSON
 * parameters into the single action invokeCaSingnNativeServer, then idles the main looper so
 * posted work settles. last renders the newest result as its status name followed by its message.
 * The tests follow the SDK's life: start it, download a certificate for a phone number, then query
 * the certificate, sign, toggle auto signing, reset the PIN and redraw the stamp.
 */
package com.zenrorel.eky.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Casign run as Cordova's PluginManager runs it; errorCases runs first while the SDK is not yet initialised. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CasignTest {
    /**
     * The number the certificate is downloaded for; after renewal it must be the phone stored in
     * the SDK's preferences.
     */
    private static final String PHONE = "13800000000";
    private final List<PluginResult> results = new ArrayList<>();
    private AppCompatActivity activity;
    private CordovaWebView webView;
    private Casign plugin;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // AppCompat views need an AppCompat theme, so it is set before setup creates the
        // activity's views.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        activity = controller.setup().get();
        CordovaPreferences preferences = new CordovaPreferences();
        // Cordova's own web view; only its bridge to JavaScript is replaced by a list.
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        activity.setContentView(webView.getView());
        plugin = new Casign();
        // Initialised under the service name Casign with the same web view and preferences, as the
        // plugin manager would do.
        plugin.privateInitialize("Casign", new CordovaInterfaceImpl(activity), webView, preferences);
    }

    private boolean run(String subAction, String params) throws Exception {
        // args[0] is the sub-action and args[1] the parameter object, present only when params is
        // given, so run("certDown", "{\"mobile\":\"1\"}") sends ["certDown",{"mobile":"1"}].
        JSONArray args = new JSONArray().put(subAction);
        if (params != null) args.put(new JSONObject(params));
        // The callback id changes with the result count, and the returned value is execute's own
        // boolean.
        boolean ok = plugin.execute("invokeCaSingnNativeServer", args, new CallbackContext("Casign" + results.size(), webView));
        // Results posted to the main looper only arrive once it is idled.
        idle();
        return ok;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        PluginResult r = results.get(results.size() - 1);
        // String messages are taken raw; other types use getMessage, so an object result such as
        // the auto-sign info appears as JSON text.
        String message = r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
        // StatusMessages is indexed by the status number, giving names such as OK and Error.
        return PluginResult.StatusMessages[r.getStatus()] + " " + message;
    }

    private void initAndDownload() throws Exception {
        assertTrue(run("startCasignSDK", "{\"clientId\":\"client-1\",\"environment\":1}"));
        assertTrue(run("certDown", "{\"mobile\":\"" + PHONE + "\"}"));
        assertEquals("OK 证书下载成功", last());
    }

    @Test
    public void errorCases() throws Exception {
        // With no arguments at all, execute returns false and shows a toast instead of sending a
        // result.
        assertFalse(plugin.execute("invokeCaSingnNativeServer", new JSONArray(), new CallbackContext("c", webView)));
        assertEquals("没有参数", ShadowToast.getTextOfLatestToast());
        assertFalse(run("", null));
        assertEquals("Error action异常", last());
        // Before the SDK is started, a sub-action is refused with a toast and no result.
        assertFalse(run("existsCert", null));
        assertEquals("电子签名Sdk未初始化", ShadowToast.getTextOfLatestToast());
        assertFalse(run("startCasignSDK", "{\"environment\":1}"));
        assertEquals("Error 参数异常", last());
        // environment may be left out, but clientId may not.
        assertTrue(run("startCasignSDK", "{\"clientId\":\"client-1\"}"));
        assertFalse(run("certDown", "{}"));
        assertEquals("Error 参数异常", last());
        // Signing without a downloaded certificate fails with its own error.
        assertFalse(run("signUniqueIdList", "{\"uniqueIds\":[\"u1\"]}"));
        assertEquals("Error 当前无证书", last());
        initAndDownload();
        // An empty id list is refused, even with a certificate present.
        assertFalse(run("signUniqueIdList", "{\"uniqueIds\":[]}"));
        assertEquals("Error 参数异常", last());
        assertFalse(run("startSignAuto", "{}"));
        assertEquals("Error 参数异常", last());
    }

    @Test
    public void job21StartSdk() throws Exception {
        assertTrue(run("startCasignSDK", "{\"clientId\":\"client-1\",\"environment\":1}"));
        assertEquals("OK 电子签名sdk初始化成功", last());
    }

    @Test
    public void job22Certificate() throws Exception {
        assertTrue(run("startCasignSDK", "{\"clientId\":\"client-1\"}"));
        // The return value is not checked; only the result text matters here.
        run("existsCert", null);
        assertEquals("Error 无证书", last());
        initAndDownload();
        run("existsCert", null);
        assertEquals("OK 证书已下载", last());
        run("showCertDetail", null);
        assertEquals("OK 证书打开成功", last());
        run("clearCert", null);
        assertEquals("OK 证书已移除", last());
        run("clearCert", null);
        assertEquals("Error 本地暂无证书", last());
        run("existsCert", null);
        assertEquals("Error 无证书", last());
    }

    @Test
    public void job23SignWithExpiredCertificateDialog() throws Exception {
        initAndDownload();
        // The id list includes an empty string between u1 and u2, and signing still succeeds.
        String sign = "{\"uniqueIds\":[\"u1\",\"\",\"u2\"]}";
        int before = results.size();
        run("signUniqueIdList", sign);
        // Even after idling, signing has sent no result yet; it comes only after the looper's
        // clock moves on by 500 ms.
        assertEquals(before, results.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("OK 签名成功", last());

        // A year later: the certificate has expired.
        SharedPreferences sdk = activity.getApplicationContext().getSharedPreferences("bjca_sdk", 0);
        // An expiry one millisecond in the past makes the certificate expired; commit writes it
        // synchronously, so the next sign sees it.
        sdk.edit().putLong("notAfter", System.currentTimeMillis() - 1).commit();
        run("signUniqueIdList", sign);
        // The expired certificate fails the sign at once and opens a dialog.
        assertEquals("Error 签名失败", last());
        // Confirming the dialog renews the certificate: the phone is saved again and the expiry
        // moves into the future.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PHONE, sdk.getString("phone", null));
        assertTrue(sdk.getLong("notAfter", 0) > System.currentTimeMillis());
        run("signUniqueIdList", sign);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("OK 签名成功", last());
    }

    @Test
    public void job24SignAuto() throws Exception {
        initAndDownload();
        run("getSignAutoInfo", null);
        assertEquals("Error 未开启自动签名", last());
        run("startSignAuto", "{\"codeString\":\"sys-A\"}");
        assertEquals("OK 开启自动签名成功", last());
        run("getSignAutoInfo", null);
        // The info lists the codeString passed to startSignAuto under sysTags.
        assertEquals("OK {\"sysTags\":[\"sys-A\"]}", last());
        run("stopSignAuto", null);
        assertEquals("OK 关闭自动签名成功", last());
        run("getSignAutoInfo", null);
        assertEquals("Error 未开启自动签名", last());
    }

    @Test
    public void job25ResetPinAndRedrawStamp() throws Exception {
        initAndDownload();
        run("certResetPin", null);
        // Both actions succeed right after a fresh download, with nothing else set up.
        assertEquals("OK 证书重置成功", last());
        run("redrawStamp", null);
        assertEquals("OK 签章设置成功", last());
    }
}
