/*
 * Stand-in for the call-center server that com.dalmedex.qtbclient (QtbClient) connects to: a
 * websocket server on 127.0.0.1 speaking the client's JSON protocol (requests by "type", answers
 * "on" + type, StateType/TargetType as numbers). It checks seats against the seats file, keeps one
 * session per clientId (a reconnect resumes it), force-logs-out an older login of the same seat,
 * routes calls between agents, plays the phone gateway (a call to a number rings ringMs, then is
 * answered), keeps hold/transfer/conference by the agent states QtbClient checks, and prints what
 * it receives. No media flows; calls carry media descriptions from the seats file.
 *
 * HTTP control endpoint, 127.0.0.1:<httpPort>, GET (200 with text; 404/409 when refused):
 *   /call?from=<phone>&to=<seat>     the phone number calls a waiting agent; answers the call id
 *   /hangup?call=<callId>            the phone side of that call hangs up
 *   /upload?seat=<seat>&url=<url>[&startTime=..&endTime=..]   asks the agent's client for its log
 * Run: java [-Dcallcenter.roomServer=127.0.0.1:4443] stubs.callcenter.CallCenterServer [wsPort [httpPort [seatsFile [ringMs]]]]
 *   defaults 8081 8082 stubs/data/seats.json 2000; video calls name the RTC room server of that property;
 *   point the seat's callServerUrl at ws://127.0.0.1:<wsPort>/
 */
package stubs.callcenter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CallCenterServer extends WebSocketServer {

    // StateType numbers
    static final int NO_LOGIN = 0, WAITING = 1, RINGING = 2, PARKING = 3, TALKING = 4, PROCESS = 6,
            HOLDING = 8, HELD = 9, DIALING = 10, DIAL_UNDER_HOLD = 11, TALK_UNDER_HOLD = 12,
            PRESIDE = 15, JOIN = 16;

    static class Agent {
        WebSocket ws;
        String account, token, loginType;
        int idle = WAITING;
    }

    static class Call {
        int n;
        String id, type;
        // Agent or phone number; the caller first
        final List<Object> parties = new ArrayList<>();
        Object ringing;
        Agent heldBy, presider;
    }

    private final JsonObject conf;
    private final long ringMs;
    private final String roomServer;
    private final HttpServer http;
    private final Map<String, Agent> agents = new HashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final CountDownLatch started = new CountDownLatch(1);
    private int seq;

    public CallCenterServer(int port, int httpPort, File seats, long ringMs) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        conf = JsonParser.parseString(new String(Files.readAllBytes(seats.toPath()), UTF_8)).getAsJsonObject();
        this.ringMs = ringMs;
        roomServer = System.getProperty("callcenter.roomServer", "127.0.0.1:4443");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::control);
    }

    public static void main(String[] args) throws Exception {
        new CallCenterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8082,
                new File(args.length > 2 ? args[2] : "stubs/data/seats.json"),
                args.length > 3 ? Long.parseLong(args[3]) : 2000).launch();
    }

    /** Starts both servers and returns once the websocket port is bound (see getPort()). */
    public void launch() throws InterruptedException {
        start();
        http.start();
        started.await();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void stop(int timeout, String message) throws InterruptedException {
        http.stop(0);
        timer.shutdownNow();
        super.stop(timeout, message);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        System.out.println("callcenter: " + e);
        if (ws == null) started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        System.out.println("callcenter <- connect " + path);
        synchronized (agents) {
            Agent a = agents.computeIfAbsent(query(path.substring(path.indexOf('?') + 1)).get("clientId"), k -> new Agent());
            if (a.ws != null) a.ws.close();
            a.ws = ws;
            ws.setAttachment(a);
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        synchronized (agents) {
            Agent a = ws.getAttachment();
            if (a != null && a.ws == ws) a.ws = null;
        }
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        System.out.println("callcenter <- " + text);
        synchronized (agents) {
            handle(ws.getAttachment(), text);
        }
    }

    private void handle(Agent a, String text) {
        JsonObject q = JsonParser.parseString(text).getAsJsonObject();
        String type = s(q, "type");
        JsonObject r = msg("on" + Character.toUpperCase(type.charAt(0)) + type.substring(1));
        r.add("rID", q.get("rID"));
        if (!type.equals("login") && !type.equals("heartBeat") && (a.token == null || !a.token.equals(s(q, "token")))) {
            reply(a, err(r, 403, "坐席未登录"));
            return;
        }
        Call c = calls.get(s(q, "callID"));
        int st = st(a);
        switch (type) {
            case "login":
                login(a, q, r);
                return;
            case "logout":
                logout(a);
                break;
            case "makeCall":
                makeCall(a, q, r);
                return;
            case "answerCall":
                if (c == null || c.ringing != a) {
                    err(r, 404, "没有待接听的呼叫");
                    break;
                }
                r.addProperty("callID", c.id);
                c.ringing = null;
                reply(a, r);
                answer(c);
                return;
            case "dropCall":
                r.add("callID", q.get("callID"));
                if (c == null || !c.parties.contains(a)) {
                    err(r, 404, "呼叫不存在");
                    break;
                }
                r.addProperty("otherSide", name(other(c, a)));
                leave(c, a);
                break;
            case "dtmf":
                if (st != TALKING && st != HELD && st != TALK_UNDER_HOLD && st != PRESIDE && st != JOIN) err(r, 409, "不在通话中");
                break;
            case "hold":
                if (st == TALKING) hold(callsOf(a).get(0), a, a, "onHold");
                break;
            case "unhold":
                if (st == HOLDING) hold(callsOf(a).get(0), a, null, "onUnhold");
                break;
            case "wait":
                if (callsOf(a).isEmpty()) a.idle = WAITING;
                break;
            case "park":
                if (st == WAITING) a.idle = PARKING;
                break;
            case "process":
                if (callsOf(a).isEmpty()) a.idle = PROCESS;
                break;
            case "sync":
                sync(a, q, r);
                break;
            case "transferCall":
            case "startConference":
                if (st != TALK_UNDER_HOLD || type.equals("startConference") && !callsOf(a).contains(c)) {
                    err(r, 409, "须在通话保持中咨询接通后操作");
                    break;
                }
                merge(a, type.equals("startConference"));
                break;
            case "heartBeat":
                break;
            default:
                err(r, 400, "未知请求");
        }
        reply(a, r);
    }

    private void login(Agent a, JsonObject q, JsonObject r) {
        String account = s(q, "account");
        JsonObject seat = seat(account);
        if (seat == null || !s(seat, "password").equals(s(q, "password"))) {
            reply(a, err(r, 401, "坐席账号或密码错误"));
            return;
        }
        for (Agent o : agents.values()) {
            if (o != a && o.token != null && account.equals(o.account)) {
                logout(o);
                reply(o, err(msg("onForceLogout"), 0, "坐席已在其他设备登录"));
            }
        }
        a.account = account;
        a.token = UUID.randomUUID().toString();
        a.loginType = s(q, "loginType");
        a.idle = WAITING;
        r.addProperty("account", account);
        r.addProperty("token", a.token);
        r.addProperty("loginType", a.loginType);
        JsonObject addition = new JsonObject();
        addition.add("agentSetting", conf.get("agentSetting"));
        addition.add("callSetting", conf.get("callSetting"));
        r.add("addition", addition);
        reply(a, r);
    }

    private void logout(Agent a) {
        for (Call c : new ArrayList<>(calls.values())) {
            if (c.parties.contains(a)) leave(c, a);
        }
        a.token = null;
    }

    private void makeCall(Agent a, JsonObject q, JsonObject r) {
        int target = q.get("calleeType").getAsInt();
        String callee = s(q, "callee"), type = s(q, "callType");
        boolean text = "Text".equals(type);
        int st = st(a);
        if (!text && st != WAITING && st != HOLDING) {
            reply(a, err(r, 409, "当前状态不能呼叫"));
            return;
        }
        Object to = target == 2 ? callee : find(target, callee, a, text);
        if (to == null) {
            reply(a, err(r, 404, "被叫不在线或忙"));
            return;
        }
        Call c = call(a, to, type);
        r.addProperty("callID", c.id);
        reply(a, r);
        if (to instanceof Agent) {
            send((Agent) to, ring(c));
        } else {
            timer.schedule(() -> {
                synchronized (agents) {
                    if (calls.get(c.id) == c && c.ringing != null) answer(c);
                }
            }, ringMs, TimeUnit.MILLISECONDS);
        }
    }

    private Call call(Object from, Object to, String type) {
        Call c = new Call();
        c.n = ++seq;
        c.id = "C" + c.n;
        c.type = type;
        c.parties.add(from);
        c.parties.add(to);
        c.ringing = to;
        calls.put(c.id, c);
        return c;
    }

    /** A logged-in agent other than from: by account (target 1) or keyword (3); waiting unless text. */
    private Agent find(int target, String callee, Agent from, boolean text) {
        for (Agent o : agents.values()) {
            if (o == from || o.token == null || !text && st(o) != WAITING) continue;
            JsonArray keywords = seat(o.account).getAsJsonArray("keywords");
            if (target == 1 ? callee.equals(o.account) : target == 3 && keywords != null && keywords.contains(new JsonPrimitive(callee))) return o;
        }
        return null;
    }

    private JsonObject ring(Call c) {
        JsonObject m = msg("onRing");
        m.addProperty("callID", c.id);
        m.addProperty("caller", name(c.parties.get(0)));
        m.addProperty("callee", name(c.parties.get(1)));
        m.addProperty("callType", c.type);
        m.addProperty("callerType", c.parties.get(0) instanceof Agent ? 1 : 2);
        return m;
    }

    private void answer(Call c) {
        c.ringing = null;
        JsonObject media = media(c);
        for (Object p : c.parties) {
            if (!(p instanceof Agent)) continue;
            JsonObject m = msg("onEstablished");
            m.addProperty("callID", c.id);
            m.addProperty("callee", name(c.parties.get(1)));
            m.addProperty("otherSide", name(other(c, p)));
            m.add("media", media);
            reply((Agent) p, m);
            if ("Text".equals(c.type)) continue;
            m = msg("onMediaTransportReady");
            m.addProperty("callID", c.id);
            m.add("media", media);
            reply((Agent) p, m);
            m = msg("onEstablishedReal");
            m.addProperty("callID", c.id);
            reply((Agent) p, m);
        }
    }

    private JsonObject media(Call c) {
        JsonObject m = new JsonObject(), d;
        if ("Text".equals(c.type)) {
            m.addProperty("mediaType", "text");
            d = conf.getAsJsonObject("questionSetting");
        } else if ("Video".equals(c.type)) {
            m.addProperty("mediaType", "mediasoup");
            d = new JsonObject();
            d.addProperty("token", UUID.randomUUID().toString());
            d.addProperty("roomId", c.id);
            d.addProperty("serverAddr", roomServer);
            d.addProperty("onlyAudio", false);
        } else {
            m.addProperty("mediaType", "normal");
            d = conf.getAsJsonObject("mediaSetting").deepCopy();
            d.addProperty("audioPort", d.get("audioPort").getAsInt() + 2 * c.n);
        }
        m.add("mediaDesc", d);
        return m;
    }

    /** who leaves c; a conference goes on without a member while two others stay. */
    private void leave(Call c, Object who) {
        if (c.presider == null || c.presider == who || c.parties.size() < 3) {
            calls.remove(c.id);
        } else {
            c.parties.remove(who);
            released(who, c, who);
        }
        for (Object p : c.parties) released(p, c, who);
    }

    private void released(Object p, Call c, Object who) {
        if (!(p instanceof Agent)) return;
        JsonObject m = msg("onCallReleased");
        m.addProperty("callID", c.id);
        m.addProperty("otherSide", name(who));
        m.addProperty("desc", p == who ? "local" : "remote");
        reply((Agent) p, m);
    }

    private void hold(Call c, Agent a, Agent heldBy, String type) {
        c.heldBy = heldBy;
        for (Object p : c.parties) {
            if (p != a && p instanceof Agent) reply((Agent) p, msg(type));
        }
    }

    /**
     * The parties of a's held call join its consult call, which a leaves (transfer) or presides
     * (conference). The consult call keeps its id.
     */
    private void merge(Agent a, boolean conference) {
        List<Call> cs = callsOf(a);
        Call held = cs.get(0), consult = cs.get(1);
        calls.remove(held.id);
        held.parties.remove(a);
        released(a, held, a);
        if (conference) {
            consult.presider = a;
        } else {
            consult.parties.remove(a);
            released(a, consult, a);
        }
        consult.parties.addAll(held.parties);
        for (Object p : consult.parties) {
            if (p == a || !(p instanceof Agent)) continue;
            if (held.parties.contains(p)) released(p, held, a);
            String others = consult.parties.stream().filter(x -> x != p && x != a).map(this::name).collect(Collectors.joining(","));
            JsonObject m = msg(conference ? "onJoinConference" : "onTransferCall");
            m.addProperty("callID", consult.id);
            m.addProperty(conference ? "newOtherSide" : "otherSide", others);
            reply((Agent) p, m);
        }
    }

    private void sync(Agent a, JsonObject q, JsonObject r) {
        JsonObject agentData = new JsonObject();
        agentData.addProperty("state", st(a));
        agentData.addProperty("loginType", a.loginType);
        JsonArray data = new JsonArray();
        for (Call c : calls.values()) {
            if (!c.parties.contains(a)) continue;
            if (!"Text".equals(c.type)) {
                JsonObject d = new JsonObject();
                d.addProperty("callID", c.id);
                d.addProperty("caller", name(c.parties.get(0)));
                d.addProperty("callee", name(c.parties.get(1)));
                d.addProperty("callDirection", c.parties.get(0) == a ? "out" : "in");
                d.addProperty("callerType", c.parties.get(0) instanceof Agent ? 1 : 2);
                agentData.add(c.heldBy == a ? "holdCallData" : "callData", d);
            }
            if (c.ringing == a && "onRing".equals(s(q, "filterType")) && data.size() < q.get("maxNum").getAsInt()) data.add(ring(c));
        }
        r.add("agentData", agentData);
        r.add("data", data);
    }

    /** The agent's state follows from its voice/video calls, else its questions, else from wait/park/process. */
    private int st(Agent a) {
        if (a.token == null) return NO_LOGIN;
        List<Call> cs = callsOf(a);
        if (cs.isEmpty()) cs = calls.values().stream().filter(c -> c.parties.contains(a)).collect(Collectors.toList());
        if (cs.isEmpty()) return a.idle;
        Call c = cs.get(cs.size() - 1);
        if (cs.size() > 1) return c.ringing != null ? DIAL_UNDER_HOLD : TALK_UNDER_HOLD;
        if (c.ringing != null) return c.ringing == a ? RINGING : DIALING;
        if (c.presider != null) return c.presider == a ? PRESIDE : JOIN;
        if (c.heldBy != null) return c.heldBy == a ? HOLDING : HELD;
        return TALKING;
    }

    private List<Call> callsOf(Agent a) {
        return calls.values().stream().filter(c -> !"Text".equals(c.type) && c.parties.contains(a)).collect(Collectors.toList());
    }

    private void control(HttpExchange ex) throws IOException {
        System.out.println("callcenter <- http " + ex.getRequestURI());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = "not found";
        int code = 404;
        synchronized (agents) {
            switch (ex.getRequestURI().getPath()) {
                case "/call": {
                    Agent b = find(1, q.get("to"), null, false);
                    if (b == null) {
                        code = 409;
                        body = "seat not waiting";
                        break;
                    }
                    Call c = call(q.get("from"), b, "Voice");
                    send(b, ring(c));
                    code = 200;
                    body = c.id;
                    break;
                }
                case "/hangup": {
                    Call c = calls.get(q.get("call"));
                    Object phone = c == null ? null : c.parties.stream().filter(p -> p instanceof String).findFirst().orElse(null);
                    if (phone != null) {
                        leave(c, phone);
                        code = 200;
                        body = "ok";
                    }
                    break;
                }
                case "/upload": {
                    Agent b = find(1, q.get("seat"), null, true);
                    if (b == null) break;
                    JsonObject m = msg("system"), data = new JsonObject();
                    data.addProperty("type", "uploadLog");
                    data.addProperty("url", q.get("url"));
                    data.addProperty("startTime", q.get("startTime"));
                    data.addProperty("endTime", q.get("endTime"));
                    m.add("data", data);
                    send(b, m);
                    code = 200;
                    body = "ok";
                    break;
                }
            }
        }
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject seat(String account) {
        for (JsonElement e : conf.getAsJsonArray("seats")) {
            if (e.getAsJsonObject().get("account").getAsString().equals(account)) return e.getAsJsonObject();
        }
        return null;
    }

    private void reply(Agent a, JsonObject m) {
        if (!m.has("state")) m.addProperty("state", st(a));
        send(a, m);
    }

    private void send(Agent a, JsonObject m) {
        if (a.ws != null && a.ws.isOpen()) a.ws.send(m.toString());
    }

    private String name(Object p) {
        return p instanceof Agent ? ((Agent) p).account : (String) p;
    }

    private static Object other(Call c, Object p) {
        for (Object o : c.parties) {
            if (o != p) return o;
        }
        return null;
    }

    private static JsonObject msg(String type) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        return m;
    }

    private static JsonObject err(JsonObject r, int code, String desc) {
        r.addProperty("errorCode", code);
        r.addProperty("desc", desc);
        return r;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }
}
