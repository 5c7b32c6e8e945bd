// Replacement for the app's server (the api/... paths the app calls): a small HTTP server on loopback that
// answers from the data files under stubs/server/data. The files are copied once to a working directory
// (system property server.work, default target/server-data), which takes the accounts, feedback and uploads.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AppServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer server;
    private static Path work;

    private AppServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("App server on http://127.0.0.1:" + port + "/ (data in " + work.toAbsolutePath() + ")");
    }

    /** Starts on loopback (0 = any free port), points server.url at it and returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        Path data = Paths.get(System.getProperty("server.data", "stubs/server/data"));
        work = Paths.get(System.getProperty("server.work", "target/server-data"));
        Files.createDirectories(work.resolve("uploads"));
        try (var files = Files.list(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = work.resolve(file.getFileName().toString());
                if (!Files.exists(target)) {
                    Files.copy(file, target);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AppServer::handle);
        server.start();
        int bound = server.getAddress().getPort();
        System.setProperty("server.url", "http://127.0.0.1:" + bound + "/");
        return bound;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/uploads/")) {
            Path file = work.resolve("uploads").resolve(Paths.get(path).getFileName().toString());
            send(exchange, Files.exists(file) ? 200 : 404, Files.exists(file) ? Files.readAllBytes(file) : new byte[0]);
            return;
        }
        JsonObject reply;
        try {
            reply = answer(path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (RuntimeException e) {
            reply = reply(500, "bad request: " + e.getMessage(), null);
        }
        send(exchange, reply == null ? 404 : 200, GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject answer(String path, String type, byte[] body) throws IOException {
        if ("/api/uploadImage".equals(path)) {
            return upload(type, body);
        }
        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/api/queryConfigByKey": {
                JsonElement config = read("config.json").getAsJsonObject().get(form.get("key"));
                if (config == null) {
                    return reply(1, "配置不存在", null);
                }
                JsonObject r = config.getAsJsonObject().deepCopy();
                r.addProperty("code", 200);
                r.addProperty("msg", "success");
                return r;
            }
            case "/api/doRegister": {
                JsonArray accounts = read("accounts.json").getAsJsonArray();
                if (find(accounts, form.get("username")) != null) {
                    return reply(1, "账号已存在", null);
                }
                JsonObject account = new JsonObject();
                account.addProperty("username", form.get("username"));
                account.addProperty("pwd", form.get("pwd"));
                account.addProperty("loginType", form.getOrDefault("loginType", "1"));
                account.addProperty("nickName", form.getOrDefault("nickName", form.get("username")));
                account.addProperty("isVip", 0);
                accounts.add(account);
                write("accounts.json", accounts);
                return reply(200, "注册成功", user(account));
            }
            case "/api/dologin": {
                JsonObject account = find(read("accounts.json").getAsJsonArray(), form.get("username"));
                if (account == null || !account.get("pwd").getAsString().equals(form.get("pwd"))) {
                    return reply(2, "账号或密码错误", null);
                }
                return reply(200, "登录成功", user(account));
            }
            case "/api/getPolicy": {
                JsonElement policy = read("policy.json").getAsJsonObject().get(form.get("umengid"));
                return policy == null ? reply(1, "没有隐私政策", null) : reply(200, "success", policy);
            }
            case "/api/saveContact": {
                JsonArray feedback = read("feedback.json").getAsJsonArray();
                feedback.add(GSON.toJsonTree(form));
                write("feedback.json", feedback);
                return reply(200, "提交成功", null);
            }
            default:
                return null;
        }
    }

    /** Stores the multipart part named "file" under uploads/ and answers its address. */
    private static JsonObject upload(String type, byte[] body) throws IOException {
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int part = latin.indexOf("name=\"file\"");
        if (part < 0) {
            return reply(1, "没有文件", null);
        }
        int start = latin.indexOf("\r\n\r\n", part) + 4;
        int end = latin.indexOf("\r\n" + boundary, start);
        String name = UUID.randomUUID() + ".img";
        Files.write(work.resolve("uploads").resolve(name), latin.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        JsonObject r = reply(200, "上传成功", null);
        r.addProperty("obj", System.getProperty("server.url") + "uploads/" + name);
        return r;
    }

    private static JsonObject user(JsonObject account) {
        JsonObject user = account.deepCopy();
        user.remove("pwd");
        return user;
    }

    private static JsonObject find(JsonArray accounts, String username) {
        for (JsonElement e : accounts) {
            if (e.getAsJsonObject().get("username").getAsString().equals(username)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject reply(int code, String msg, JsonElement obj) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        if (obj != null) {
            r.add("obj", obj);
        }
        return r;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(work.resolve(name)));
    }

    private static void write(String name, JsonElement value) throws IOException {
        Files.writeString(work.resolve(name), GSON.toJson(value));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 && bytes.length > 0 && bytes[0] == '{'
                ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
