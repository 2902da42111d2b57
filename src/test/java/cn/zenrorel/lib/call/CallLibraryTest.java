/*
 * Robolectric tests that run the call library against a local ApiServer, whose address they take
 * from api.baseUrl(). Each test builds a CallConfig from a JSON string, runs real activities,
 * services and views on the paused main looper, and uses waitFor to poll until asynchronous HTTP
 * or backend callbacks arrive. lastLog reads back entries posted to the log API so tests can check
 * logged scenes. tearDown destroys the cloud-call client, clears the stored config and stops the
 * server, so no login, config or server state reaches the next test.
 */
package cn.zenrorel.lib.call;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenrorel.lib.call.api.CallLogRepository;
import cn.zenrorel.lib.call.api.CallRepository;
import cn.zenrorel.lib.call.api.Callback;
import cn.zenrorel.lib.call.bean.RemoteCustomer;
import cn.zenrorel.lib.call.client.CallClientFactory;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tccc.TCCCWorkstation;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CallLibraryTest {

    /**
     * Passed both to the ApiServer and as apiAuthToken in every config, so lookups are authorized.
     * customerLookupBranches overrides it with 'wrong' to reach the failure branch.
     */
    static final String TOKEN = "api-token";

    Application app;
    ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the call screen's ripple animates forever: frames only as the test's clock moves
        ShadowChoreographer.setPaused(true);
        // The server reads its data from the given directory, resolved against the test's working
        // directory. The port is passed as 0 and the tests read the real address from baseUrl.
        api = new ApiServer(0, new File("../stubs/data"), TOKEN);
        api.start();
    }

    @After
    public void tearDown() {
        // Logs out and frees the shared client so the next test's loginTencent starts from a
        // client that is not logged in.
        CallClientFactory.newInstance().libDestroy();
        // Persisting null means the next test's CallManager.init restores no config, as
        // initRestoresStoredConfig checks.
        CallManager.get().setConfig(null);
        api.stop();
    }

    /**
     * Gson's fromJson reads this leniently, so unquoted keys and single-quoted strings parse.
     * extra is spliced in just before the closing brace, so it must begin with a comma. A key
     * repeated there, such as ",apiUrl:''", overrides the earlier value because the later field
     * assignment wins.
     */
    CallConfig config(String callType, String extra) {
        return new Gson().fromJson("{seatUseFlag:true,seatName:'8001',seatPassword:'pw',token:'tk',managerId:'1400000001',"
                + "env:'test',apiAuthToken:'" + TOKEN + "',apiUrl:'" + api.baseUrl() + "',callType:'" + callType + "'" + extra + "}", CallConfig.class);
    }

    /**
     * Each round advances the main looper by 10 ms, then sleeps 10 ms of real time, so both posted
     * UI work and background network threads progress. After at most 400 rounds, about 4 s of
     * each, it fails through the final assertion if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    JsonObject lastLog(String scene) throws InterruptedException {
        // Emptied at the start of each poll so only the matches from the latest scan remain.
        List<JsonObject> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            for (JsonObject entry : api.logs()) {
                // Each stored entry carries the log as a JSON string under "log", so it is parsed
                // a second time here to reach specScene.
                JsonObject log = JsonParser.parseString(entry.get("log").getAsString()).getAsJsonObject();
                if (scene.equals(log.get("specScene").getAsString())) found.add(log);
            }
            return !found.isEmpty();
        });
        // Returns the last match in the order api.logs() lists them.
        return found.get(found.size() - 1);
    }

    /** Seat login on the cloud-call backend, as the host's confirm dialog starts it. */
    ServiceController<CallService> loginTencent(CallConfig config) throws InterruptedException {
        // startLogin only asks to start CallService. Robolectric does not run the service on its
        // own, so the next started intent is passed to buildService, and create and onStartCommand
        // are called by hand before the login is awaited.
        CallManager.get().startLogin(app, config);
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> CallClientFactory.newInstance().isLogin());
        return service;
    }

    // Job 1: init restores the config stored before the restart.
    @Test
    public void initRestoresStoredConfig() {
        // The first init creates the manager. After setConfig, the second init rebuilds the
        // manager from storage, so restored is a different object that still carries the stored
        // fields.
        CallManager.init(app);
        CallConfig config = config("", "");
        CallManager.get().setConfig(config);
        CallManager.init(app);
        CallConfig restored = CallManager.get().getCallConfig();
        assertNotSame(config, restored);
        assertEquals("8001", restored.seatName);
        // getRealLogApiUrl joins apiUrl with call/log/add.
        assertEquals(api.baseUrl() + "call/log/add", restored.getRealLogApiUrl());

        CallManager.get().setConfig(null);
        CallManager.init(app);
        assertNull(CallManager.get().getCallConfig());
    }

    // Job 5: a customer without phone is confirmed on CustomerConfirmActivity, then dialled.
    @Test
    public void callOutWithoutPhonePicksOneOfThePhones() throws Exception {
        loginTencent(config("tencent", ""));
        Customer customer = new Customer();
        // This customer has no single phone, only the phones list, which is what sends callOut to
        // the confirm screen.
        customer.id = "C1005";
        customer.name = "钱七";
        customer.phones = Arrays.asList("13700003333", "13700004444");
        customer.birthDate = "1990-05-01 00:00:00";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        CallManager.get().callOut(host, customer);
        Intent confirmIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(CustomerConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());
        CustomerConfirmActivity confirm = Robolectric.buildActivity(CustomerConfirmActivity.class, confirmIntent).setup().get();
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.vCustomerPhones).getVisibility());
        // The expected age subtracts the birth year from the current year, ignoring month and day.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("生日：1990-05-01 00:00:00（" + age + "）", ((TextView) confirm.findViewById(R.id.tvHAge)).getText().toString());
        RecyclerView phones = confirm.findViewById(R.id.recyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out. Without these
        // two calls, findViewHolderForAdapterPosition would return null.
        phones.measure(0, 0);
        phones.layout(0, 0, 1000, 1000);
        // Position 1 picks the second phone, 13700004444, which is then dialled.
        phones.findViewHolderForAdapterPosition(1).itemView.performClick();
        confirm.findViewById(R.id.tvConfirm).performClick();

        Intent callIntent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), callIntent.getComponent().getClassName());
        // started for a result in the confirm screen's own task, so zoomIn's result can reach it
        assertEquals(0, callIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("13700004444", CallInfo.current().callee);
        assertTrue(confirm.isFinishing());
        // the call-out log carries the known customer along with the callee
        JsonObject params = lastLog("拨打电话").getAsJsonObject("funcParam");
        assertEquals("13700004444", params.get("callee").getAsString());
        assertEquals("C1005", params.get("id").getAsString());
    }

    // Job 7: the call screen's controls during an incoming call on the cloud-call backend.
    @Test
    public void callScreenControls() throws Exception {
        // Three action items: a plain one, one marked onlyCallOut, and one with no eventData. This
        // is an incoming call and the bar later holds two actions and a spacer, so one of the
        // three items is not shown.
        ServiceController<CallService> service = loginTencent(config("tencent", ",actionItems:[{name:'详情',eventData:{name:'patientDetail'}},"
                + "{name:'新建',onlyCallOut:true,eventData:{name:'creatPatient'}},{name:'备注'}]"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<CallConfig.CallActionEvent> events = new ArrayList<>();
        CallManager.get().addCallActionClickListener(events::add);
        // Raises an incoming call from this number on the cloud-call backend. The service then
        // starts CallActivity, which the next line waits for.
        TCCCWorkstation.remoteCall("13800001111");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView caller = screen.findViewById(R.id.tvCaller);
        // The switch link appears only after the customer lookup for the caller has returned. The
        // list opened next has at least two entries.
        waitFor(() -> screen.findViewById(R.id.tvSwitchCustomer).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.ivAccept).performClick();
        waitFor(() -> CallInfo.current().isEstablished());

        // switch to the second customer of that phone
        screen.findViewById(R.id.tvSwitchCustomer).performClick();
        RecyclerView customers = screen.findViewById(R.id.rvCustomers);
        waitFor(() -> customers.findViewHolderForAdapterPosition(1) != null);
        customers.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Picking the second customer renames the caller to 李四 and hides the list.
        assertEquals("李四", caller.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.llCustomers).getVisibility());

        // Each toggle relabels its own button to the opposite action. Hands-free also turns on the
        // system speakerphone, checked through AudioManager.
        screen.findViewById(R.id.ivMute).performClick();
        screen.findViewById(R.id.ivHandsFree).performClick();
        assertEquals("开启麦克风", ((TextView) screen.findViewById(R.id.tvMute)).getText().toString());
        assertEquals("取消免提", ((TextView) screen.findViewById(R.id.tvHandsFree)).getText().toString());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // minimize: the overlay permission is asked for with request code 199 first
        screen.onBackPressed();
        // Confirms the minimize dialog. Because overlays are not yet allowed, the screen first
        // opens the overlay settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals(199, settings.requestCode);
        // Overlays are allowed first, then the result is returned, so the screen can go on to
        // minimize and finish.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitFor(screen::isFinishing);
        // Minimizing sends another command to the running service, delivered here with start id 2.
        // After that the window manager holds the small window.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        View small = null;
        // Searches every view added to the window manager for the small window's root id.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getId() == R.id.rlContainer) small = view;
        }
        // a drag moves the small window and opens nothing; a tap reopens the screen, whose action
        // item reaches the host; one without event data only minimizes it
        Intent last = shadowOf(app).peekNextStartedActivity();
        // The move covers 290 px vertically, far past a tap, so it counts as a drag.
        // peekNextStartedActivity must still return the same intent as before.
        long t = System.currentTimeMillis();
        small.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        small.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 300, 0));
        small.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 300, 0));
        assertSame(last, shadowOf(app).peekNextStartedActivity());
        // A click, unlike the drag, starts CallActivity again with the reentry extra set.
        small.performClick();
        Intent reentry = shadowOf(app).getNextStartedActivity();
        assertTrue(reentry.getBooleanExtra("reentry", false));
        CallActivity back = Robolectric.buildActivity(CallActivity.class, reentry).setup().get();
        LinearLayout actions = back.findViewById(R.id.llActionWrap);
        assertEquals(3, actions.getChildCount()); // two actions and a spacer
        // Child 0 is the first action. It sends patientDetail with the customer chosen by the
        // switch, C1002.
        actions.getChildAt(0).performClick();
        assertEquals("patientDetail", events.get(0).getName());
        assertEquals("C1002", events.get(0).getPatient().id);
        // Child 2, after the spacer, is the item without eventData. Clicking it adds no event, so
        // the count stays 1.
        actions.getChildAt(2).performClick();
        assertEquals(1, events.size());

        TCCCWorkstation.remoteHangup();
        // The hangup posts a call record. Waiting for that record makes sure the first call is
        // fully closed before the next one arrives.
        waitFor(() -> api.records("13800001111").size() == 1);
        // the next caller's lookup fails: none of the last caller's customers stay
        api.stop();
        TCCCWorkstation.remoteCall("13600005555");
        waitFor(() -> "13600005555".equals(CallInfo.current().caller));
        // The failed lookup must leave customers null rather than keeping the previous caller's
        // list.
        assertNull(CallInfo.current().customers);
    }

    // Job 7: the ripple on the call screen: a restart leaves no frozen ring, and it stops with its window.
    @Test
    public void rippleRestartsAndStopsWithItsWindow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WaveView wave = new WaveView(host);
        host.setContentView(wave);
        // Five seconds of frames let several rings spread before the restart.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        wave.stop();
        wave.start();
        // 3.5 s after the restart, the counting Canvas below records every drawCircle. Between one
        // and three rings are expected; zero would mean the ripple never restarted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        int[] rings = {0};
        wave.onDraw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                rings[0]++;
            }
        });
        assertTrue(rings[0] > 0 && rings[0] <= 3);
        // Replacing the content view detaches the wave from its window.
        host.setContentView(new View(host));
        // Resets the flag so that only invalidations after detaching count.
        shadowOf(wave).clearWasInvalidated();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(wave).wasInvalidated());
    }

    // Job 8: the records screen lists the records posted for that phone; an empty list says so.
    @Test
    public void callRecordsScreenListsThePhonesRecords() throws Exception {
        CallConfig config = config("", "");
        CallManager.get().setConfig(config);
        // Posts one record straight through the repository, so the records screen has data for
        // this phone without any call being made.
        CallRepository.get().addCallRecord(config, "call-1", "C1004", "赵六", "13900002222", null, "2024-05-01 10:00:00", null);
        waitFor(() -> api.records("13900002222").size() == 1);

        CallManager.get().startCallRecords(app, "13900002222");
        CallRecordsActivity screen = Robolectric.buildActivity(CallRecordsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Rows load asynchronously. The test waits for exactly one row before laying out the list.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2024-05-01 10:00:00", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("赵六", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmpty).getVisibility());

        // No record was posted for this phone, so the screen must show tvEmpty once its load
        // returns.
        CallManager.get().startCallRecords(app, "13600005555");
        CallRecordsActivity empty = Robolectric.buildActivity(CallRecordsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> empty.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
    }

    // Job 9: a CallLogUtils entry reaches the log API with the seat and the scene.
    @Test
    public void callLogEntriesArePosted() throws Exception {
        CallManager.get().setConfig(config("", ""));
        // A null customer makes the call-out fail. The failure is still logged under the call-out
        // scene, with the seat and OS fields filled in.
        CallManager.get().callOut(app, null);
        JsonObject log = lastLog("拨打电话");
        assertEquals("customer is null", log.get("exceptionDesc").getAsString());
        assertEquals("拨打电话失败", log.get("result").getAsString());
        assertEquals("8001", log.get("seatNo").getAsString());
        assertEquals("Android", log.get("osType").getAsString());
    }

    // Job 10: the avatar of a looked-up customer loads through Glide with the API token.
    @Test
    public void avatarLoadsWithAuthorization() throws Exception {
        CallManager.get().setConfig(config("", ""));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sets up the current call as an outgoing call to 13800001111. customer is cleared so that
        // the screen looks the customer up itself, which yields 张三.
        CallInfo info = CallInfo.obtain();
        info.callOut("13800001111");
        info.customer = null;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivity.start(host, true);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        TextView caller = screen.findViewById(R.id.tvCaller);
        waitFor(() -> caller.getText().toString().equals("张三"));
        AvatarView avatar = screen.findViewById(R.id.vAvatar);
        waitFor(() -> {
            // A new target on the same view reads the request stored on that view. isComplete
            // means the avatar load finished.
            Request request = new DrawableImageViewTarget(avatar).getRequest();
            return request != null && request.isComplete();
        });
    }

    // Customer lookup: the envelope, the gender mapping and the failure message.
    @Test
    public void customerLookupBranches() throws Exception {
        CallConfig config = config("", "");
        List<Customer> customers = new ArrayList<>();
        String[] failure = new String[1];
        Callback<List<RemoteCustomer>> callback = new Callback<List<RemoteCustomer>>() {
            @Override
            public void onSuccess(List<RemoteCustomer> data) {
                customers.addAll(Customer.fromRemote(data, "13800001111"));
            }

            @Override
            public void onFailure(String msg) {
                failure[0] = msg;
            }
        };
        CallRepository.get().reset();
        CallRepository.get().getCustomerInfo(config, null, "13800001111", callback);
        // This lookup yields three customers in this order. The genders come out as M, F and "0".
        // The third customer's phone is the queried number. Avatar paths are joined onto baseUrl.
        // A missing birth date displays as an empty string.
        waitFor(() -> customers.size() == 3);
        assertEquals("M", customers.get(0).gender);
        assertEquals("F", customers.get(1).gender);
        assertEquals("0", customers.get(2).gender);
        assertEquals("13800001111", customers.get(2).phone);
        assertEquals(api.baseUrl() + "files/avatar.png", customers.get(0).avatarUrl);
        assertEquals("", customers.get(2).getDisplayBirth());

        CallRepository.get().reset();
        // The overridden token makes the server refuse the request, and its message 未授权 reaches
        // onFailure.
        CallRepository.get().getCustomerInfo(config("", ",apiAuthToken:'wrong'"), null, "13800001111", callback);
        waitFor(() -> failure[0] != null);
        assertEquals("未授权", failure[0]);
    }

    // URL joining and the cloud-call types; no API address fails the request instead of throwing.
    @Test
    public void configRules() throws Exception {
        String base = api.baseUrl();
        // apiUrl without its trailing slash still gives the same joined URL, so the join adds the
        // slash when it is missing.
        assertEquals(base + "call/customer/info", config("", ",apiUrl:'" + base.substring(0, base.length() - 1) + "'").getRealGetCustomerInfoApiUrl());
        assertEquals(base + "call/record/add", config("", "").getRealAddCallTempRecordApiUrl());
        // Both named cloud-call types count for isMoGuYunCall, and an empty callType does not.
        assertTrue(config("hidcc", "").isMoGuYunCall());
        assertTrue(config("tencent", "").isMoGuYunCall());
        assertFalse(config("", "").isMoGuYunCall());
        // a call's duration reads the same in any time zone, past a day too
        TimeZone zone = TimeZone.getDefault();
        // Moves the default zone to a half-hour offset. A duration formatted as a time of day in
        // that zone would come out shifted.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // 3723000 ms is 1 h 2 min 3 s, giving 01:02:03. 90001000 ms is 25 h 0 min 1 s, giving
            // 25:00:01 without wrapping to 01. 3599000 ms is 59 min 59 s, which has no hour field.
            assertEquals("01:02:03", CallUtils.getFriendlyTime(3723000));
            assertEquals("25:00:01", CallUtils.getFriendlyTime(90001000));
            assertEquals("59:59", CallUtils.getFriendlyTime(3599000));
        } finally {
            TimeZone.setDefault(zone);
        }

        String[] failure = new String[1];
        // With an empty apiUrl, log must call onFailure before it returns, because the assertion
        // below is checked without waiting.
        CallLogRepository.get().log(config("", ",apiUrl:''"), null, null, new Callback<Object>() {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFailure(String msg) {
                // String.valueOf turns a null message into "null", so failure[0] is set in either
                // case.
                failure[0] = String.valueOf(msg);
            }
        });
        assertNotNull(failure[0]);
    }

    // The patient info map takes the callee; without a customer the first listed one with a phone is used.
    @Test
    public void patientInfoIsWritable() {
        CallInfo info = CallInfo.obtain();
        Customer noPhone = new Customer();
        noPhone.id = "C1";
        Customer withPhone = new Customer();
        withPhone.id = "C2";
        withPhone.phone = "13900002222";
        info.customers = Arrays.asList(noPhone, withPhone);
        // The Kotlin extension getPatientInfo is called through its generated CallInfoExtensionKt
        // class. info has no customer set, so C2, the first listed customer that has a phone,
        // fills the map.
        java.util.Map<String, String> map = CallInfoExtensionKt.getPatientInfo(info);
        assertEquals("C2", map.get("id"));
        map.put("callee", "13900002222");
        // The returned map accepts put, and after adding the callee it holds three entries.
        assertEquals(3, map.size());
    }
}
