// Stand-in for the business API server: a small working replacement on the JDK's HTTP server, bound to
// 127.0.0.1. It answers customer lookups from a data file (customers.json), stores the call records and
// call logs it is sent, returns the records per phone, serves avatar files, and prints every request.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ApiServer {

    private final HttpServer server;
    private final File dataDir;
    private final String token;
    private final JsonArray customers;
    private final List<JsonObject> records = new ArrayList<>();
    private final List<JsonObject> logs = new ArrayList<>();

    /**
     * @param port    0 picks a free port
     * @param dataDir folder with customers.json and the avatar files
     * @param token   the authorization the customer, record and file calls must carry
     */
    public ApiServer(int port, File dataDir, String token) throws IOException {
        this.dataDir = dataDir;
        this.token = token;
        customers = JsonParser.parseString(Files.readString(new File(dataDir, "customers.json").toPath())).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.getInteger("stubs.api.port", 8090),
                new File(System.getProperty("stubs.api.data", "stubs/data")), System.getProperty("stubs.api.token", "token"));
        server.start();
        System.out.println("[api] listening on " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The call logs received so far, each {"requestId", "log"}.
     */
    public synchronized List<JsonObject> logs() {
        return new ArrayList<>(logs);
    }

    /**
     * The call records stored for a customer's phone.
     */
    public synchronized JsonArray records(String phone) {
        JsonArray found = new JsonArray();
        for (JsonObject record : records) {
            if (phone != null && phone.equals(string(record, "customerMobile"))) {
                found.add(record);
            }
        }
        return found;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[api] " + exchange.getRequestMethod() + " " + path + " authorization=" + auth
                + " env=" + exchange.getRequestHeaders().getFirst("env") + " " + body);
        if (path.equals("/call/log/add")) {
            logs.add(JsonParser.parseString(body).getAsJsonObject());
            reply(exchange, 200, data(new JsonObject()));
        } else if (!token.equals(auth)) {
            reply(exchange, 401, msg("未授权"));
        } else if (path.startsWith("/files/")) {
            File file = new File(dataDir, path.substring("/files/".length()));
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, msg("文件不存在"));
            }
        } else if (path.equals("/call/customer/info")) {
            reply(exchange, 200, data(page(findCustomers(JsonParser.parseString(body).getAsJsonObject()))));
        } else if (path.equals("/call/record/add")) {
            records.add(JsonParser.parseString(body).getAsJsonObject());
            reply(exchange, 200, data(new JsonObject()));
        } else if (path.equals("/call/record/list")) {
            reply(exchange, 200, data(page(records(string(JsonParser.parseString(body).getAsJsonObject(), "phone")))));
        } else {
            reply(exchange, 404, msg("接口不存在"));
        }
    }

    /**
     * By customerId when given, else by phone (the customer's phone or one of its phones).
     */
    private JsonArray findCustomers(JsonObject query) {
        String customerId = string(query, "customerId");
        String phone = string(query, "phone");
        JsonArray found = new JsonArray();
        for (JsonElement element : customers) {
            JsonObject customer = element.getAsJsonObject();
            boolean match = customerId != null ? customerId.equals(string(customer, "customerId"))
                    : phone != null && (phone.equals(string(customer, "phone"))
                    || customer.has("phones") && customer.getAsJsonArray("phones").contains(new JsonPrimitive(phone)));
            if (match) {
                JsonObject copy = customer.deepCopy();
                String img = string(customer, "customerImgUrl");
                if (img != null) {
                    copy.addProperty("customerImgUrl", baseUrl() + "files/" + img);
                }
                found.add(copy);
            }
        }
        return found;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }

    private static JsonObject page(JsonArray content) {
        JsonObject page = new JsonObject();
        page.add("content", content);
        page.addProperty("totalElements", content.size());
        return page;
    }

    private static JsonObject data(JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", 200);
        json.add("data", data);
        return json;
    }

    private static JsonObject msg(String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("msg", msg);
        return json;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
