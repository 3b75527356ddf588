/*
 * Runs an in-memory bot API over HTTP on the loopback address. handleApi checks the bearer token
 * (except for verify-token), merges query parameters into the JSON body, routes by the path after
 * /api/v1/bots/ under the instance lock, and answers {success, data} or an error code. Files reach
 * media sends in three steps: upload credentials, a PUT to /upload/KEY, and files/complete.
 * Updates from simulated messages and friend requests are queued for getUpdates, or, while a
 * webhook is set, POSTed outside the lock with v1 and v2 HMAC-SHA256 headers and queued again if
 * the webhook does not answer 2xx.
 */
package io.ralvelia.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the RalveLia Bot API server, for running the SDK here (the real server cannot be
 * had). It keeps everything in memory and serves only the endpoints that RalveLiaBotClient calls,
 * under {@code http://localhost:PORT/api/v1}, with every answer computed from the requests it got.
 * Uploads go to {@code /upload/KEY} on the same server. Not the platform's code.
 */
public final class StubBotApiServer {

    private static final String API = "/api/v1/bots/";
    private static final List<String> MEDIA = List.of("photo", "document", "video", "audio", "voice",
            "video_note", "animation", "sticker");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String token;
    private final ObjectNode bot;
    private HttpServer server;
    private ExecutorService executor;
    private String root;

    private long seq;
    private final Map<String, ObjectNode> messages = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private final Map<String, ObjectNode> uploads = new HashMap<>();
    private final Map<String, ObjectNode> files = new HashMap<>();
    private final Map<String, String> friendRequests = new LinkedHashMap<>();
    private final Map<String, JsonNode> commands = new HashMap<>();
    private final ObjectNode settings = mapper.createObjectNode();
    private final List<ObjectNode> queue = new ArrayList<>();
    private final List<ObjectNode> outbox = new ArrayList<>();
    private ObjectNode webhook;

    /** One chat: its virtual members in joining order and its bans with their reasons. */
    private static final class Chat {
        final Map<String, Long> members = new LinkedHashMap<>();
        final Map<String, String> banned = new HashMap<>();
    }

    /** A failure answered as {@code {"success":false,"code","message"}} with a 4xx status. */
    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private StubBotApiServer(String token) {
        this.token = token;
        this.bot = mapper.createObjectNode()
                .put("id", "bot-" + Integer.toHexString(token.hashCode()))
                .put("username", "stub_bot")
                .put("is_bot", true);
    }

    /** Starts the stand-in on localhost; port 0 takes any free one. */
    public static StubBotApiServer start(int port, String token) throws IOException {
        StubBotApiServer s = new StubBotApiServer(token);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/api/v1/", s::handleApi);
        s.server.createContext("/upload/", s::handleUpload);
        s.server.start();
        s.root = "http://localhost:" + s.server.getAddress().getPort();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(env("RALVELIA_STUB_PORT", "8081"));
        StubBotApiServer s = start(port, env("RALVELIA_BOT_TOKEN", "stub-bot-token"));
        System.out.println("RalveLia Bot API stand-in serving " + s.baseUrl()
                + " for the token in RALVELIA_BOT_TOKEN (default stub-bot-token)");
        for (String user : env("RALVELIA_STUB_FRIEND_REQUESTS", "").split(",")) {
            if (!user.isBlank()) {
                s.addFriendRequest(user.trim());
            }
        }
    }

    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    /** The API base that the SDK takes as its base URL. */
    public String baseUrl() {
        return root + "/api/v1";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A user asks to befriend the bot: a pending request and a friend_request update. */
    public String addFriendRequest(String userId) {
        String id;
        synchronized (this) {
            id = "f" + (++seq);
            friendRequests.put(id, userId);
            log("friend request " + id + " from " + userId);
            addUpdate("friend_request", mapper.createObjectNode().put("friendship_id", id).put("user_id", userId));
        }
        deliverOutbox();
        return id;
    }

    // ================== HTTP ==================

    private void handleApi(HttpExchange ex) throws IOException {
        try (ex) {
            ObjectNode res = mapper.createObjectNode();
            int status = 200;
            try {
                String path = ex.getRequestURI().getPath();
                String name = path.startsWith(API) ? path.substring(API.length()) : "";
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (!name.equals("verify-token") && !("Bearer " + token).equals(auth)) {
                    throw new ApiError(401, "UNAUTHORIZED", "missing or wrong bot token");
                }
                byte[] raw = ex.getRequestBody().readAllBytes();
                JsonNode body = raw.length == 0 ? mapper.createObjectNode() : parse(raw);
                body = query(ex.getRequestURI().getRawQuery(), body);
                JsonNode data;
                synchronized (this) {
                    data = route(name, body);
                }
                res.put("success", true).set("data", data);
            } catch (ApiError e) {
                status = e.status;
                res.put("success", false).put("code", e.code).put("message", e.getMessage());
            }
            deliverOutbox();
            send(ex, status, mapper.writeValueAsBytes(res));
        }
    }

    private JsonNode parse(byte[] raw) {
        try {
            JsonNode n = mapper.readTree(raw);
            if (n.isObject()) {
                return n;
            }
        } catch (IOException ignored) {
            // answered below
        }
        throw bad("the body must be a JSON object");
    }

    /** Query parameters join the body's fields, so GET endpoints read them the same way. */
    private JsonNode query(String raw, JsonNode body) {
        if (raw == null) {
            return body;
        }
        ObjectNode merged = ((ObjectNode) body).deepCopy();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                merged.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return merged;
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        try (ex) {
            String key = ex.getRequestURI().getPath().substring("/upload/".length());
            byte[] data = ex.getRequestBody().readAllBytes();
            int status;
            synchronized (this) {
                ObjectNode upload = uploads.get(key);
                if (!"PUT".equals(ex.getRequestMethod())) {
                    status = 405;
                } else if (upload == null) {
                    status = 404;
                } else {
                    upload.put("received", data.length);
                    log("upload " + key + " received " + data.length + " bytes");
                    status = 200;
                }
            }
            send(ex, status, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ================== Endpoints ==================

    private JsonNode route(String name, JsonNode b) {
        switch (name) {
            case "me":
                return bot;
            case "verify-token":
                if (!token.equals(b.path("token").asText())) {
                    throw new ApiError(401, "UNAUTHORIZED", "token is not valid");
                }
                return mapper.createObjectNode().put("valid", true).set("bot", bot);
            case "sendMessage":
                required(b, "text");
                return send(b, "text", b);
            case "sendDice": {
                ObjectNode dice = mapper.createObjectNode()
                        .put("emoji", b.path("emoji").asText("\uD83C\uDFB2"))
                        .put("value", ThreadLocalRandom.current().nextInt(1, 7));
                ((ObjectNode) b).remove("emoji");
                return send(b, "dice", ((ObjectNode) b).set("dice", dice));
            }
            case "sendPoll":
                required(b, "question");
                if (b.path("options").size() < 2) {
                    throw bad("a poll needs at least two options");
                }
                return send(b, "poll", b);
            case "sendContact":
                required(b, "phone_number");
                required(b, "first_name");
                return send(b, "contact", b);
            case "sendVenue":
                required(b, "title");
                coordinates(b);
                return send(b, "venue", b);
            case "sendLocation":
                coordinates(b);
                return send(b, "location", b);
            case "sendMediaGroup": {
                String chatId = required(b, "chat_id");
                if (!b.path("media").isArray() || b.path("media").isEmpty()) {
                    throw bad("media is required");
                }
                for (JsonNode item : b.get("media")) {
                    file(item);
                }
                ArrayNode sent = mapper.createArrayNode();
                for (JsonNode item : b.get("media")) {
                    sent.add(store(chatId, bot, item.path("type").asText("photo"), (ObjectNode) item, null));
                }
                return sent;
            }
            case "editMessage":
            case "editMessageReplyMarkup": {
                ObjectNode m = message(b);
                if (b.has("text")) {
                    m.set("text", b.get("text"));
                }
                if (b.has("reply_markup") || name.equals("editMessageReplyMarkup")) {
                    m.set("reply_markup", b.get("reply_markup"));
                }
                m.put("edit_date", now());
                log("message " + m.get("message_id").asText() + " edited: " + m.path("text").asText(""));
                return m.deepCopy();
            }
            case "deleteMessage": {
                String id = message(b).get("message_id").asText();
                messages.remove(id);
                log("message " + id + " deleted");
                return mapper.createObjectNode().put("message_id", id).put("deleted", true);
            }
            case "answerCallbackQuery":
                return answer(b, "callback_query_id");
            case "answerInlineQuery":
                return answer(b, "inline_query_id");
            case "getFriendRequests": {
                ArrayNode list = mapper.createArrayNode();
                friendRequests.forEach((id, user) -> list.addObject().put("friendship_id", id).put("user_id", user));
                return mapper.createObjectNode().set("friend_requests", list);
            }
            case "answerFriendRequest": {
                String id = required(b, "friendship_id");
                String action = required(b, "action");
                if (!action.equals("accept") && !action.equals("reject")) {
                    throw bad("action must be accept or reject");
                }
                String user = friendRequests.remove(id);
                if (user == null) {
                    throw notFound("no pending friend request " + id);
                }
                log("friend request " + id + " from " + user + ": " + action);
                return mapper.createObjectNode().put("friendship_id", id).put("user_id", user)
                        .put("status", action.equals("accept") ? "accepted" : "rejected");
            }
            case "setMyFriendRequestMode":
            case "setMyShortDescription":
            case "setMyDescription": {
                String field = name.equals("setMyFriendRequestMode") ? "friend_request_mode"
                        : name.equals("setMyDescription") ? "description" : "short_description";
                if (field.equals("friend_request_mode")) {
                    required(b, field);
                }
                settings.put(field, b.path(field).asText());
                return setting(field);
            }
            case "getMyFriendRequestMode":
                return setting("friend_request_mode");
            case "getMyShortDescription":
                return setting("short_description");
            case "getMyDescription":
                return setting("description");
            case "setMyCommands":
                if (!b.path("commands").isArray()) {
                    throw bad("commands is required");
                }
                commands.put(commandsKey(b), b.get("commands"));
                return mapper.createObjectNode().put("scope", b.path("scope").asText("default"))
                        .set("commands", b.get("commands"));
            case "getMyCommands":
                return commands.getOrDefault(commandsKey(b), mapper.createArrayNode());
            case "deleteMyCommands":
                return mapper.createObjectNode().put("deleted", commands.remove(commandsKey(b)) != null);
            case "simulateSendMessage":
                return simulate(b);
            case "listChatVirtualMembers": {
                Chat chat = chat(required(b, "chat_id"));
                int limit = b.path("limit").asInt(100);
                int offset = b.path("offset").asInt(0);
                ArrayNode members = mapper.createArrayNode();
                chat.members.entrySet().stream().skip(Math.max(0, offset)).limit(Math.max(0, limit))
                        .forEach(e -> members.addObject().put("user_id", e.getKey()).put("joined_at", e.getValue()));
                return mapper.createObjectNode().put("total", chat.members.size()).set("members", members);
            }
            case "kickChatMember":
            case "banChatMember":
            case "unbanChatMember":
                return moderate(name, b);
            case "setWebhook": {
                String url = required(b, "url");
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    throw bad("url must be http or https");
                }
                webhook = ((ObjectNode) b).deepCopy();
                log("webhook set to " + url);
                return webhookInfo();
            }
            case "getWebhookInfo":
                return webhookInfo();
            case "deleteWebhook":
                webhook = null;
                log("webhook deleted");
                return webhookInfo();
            case "getUpdates":
                return updates(b);
            case "files/upload-credentials":
                return credentials(b);
            case "files/complete":
                return complete(b);
            default:
                String kind = name.replaceFirst("^send", "").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
                if (name.startsWith("send") && MEDIA.contains(kind)) {
                    file(b);
                    return send(b, kind, b);
                }
                throw notFound("unknown method " + name);
        }
    }

    private static ApiError bad(String message) {
        return new ApiError(400, "BAD_REQUEST", message);
    }

    private static ApiError notFound(String message) {
        return new ApiError(404, "NOT_FOUND", message);
    }

    private static String required(JsonNode b, String field) {
        JsonNode v = b.get(field);
        if (v == null || v.isNull() || v.asText().isBlank()) {
            throw bad(field + " is required");
        }
        return v.asText();
    }

    private static void coordinates(JsonNode b) {
        double lat = b.path("latitude").asDouble(Double.NaN);
        double lon = b.path("longitude").asDouble(Double.NaN);
        if (!(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180)) {
            throw bad("latitude and longitude are required and must be valid coordinates");
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static void log(String line) {
        System.out.println("[stub] " + line);
    }

    private Chat chat(String id) {
        return chats.computeIfAbsent(id, k -> new Chat());
    }

    private ObjectNode setting(String field) {
        return mapper.createObjectNode().set(field, settings.get(field));
    }

    private static String commandsKey(JsonNode b) {
        return b.path("scope").asText("default") + "|" + b.path("language_code").asText("");
    }

    /** A send call of the bot: the body's content, less the routing fields, becomes the message. */
    private ObjectNode send(JsonNode b, String type, JsonNode content) {
        String chatId = required(b, "chat_id");
        String reply = b.path("reply_to_message_id").asText("");
        ObjectNode c = ((ObjectNode) content).deepCopy();
        c.remove(List.of("chat_id", "reply_to_message_id"));
        return store(chatId, bot, type, c, reply.isBlank() ? null : reply);
    }

    private ObjectNode store(String chatId, JsonNode from, String type, ObjectNode content, String replyTo) {
        ObjectNode target = replyTo == null ? null : messages.get(replyTo);
        if (replyTo != null && (target == null || !chatId.equals(target.path("chat").path("id").asText()))) {
            throw bad("reply_to_message_id " + replyTo + " is not a message of chat " + chatId);
        }
        chat(chatId);
        String id = "m" + (++seq);
        ObjectNode m = mapper.createObjectNode().put("message_id", id);
        m.putObject("chat").put("id", chatId).put("type", "group");
        m.set("from", from);
        m.put("date", now()).put("type", type);
        m.setAll(content);
        if (replyTo != null) {
            m.put("reply_to_message_id", replyTo);
        }
        messages.put(id, m);
        log("message " + id + " stored in chat " + chatId + " from " + from.path("id").asText() + " ("
                + type + (replyTo == null ? "" : ", reply to " + replyTo) + "): " + m.path("text").asText(""));
        return m.deepCopy();
    }

    /** The media send calls take only a file that was uploaded and completed. */
    private void file(JsonNode b) {
        String fileId = required(b, "file_id");
        if (!files.containsKey(fileId)) {
            throw bad("file_id " + fileId + " is not an uploaded file");
        }
    }

    private ObjectNode message(JsonNode b) {
        String id = required(b, "message_id");
        ObjectNode m = messages.get(id);
        if (m == null) {
            throw notFound("no message " + id);
        }
        return m;
    }

    private JsonNode answer(JsonNode b, String idField) {
        required(b, idField);
        log("answered " + idField.replace("_id", "") + " " + b.get(idField).asText());
        return b;
    }

    private JsonNode simulate(JsonNode b) {
        String chatId = required(b, "chat_id");
        String user = required(b, "virtual_user_id");
        required(b, "text");
        Chat chat = chat(chatId);
        if (chat.banned.containsKey(user)) {
            throw new ApiError(403, "FORBIDDEN", user + " is banned from chat " + chatId);
        }
        chat.members.putIfAbsent(user, now());
        String reply = b.path("reply_to_message_id").asText("");
        ObjectNode content = mapper.createObjectNode().put("text", b.get("text").asText());
        ObjectNode from = mapper.createObjectNode().put("id", user).put("is_bot", false);
        ObjectNode m = store(chatId, from, b.path("type").asText("text"), content, reply.isBlank() ? null : reply);
        addUpdate("message", m);
        return m;
    }

    private JsonNode moderate(String name, JsonNode b) {
        String chatId = required(b, "chat_id");
        String user = required(b, "user_id");
        Chat chat = chat(chatId);
        ObjectNode res = mapper.createObjectNode().put("chat_id", chatId).put("user_id", user);
        if (name.equals("kickChatMember")) {
            if (chat.members.remove(user) == null) {
                throw notFound(user + " is not a member of chat " + chatId);
            }
            res.put("status", "kicked");
        } else if (name.equals("banChatMember")) {
            chat.members.remove(user);
            chat.banned.put(user, b.path("reason").asText(""));
            res.put("status", "banned").put("reason", chat.banned.get(user));
        } else {
            res.put("status", chat.banned.remove(user) != null ? "unbanned" : "not_banned");
        }
        log(name + " " + user + " in chat " + chatId + ": " + res.get("status").asText());
        return res;
    }

    private ObjectNode webhookInfo() {
        ObjectNode info = mapper.createObjectNode().put("url", webhook == null ? "" : webhook.get("url").asText());
        info.set("allowed_updates", webhook == null ? mapper.createArrayNode() : webhook.get("allowed_updates"));
        return info.put("pending_update_count", queue.size());
    }

    // ================== Updates ==================

    private static boolean allowed(JsonNode types, String type) {
        if (types == null || !types.isArray() || types.isEmpty()) {
            return true;
        }
        for (JsonNode t : types) {
            if (t.asText().equals(type)) {
                return true;
            }
        }
        return false;
    }

    private void addUpdate(String type, JsonNode payload) {
        ObjectNode u = mapper.createObjectNode().put("update_id", UUID.randomUUID().toString())
                .put("update_seq", ++seq).put("type", type).put("bot_id", bot.get("id").asText());
        u.set(type, payload);
        u.put("date", now());
        if (webhook != null && allowed(webhook.get("allowed_updates"), type)) {
            outbox.add(u);
        } else {
            queue.add(u);
            log("update " + u.get("update_seq") + " (" + type + ") queued");
            notifyAll();
        }
    }

    private JsonNode updates(JsonNode b) {
        if (webhook != null) {
            throw new ApiError(409, "CONFLICT", "getUpdates is not available while a webhook is set");
        }
        long offset = b.path("offset").asLong(0);
        queue.removeIf(u -> u.get("update_seq").asLong() < offset);
        long deadline = System.currentTimeMillis() + Math.min(50, b.path("timeout").asInt(0)) * 1000L;
        ArrayNode out = mapper.createArrayNode();
        while (true) {
            for (ObjectNode u : queue) {
                if (out.size() < Math.max(1, b.path("limit").asInt(100))
                        && allowed(b.get("allowed_updates"), u.get("type").asText())) {
                    out.add(u);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!out.isEmpty() || left <= 0 || webhook != null) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        out.forEach(u -> log("update " + u.get("update_seq") + " delivered by getUpdates"));
        return mapper.createObjectNode().set("updates", out);
    }

    /** POSTs the updates made for the webhook, signed, outside the lock: a handler may call back. */
    private void deliverOutbox() {
        List<ObjectNode> batch;
        String url;
        String secret;
        synchronized (this) {
            if (outbox.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(outbox);
            outbox.clear();
            url = webhook == null ? null : webhook.get("url").asText();
            secret = webhook == null ? "" : webhook.path("secret_token").asText("");
        }
        for (ObjectNode u : batch) {
            int status = 0;
            try {
                byte[] body = mapper.writeValueAsBytes(u);
                String ts = Long.toString(now());
                HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "application/json")
                        .header("X-RalveLia-Signature", "sha256=" + hmac(secret, body))
                        .header("X-RalveLia-Timestamp", ts)
                        .header("X-RalveLia-Signature-V2", "sha256=" + hmac(secret, (ts + ".").getBytes(StandardCharsets.UTF_8), body))
                        .header("X-RalveLia-Update-Id", u.get("update_id").asText())
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
                status = http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
            } catch (Exception e) {
                log("webhook delivery failed: " + e);
            }
            synchronized (this) {
                if (status / 100 == 2) {
                    log("update " + u.get("update_seq") + " delivered to " + url + " (" + status + ")");
                } else {
                    queue.add(u);
                    log("update " + u.get("update_seq") + " queued: the webhook answered " + status);
                    notifyAll();
                }
            }
        }
    }

    private static String hmac(String secret, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return HexFormat.of().formatHex(mac.doFinal());
    }

    // ================== Uploads ==================

    private JsonNode credentials(JsonNode b) {
        String fileName = required(b, "fileName");
        if (b.path("fileSize").asLong(0) <= 0) {
            throw bad("fileSize must be positive");
        }
        String type = b.path("fileType").asText("");
        if (type.isBlank()) {
            String guessed = URLConnection.guessContentTypeFromName(fileName);
            type = guessed == null ? "application/octet-stream" : guessed;
        }
        String key = "upload-" + (++seq) + "-" + UUID.randomUUID();
        uploads.put(key, mapper.createObjectNode().put("fileName", fileName)
                .put("fileSize", b.get("fileSize").asLong()).put("fileType", type));
        return mapper.createObjectNode().put("key", key).put("uploadUrl", root + "/upload/" + key)
                .put("method", "PUT").put("contentType", type);
    }

    private JsonNode complete(JsonNode b) {
        String key = required(b, "key");
        ObjectNode upload = uploads.get(key);
        if (upload == null) {
            throw notFound("no upload " + key);
        }
        if (!upload.has("received") || upload.get("received").asLong() != b.path("fileSize").asLong(-1)) {
            throw bad("the bytes of " + key + " have not arrived with the size given");
        }
        String id = "file-" + (++seq);
        ObjectNode file = mapper.createObjectNode().put("id", id).put("key", key)
                .put("fileName", b.path("fileName").asText(upload.get("fileName").asText()))
                .put("fileSize", upload.get("received").asLong())
                .put("fileType", b.path("fileType").asText(upload.get("fileType").asText()));
        files.put(id, file);
        log("file " + id + " completed from " + key);
        return file;
    }
}
