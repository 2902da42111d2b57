/*
 * Stand-in for the pjsua2 SIP stack and sound device (no network, no sound): keeps the library state,
 * the UDP transports, the default account, the calls with their invite states and the audio links
 * of the conference bridge. It plays the far end of every call on its own thread, as the real stack
 * calls back from its worker: a dialled number rings and answers; farEndCall rings the account,
 * farEndHangup ends a call, farEndReinvite offers the calls' media again.
 */
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Endpoint {
    private static Endpoint instance;

    private int state = pjsua_state.PJSUA_STATE_NULL;
    private EpConfig config;
    private ExecutorService worker;
    private Account account;
    private final List<TransportConfig> transports = new ArrayList<>();
    private final Map<Integer, CallInfo> calls = new HashMap<>();
    /** Bridge links "source>sink" between AudioMedia ports. */
    private final Set<String> links = new HashSet<>();
    private final AudDevManager audDevManager = new AudDevManager();

    public Endpoint() {
        instance = this;
    }

    public static Endpoint instance() {
        return instance;
    }

    public synchronized int libGetState() {
        return state;
    }

    public synchronized void libCreate() {
        check(state == pjsua_state.PJSUA_STATE_NULL, "library already created");
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "pjsua worker");
            t.setDaemon(true);
            return t;
        });
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    public synchronized void libInit(EpConfig cfg) {
        check(state == pjsua_state.PJSUA_STATE_CREATED, "library not created");
        config = cfg;
        state = pjsua_state.PJSUA_STATE_INIT;
        log("pjsua initialized");
    }

    public synchronized void libStart() {
        check(state == pjsua_state.PJSUA_STATE_INIT, "library not initialized");
        state = pjsua_state.PJSUA_STATE_RUNNING;
        log("pjsua started");
    }

    /** Drops every call, transport and account with the library; libCreate may start it again. */
    public synchronized void libDestroy() {
        log("pjsua destroyed");
        if (worker != null) worker.shutdownNow();
        worker = null;
        config = null;
        account = null;
        transports.clear();
        calls.clear();
        links.clear();
        state = pjsua_state.PJSUA_STATE_NULL;
    }

    public synchronized int transportCreate(int type, TransportConfig cfg) {
        check(state >= pjsua_state.PJSUA_STATE_INIT, "library not initialized");
        transports.add(cfg);
        log("SIP UDP transport on port " + cfg.port);
        return transports.size() - 1;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /** The far end calls the default account from remoteUri (e.g. "Ann" &lt;sip:1001@host&gt;); returns the call id. */
    public synchronized int farEndCall(String remoteUri) {
        check(state == pjsua_state.PJSUA_STATE_RUNNING && account != null, "no account to call");
        CallInfo ci = newCall(remoteUri, PJSIP_INV_STATE_INCOMING);
        Account acc = account;
        farEnd(() -> {
            OnIncomingCallParam prm = new OnIncomingCallParam();
            prm.callId = ci.id;
            acc.onIncomingCall(prm);
        });
        return ci.id;
    }

    public synchronized void farEndHangup(int callId) {
        CallInfo ci = info(callId);
        farEnd(() -> {
            if (ci.state != PJSIP_INV_STATE_DISCONNECTED) setState(ci, PJSIP_INV_STATE_DISCONNECTED, "Normal call clearing");
        });
    }

    /** The far end offers the media of each connected call again (a re-INVITE, as after hold and resume). */
    public synchronized void farEndReinvite() {
        farEnd(() -> {
            for (CallInfo ci : new ArrayList<>(calls.values())) {
                if (ci.call != null && ci.media != null) ci.call.onCallMediaState(new OnCallMediaStateParam());
            }
        });
    }

    /** Whether the sound device's capture (microphone) is linked into any call. */
    public synchronized boolean isCaptureTransmitting() {
        for (String link : links) if (link.startsWith("0>")) return true;
        return false;
    }

    synchronized void addAccount(Account acc, AccountConfig cfg, boolean makeDefault) {
        check(state >= pjsua_state.PJSUA_STATE_INIT, "library not initialized");
        acc.config = cfg;
        if (makeDefault || account == null) account = acc;
        log("account " + cfg.idUri + " added");
    }

    synchronized void bind(Call call, int callId) {
        CallInfo ci = calls.get(callId);
        if (ci != null) ci.call = call;
    }

    synchronized CallInfo info(int callId) {
        CallInfo ci = calls.get(callId);
        check(ci != null, "invalid call id " + callId);
        return ci;
    }

    /** Sends the INVITE; the far end then rings (180) and answers (200), and the call is confirmed. */
    synchronized void dial(Call call, Account acc, String dstUri, int audioCount) {
        check(state == pjsua_state.PJSUA_STATE_RUNNING && acc.config != null, "no account to call from");
        CallInfo ci = newCall(dstUri, PJSIP_INV_STATE_NULL);
        ci.call = call;
        call.id = ci.id;
        ci.audioCount = audioCount;
        setState(ci, PJSIP_INV_STATE_CALLING, "");
        farEnd(() -> {
            if (ci.state == PJSIP_INV_STATE_CALLING) setState(ci, PJSIP_INV_STATE_EARLY, "Ringing");
            if (ci.state == PJSIP_INV_STATE_EARLY) connect(ci);
        });
    }

    /** 1xx keeps an incoming call ringing, 2xx accepts it (the far end's ACK confirms it), others reject it. */
    synchronized void answer(int callId, int code, int audioCount) {
        CallInfo ci = info(callId);
        check(ci.state == PJSIP_INV_STATE_INCOMING || ci.state == PJSIP_INV_STATE_EARLY, "call is not ringing");
        if (code < 200) {
            setState(ci, PJSIP_INV_STATE_EARLY, reason(code));
        } else if (code < 300) {
            ci.audioCount = audioCount;
            connect(ci);
        } else {
            setState(ci, PJSIP_INV_STATE_DISCONNECTED, reason(code));
        }
    }

    synchronized void hangup(int callId, int code) {
        CallInfo ci = info(callId);
        setState(ci, PJSIP_INV_STATE_DISCONNECTED, ci.state >= PJSIP_INV_STATE_CONNECTING ? "Normal call clearing" : reason(code));
    }

    synchronized void connect(int source, int sink, boolean on) {
        check(hasPort(source) && hasPort(sink), "invalid port");
        if (on) links.add(source + ">" + sink);
        else links.remove(source + ">" + sink);
    }

    private boolean hasPort(int port) {
        return port == 0 || calls.containsKey(port - 1);
    }

    private void connect(CallInfo ci) {
        List<CallInfo.CallMediaInfo> media = new ArrayList<>();
        for (int i = 0; i < ci.audioCount; i++) media.add(new CallInfo.CallMediaInfo());
        ci.media = media;
        setState(ci, PJSIP_INV_STATE_CONNECTING, "OK");
        if (ci.call != null) ci.call.onCallMediaState(new OnCallMediaStateParam());
        farEnd(() -> {
            if (ci.state == PJSIP_INV_STATE_CONNECTING) setState(ci, PJSIP_INV_STATE_CONFIRMED, "OK");
        });
    }

    private CallInfo newCall(String remoteUri, int state) {
        CallInfo ci = new CallInfo();
        while (calls.containsKey(ci.id)) ci.id++;
        ci.callIdString = UUID.randomUUID().toString();
        ci.remoteUri = remoteUri;
        ci.state = state;
        calls.put(ci.id, ci);
        return ci;
    }

    /** A disconnected call is reported first, then its id and bridge port are freed. */
    private void setState(CallInfo ci, int newState, String reason) {
        ci.state = newState;
        ci.lastReason = reason;
        log("Call " + ci.id + " state changed to " + ci.getStateText());
        if (ci.call != null) ci.call.onCallState(new OnCallStateParam());
        if (newState == PJSIP_INV_STATE_DISCONNECTED) {
            calls.remove(ci.id);
            String port = String.valueOf(ci.id + 1);
            links.removeIf(l -> l.startsWith(port + ">") || l.endsWith(">" + port));
        }
    }

    private void farEnd(Runnable event) {
        worker.execute(() -> {
            synchronized (this) {
                if (state == pjsua_state.PJSUA_STATE_RUNNING) event.run();
            }
        });
    }

    private void log(String msg) {
        if (config == null || config.logConfig.writer == null) return;
        long decor = config.logConfig.decor;
        config.logConfig.writer.write(new LogEntry(msg + ((decor & 256) != 0 ? "\r" : "") + ((decor & 128) != 0 ? "\n" : "")));
    }

    private static String reason(int code) {
        switch (code) {
            case pjsip_status_code.PJSIP_SC_RINGING: return "Ringing";
            case pjsip_status_code.PJSIP_SC_BUSY_HERE: return "Busy Here";
            case pjsip_status_code.PJSIP_SC_DECLINE: return "Decline";
            default: return String.valueOf(code);
        }
    }

    private static void check(boolean ok, String error) {
        if (!ok) throw new IllegalStateException(error);
    }

    public static class AudDevManager {
        public AudioMedia getCaptureDevMedia() {
            return new AudioMedia(0);
        }

        public AudioMedia getPlaybackDevMedia() {
            return new AudioMedia(0);
        }
    }
}
