/*
 * Wraps a bot HTTP JSON API behind one client. Each public call builds an ordered map body or a
 * query string from its parameter object and passes it to request(). request() sends it to baseUrl
 * with a bearer token over the shared HttpClient. parseResponse() then checks the JSON success
 * flag and unwraps the data envelope, and some calls map the result to a typed model through as().
 * Uploads run in three steps: credentials first, then a raw PUT of the bytes, then completion. The
 * *FromFile helpers chain an upload into a media send. Builder collects the configuration, and the
 * constructor validates it and fills defaults.
 */
package io.ralvelia.botsdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvelia.botsdk.internal.JsonMappers;
import io.ralvelia.botsdk.model.AnswerCallbackQueryParams;
import io.ralvelia.botsdk.model.AnswerFriendRequestParams;
import io.ralvelia.botsdk.model.AnswerInlineQueryParams;
import io.ralvelia.botsdk.model.BanChatMemberParams;
import io.ralvelia.botsdk.model.CompleteUploadParams;
import io.ralvelia.botsdk.model.CompletedUpload;
import io.ralvelia.botsdk.model.DeleteMessageParams;
import io.ralvelia.botsdk.model.EditMessageParams;
import io.ralvelia.botsdk.model.EditMessageReplyMarkupParams;
import io.ralvelia.botsdk.model.GetFriendRequestsResult;
import io.ralvelia.botsdk.model.GetUpdatesParams;
import io.ralvelia.botsdk.model.GetUpdatesResult;
import io.ralvelia.botsdk.model.IssueUploadCredentialsParams;
import io.ralvelia.botsdk.model.KickChatMemberParams;
import io.ralvelia.botsdk.model.ListChatVirtualMembersResult;
import io.ralvelia.botsdk.model.SendContactParams;
import io.ralvelia.botsdk.model.SendDiceParams;
import io.ralvelia.botsdk.model.SendLocationParams;
import io.ralvelia.botsdk.model.SendMediaParams;
import io.ralvelia.botsdk.model.SendMessageParams;
import io.ralvelia.botsdk.model.SendPollParams;
import io.ralvelia.botsdk.model.SendVenueParams;
import io.ralvelia.botsdk.model.SetWebhookParams;
import io.ralvelia.botsdk.model.SimulateSendMessageParams;
import io.ralvelia.botsdk.model.UploadCredentials;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RalveLia Bot SDK 的唯一入口:Java 版本 OpenAPI 门面。
 *
 * <p>Bot 身份：{@link #getMe()} · {@link #verifyToken()}。</p>
 *
 * <p>消息发送：{@link #sendMessage(SendMessageParams)} ·
 * {@link #sendPhoto}/{@link #sendDocument}/{@link #sendVideo}/{@link #sendAudio}/
 * {@link #sendVoice}/{@link #sendVideoNote}/{@link #sendAnimation} · {@link #sendSticker(SendMediaParams)} ·
 * {@link #sendDice} · {@link #sendPoll} · {@link #sendContact} · {@link #sendVenue} ·
 * {@link #sendMediaGroup(Map)} · {@link #sendLocation} · {@link #editMessage}/{@link #editMessageReplyMarkup}。</p>
 *
 * <p>回调与邀请：{@link #answerCallbackQuery} · {@link #answerInlineQuery} ·
 * {@link #answerFriendRequest} · {@link #setMyFriendRequestMode}/{@link #getMyFriendRequestMode} ·
 * {@link #getFriendRequests} · {@link #setMyCommands}/{@link #getMyCommands}/{@link #deleteMyCommands} ·
 * {@link #setMyShortDescription}/{@link #getMyShortDescription} ·
 * {@link #setMyDescription}/{@link #getMyDescription} ·
 * {@link #kickChatMember} · {@link #banChatMember} · {@link #unbanChatMember} ·
 * {@link #deleteMessage} · {@link #simulateSendMessage} ·
 * {@link #listChatVirtualMembers(String)}。</p>
 *
 * <p>Webhook 与 Updates：{@link #setWebhook} · {@link #deleteWebhook} ·
 * {@link #getWebhookInfo} · {@link #getUpdates(GetUpdatesParams)}（长轮询）。</p>
 *
 * <p>文件上传三段式：{@link #uploadFile(Path, String)} 与底层的
 * {@link #issueUploadCredentials} / {@link #completeUpload}。本地文件直接发送走
 * {@link #sendPhotoFromFile} / {@link #sendDocumentFromFile}。</p>
 *
 * <h2>线程安全</h2>
 *
 * <p>{@link HttpClient} 与 {@link ObjectMapper} 都是线程安全的，
 * 多个线程共享同一个 {@link RalveLiaBotClient} 实例是推荐做法。</p>
 */
public class RalveLiaBotClient {

    /**
     * 代码中的默认后端地址（占位符，务必使用前通过 {@code RALVELIA_API_BASE} 或
     * {@link Builder#baseUrl(String)} 显式覆盖）。详见 {@link #DEFAULT_BASE}。
     */
    private static final String PLACEHOLDER_BASE = "https://api.ralvelia.example/api/v1";

    /**
     * 默认后端根地址。优先读取环境变量 {@code RALVELIA_API_BASE}（方便 CI / 容器化部署
     * 时不必入参）；未设置时回落到占位符，构造客户端时会打印警告。
     */
    private static final String DEFAULT_BASE = resolveDefaultBase();

    /**
     * Trimmed bot token, sent as a Bearer header on authenticated calls and in the body of
     * verifyToken.
     */
    private final String token;

    /**
     * Root URL with all trailing slashes removed, so resolve() can always prepend exactly one
     * slash to a path.
     */
    private final String baseUrl;

    /**
     * Default per-request timeout (30 seconds unless set); getUpdates replaces it for its own
     * call.
     */
    private final Duration timeout;

    /**
     * Used both for API calls and for the upload PUT in putToS3, so a custom client's settings
     * apply to both.
     */
    private final HttpClient httpClient;

    /**
     * Serializes request maps and parses every response body, including the empty-object
     * fallbacks.
     */
    private final ObjectMapper mapper;

    /**
     * 解析默认 API base：环境变量优先，否则占位符。
     */
    private static String resolveDefaultBase() {
        // Read once, when the class is initialised. Changing RALVELIA_API_BASE after the class has
        // loaded does not affect DEFAULT_BASE.
        String env = System.getenv("RALVELIA_API_BASE");
        if (env != null && !env.isBlank()) {
            return env.replaceAll("/+$", "");
        }
        return PLACEHOLDER_BASE;
    }

    /**
     * Precondition: the token must be non-blank, otherwise construction fails with
     * IllegalArgumentException rather than RalveLiaApiException.
     */
    private RalveLiaBotClient(Builder b) {
        if (b.token == null || b.token.isBlank()) {
            throw new IllegalArgumentException("token is required");
        }
        // Surrounding whitespace is dropped, so " abc " is stored and sent as "abc".
        this.token = b.token.trim();
        // A null or blank builder value falls back to DEFAULT_BASE; slashes are stripped here too,
        // because a builder value is not normalised anywhere else.
        this.baseUrl = (b.baseUrl == null || b.baseUrl.isBlank() ? DEFAULT_BASE : b.baseUrl)
                .replaceAll("/+$", "");
        this.timeout = b.timeout == null ? Duration.ofSeconds(30) : b.timeout;
        // A caller-supplied HttpClient is used unchanged, so the 15-second connect timeout applies
        // only to the default client.
        this.httpClient = b.httpClient != null
                ? b.httpClient
                : HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
        this.mapper = b.mapper != null ? b.mapper : JsonMappers.shared();
        // 如果解析到的 baseUrl 仍是占位符（开发者没设 env 也没显式 builder.baseUrl），
        // 打印警告，提醒使用前必须配置正确的地址。
        if (this.baseUrl.equals(PLACEHOLDER_BASE.replaceAll("/+$", ""))) {
            // Only a warning: construction still succeeds and later requests go to the placeholder
            // host.
            System.err.println(
                    "[RalveLiaBotClient] using placeholder baseUrl \"" + this.baseUrl
                            + "\"; set env RALVELIA_API_BASE or builder.baseUrl(...) "
                            + "explicitly before calling the API");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getToken() {
        return token;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Adds a leading slash when missing, so "bots/me" and "/bots/me" both become baseUrl +
     * "/bots/me"; any query string is passed through verbatim, so callers must encode values
     * first.
     */
    private URI resolve(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return URI.create(baseUrl + p);
    }

    /** 执行 JSON 请求，自动解包 OpenAPI `data` 包装。 */
    private JsonNode request(String method, String path, Object body, boolean withAuth) {
        return request(method, path, body, withAuth, null);
    }

    /** 内部带自定义超时的请求（getUpdates 等长轮询用）。 */
    private JsonNode request(String method, String path, Object body, boolean withAuth,
                              Duration perCallTimeout) {
        // A per-call timeout, when given, replaces the client default for this request only; the
        // Accept header asks for JSON on every call.
        HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(resolve(path))
                .timeout(perCallTimeout != null ? perCallTimeout : timeout)
                .header("Accept", "application/json");
        // Only verifyToken passes false here, because it sends the token in the body instead.
        if (withAuth) {
            rb.header("Authorization", "Bearer " + token);
        }
        // A body is ignored for GET and HEAD; for other methods even an empty map is serialized,
        // giving the JSON body "{}".
        if (body != null && !"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            String json;
            try {
                json = mapper.writeValueAsString(body);
            } catch (Exception e) {
                // Serialization failures surface as RalveLiaApiException, so callers handle one
                // exception type for all client errors.
                throw new RalveLiaApiException("Failed to serialize request body", e);
            }
            HttpRequest.BodyPublisher publisher =
                    HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8);
            rb.header("Content-Type", "application/json").method(method.toUpperCase(), publisher);
        } else {
            // GET, HEAD and body-less calls still go through method() so the verb is set
            // consistently in upper case.
            rb.method(method.toUpperCase(), HttpRequest.BodyPublishers.noBody());
        }

        HttpResponse<String> res;
        try {
            // Blocks until the response arrives or the timeout fires; the HTTP status alone never
            // fails the call, because parseResponse decides from the JSON success field.
            res = httpClient.send(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RalveLiaApiException("HTTP request failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by catching InterruptedException, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RalveLiaApiException("HTTP request interrupted", e);
        }
        return parseResponse(res);
    }

    private JsonNode parseResponse(HttpResponse<String> res) {
        // A null or empty body becomes an empty JSON object, which has no success field, so the
        // call fails below with "Request failed".
        String text = res.body() == null ? "" : res.body();
        JsonNode root;
        try {
            root = text.isEmpty() ? mapper.createObjectNode() : mapper.readTree(text);
        } catch (Exception e) {
            throw new RalveLiaApiException(
                    "Invalid JSON response (status=" + res.statusCode() + ")",
                    res.statusCode(), null, text);
        }
        // A missing or non-boolean success field counts as false, so only an explicit true lets
        // the call succeed.
        boolean ok = root.path("success").asBoolean(false);
        if (!ok) {
            // When the message is absent the generic "Request failed" text is used; the raw body
            // text is kept in the exception for diagnosis.
            String msg = root.path("message").asText("Request failed");
            // The code stays null when the server sends none, so callers must not assume
            // RalveLiaApiException always carries an error code.
            String code = root.has("code") ? root.get("code").asText() : null;
            throw new RalveLiaApiException(msg, res.statusCode(), code, text);
        }
        // 兼容双包装 `{ success, data: { success, data } }` 与单包装
        JsonNode data = root.get("data");
        if (data != null && data.isObject()
                && data.has("success")
                && data.has("data")
                && data.size() <= 5) {
            JsonNode inner = data.get("data");
            // If the inner data is null or absent, the outer data object itself is returned
            // instead of null.
            if (inner != null && !inner.isMissingNode() && !inner.isNull()) {
                return inner;
            }
        }
        // A missing data field yields an empty object, so callers always receive a non-null node.
        return data == null ? mapper.createObjectNode() : data;
    }

    /**
     * Converts an already-unwrapped node into the requested model type with the configured mapper.
     */
    private <T> T as(JsonNode node, Class<T> clazz) {
        try {
            return mapper.treeToValue(node, clazz);
        } catch (Exception e) {
            // Mapping failures are wrapped, so every error from this client reaches callers as
            // RalveLiaApiException.
            throw new RalveLiaApiException("Failed to deserialize response", e);
        }
    }

    // ================== Bot 身份 ==================

    public JsonNode getMe() {
        // Authenticated GET; the unwrapped data node is returned as raw JSON.
        return request("GET", "/bots/me", null, true);
    }

    /**
     * Sends the token in the JSON body without an Authorization header, so it can check a token
     * whose header auth would fail.
     */
    public JsonNode verifyToken() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("token", token);
        return request("POST", "/bots/verify-token", body, false);
    }

    // ================== 消息发送 ==================

    public JsonNode sendMessage(SendMessageParams p) {
        // chat_id and text are always put, even when null; reply_to_message_id is omitted when
        // blank and reply_markup when null.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("text", p.getText());
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        if (p.getReplyMarkup() != null) {
            body.put("reply_markup", p.getReplyMarkup());
        }
        return request("POST", "/bots/sendMessage", body, true);
    }

    /**
     * Convenience overload that builds the parameter object and takes the same path as the full
     * version.
     */
    public JsonNode sendMessage(String chatId, String text) {
        return sendMessage(new SendMessageParams(chatId, text));
    }

    /**
     * 列出 Virtual Bot 在指定聊天里被识别的所有虚人成员（可分页）。
     */
    public ListChatVirtualMembersResult listChatVirtualMembers(String chatId, Integer limit, Integer offset) {
        // chatId is URL-encoded into the query and must be non-null, because URLEncoder.encode
        // rejects null.
        StringBuilder path = new StringBuilder("/bots/listChatVirtualMembers?chat_id=").append(urlEncode(chatId));
        // limit and offset are appended only when non-null; integers need no encoding.
        if (limit != null) {
            path.append("&limit=").append(limit);
        }
        if (offset != null) {
            path.append("&offset=").append(offset);
        }
        JsonNode node = request("GET", path.toString(), null, true);
        return as(node, ListChatVirtualMembersResult.class);
    }

    /** 便捷重载：不分页参数。 */
    public ListChatVirtualMembersResult listChatVirtualMembers(String chatId) {
        // Passes null for both paging values, so neither appears in the query string.
        return listChatVirtualMembers(chatId, null, null);
    }

    /**
     * The type defaults to "text" when null; text is always put, even when null.
     */
    public JsonNode simulateSendMessage(SimulateSendMessageParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("virtual_user_id", p.getVirtualUserId());
        body.put("type", p.getType() == null ? "text" : p.getType());
        body.put("text", p.getText());
        // Unlike the other send methods, a blank reply id is still sent here; only null omits it.
        if (p.getReplyToMessageId() != null) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        return request("POST", "/bots/simulateSendMessage", body, true);
    }

    public JsonNode setWebhook(SetWebhookParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("url", p.getUrl());
        // A null secret is sent as an empty string; the allowed_updates and allowed_ips lists are
        // forwarded as given, including null.
        body.put("secret_token", p.getSecretToken() == null ? "" : p.getSecretToken());
        body.put("allowed_updates", p.getAllowedUpdates());
        body.put("allowed_ips", p.getAllowedIps());
        return request("POST", "/bots/setWebhook", body, true);
    }

    /**
     * 删除 Bot 当前绑定的 Webhook。
     */
    public JsonNode deleteWebhook() {
        // Passes an empty map rather than null, so a POST with the body "{}" and a JSON content
        // type is sent.
        return request("POST", "/bots/deleteWebhook", new LinkedHashMap<>(), true);
    }

    /** 查询当前 Webhook 配置。 */
    public JsonNode getWebhookInfo() {
        // Plain authenticated GET; the configuration comes back as raw JSON.
        return request("GET", "/bots/getWebhookInfo", null, true);
    }

    /**
     * 长轮询拉取 update。
     *
     * <p>HTTP 客户端超时自动设为 timeout + 5s 余量。</p>
     */
    public GetUpdatesResult getUpdates(GetUpdatesParams params) {
        // A null argument is replaced with a default parameter object, so callers may pass null
        // for default polling.
        if (params == null) {
            params = new GetUpdatesParams();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("offset", params.getOffset());
        body.put("limit", params.getLimit());
        body.put("timeout", params.getTimeoutSeconds());
        body.put("allowed_updates", params.getAllowedUpdates());

        // Adds a 5-second margin over the long-poll wait, so a 30-second poll gets a 35-second
        // HTTP timeout and the server can hold the request for its full window before the client
        // gives up.
        Duration httpTimeout = Duration.ofSeconds(params.getTimeoutSeconds() + 5L);
        JsonNode node = request("POST", "/bots/getUpdates", body, true, httpTimeout);
        return as(node, GetUpdatesResult.class);
    }

    // ================== Bot Command + Profile ==================

    public JsonNode setMyCommands(Map<String, Object> body) {
        // The caller's map is serialized as-is; no field names are checked or added here.
        return request("POST", "/bots/setMyCommands", body, true);
    }

    /**
     * The first flag puts "?" before the first parameter and "&" before later ones. With both set
     * the path becomes "/bots/getMyCommands?scope=x&language_code=en"; blank or null values are
     * skipped entirely.
     */
    public JsonNode getMyCommands(String scope, String languageCode) {
        StringBuilder path = new StringBuilder("/bots/getMyCommands");
        boolean first = true;
        if (scope != null && !scope.isBlank()) {
            path.append(first ? "?" : "&").append("scope=").append(urlEncode(scope));
            first = false;
        }
        if (languageCode != null && !languageCode.isBlank()) {
            path.append(first ? "?" : "&").append("language_code=").append(urlEncode(languageCode));
        }
        return request("GET", path.toString(), null, true);
    }

    public JsonNode deleteMyCommands(Map<String, Object> body) {
        // Like setMyCommands, the body map is forwarded unchanged.
        return request("POST", "/bots/deleteMyCommands", body, true);
    }

    public JsonNode setMyShortDescription(String shortDescription) {
        Map<String, Object> body = new LinkedHashMap<>();
        // A null argument is sent as an empty string, so the field is always present.
        body.put("short_description", shortDescription == null ? "" : shortDescription);
        return request("POST", "/bots/setMyShortDescription", body, true);
    }

    public JsonNode getMyShortDescription() {
        return request("GET", "/bots/getMyShortDescription", null, true);
    }

    public JsonNode setMyDescription(String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Same null-to-empty-string rule as setMyShortDescription.
        body.put("description", description == null ? "" : description);
        return request("POST", "/bots/setMyDescription", body, true);
    }

    public JsonNode getMyDescription() {
        return request("GET", "/bots/getMyDescription", null, true);
    }

    /** 极简 URL 编码（query 参数用）。 */
    private static String urlEncode(String s) {
        // URLEncoder uses form encoding, which turns spaces into "+". A literal plus is already
        // escaped to "%2B", so replacing "+" touches only spaces: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public JsonNode sendPhoto(SendMediaParams p) {
        // The seven media methods differ only in endpoint path; all share the body rules in
        // sendMediaShared.
        return sendMediaShared("/bots/sendPhoto", p);
    }

    public JsonNode sendDocument(SendMediaParams p) {
        return sendMediaShared("/bots/sendDocument", p);
    }

    public JsonNode sendVideo(SendMediaParams p) {
        return sendMediaShared("/bots/sendVideo", p);
    }

    public JsonNode sendAudio(SendMediaParams p) {
        return sendMediaShared("/bots/sendAudio", p);
    }

    public JsonNode sendVoice(SendMediaParams p) {
        return sendMediaShared("/bots/sendVoice", p);
    }

    public JsonNode sendVideoNote(SendMediaParams p) {
        return sendMediaShared("/bots/sendVideoNote", p);
    }

    public JsonNode sendAnimation(SendMediaParams p) {
        return sendMediaShared("/bots/sendAnimation", p);
    }

    public JsonNode sendSticker(SendMediaParams p) {
        // Built separately from sendMediaShared: no caption, duration, performer or title are
        // sent, only chat, file, size, thumbnail and reply fields.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("file_id", p.getFileId());
        // Width and height are sent only when positive, so 0 or negative values are dropped.
        if (p.getWidth() != null && p.getWidth() > 0) {
            body.put("width", p.getWidth());
        }
        if (p.getHeight() != null && p.getHeight() > 0) {
            body.put("height", p.getHeight());
        }
        if (p.getThumbnailUrl() != null && !p.getThumbnailUrl().isBlank()) {
            body.put("thumbnail_url", p.getThumbnailUrl());
        }
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        return request("POST", "/bots/sendSticker", body, true);
    }

    public JsonNode sendDice(SendDiceParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        // A blank emoji is omitted entirely rather than sent empty.
        if (p.getEmoji() != null && !p.getEmoji().isBlank()) {
            body.put("emoji", p.getEmoji());
        }
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        if (p.getReplyMarkup() != null) {
            body.put("reply_markup", p.getReplyMarkup());
        }
        return request("POST", "/bots/sendDice", body, true);
    }

    public JsonNode sendPoll(SendPollParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("question", p.getQuestion());
        // question and options are always sent; is_anonymous and correct_option_id only when
        // non-null, and type only when non-blank.
        body.put("options", p.getOptions());
        if (p.getAnonymous() != null) {
            body.put("is_anonymous", p.getAnonymous());
        }
        if (p.getType() != null && !p.getType().isBlank()) {
            body.put("type", p.getType());
        }
        if (p.getCorrectOptionId() != null) {
            body.put("correct_option_id", p.getCorrectOptionId());
        }
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        if (p.getReplyMarkup() != null) {
            body.put("reply_markup", p.getReplyMarkup());
        }
        return request("POST", "/bots/sendPoll", body, true);
    }

    public JsonNode sendContact(SendContactParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        // phone_number and first_name are always sent; last_name only when non-blank.
        body.put("phone_number", p.getPhoneNumber());
        body.put("first_name", p.getFirstName());
        if (p.getLastName() != null && !p.getLastName().isBlank()) {
            body.put("last_name", p.getLastName());
        }
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        if (p.getReplyMarkup() != null) {
            body.put("reply_markup", p.getReplyMarkup());
        }
        return request("POST", "/bots/sendContact", body, true);
    }

    public JsonNode sendVenue(SendVenueParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("latitude", p.getLatitude());
        body.put("longitude", p.getLongitude());
        body.put("title", p.getTitle());
        // A null address is sent as an empty string, while title is sent as given.
        body.put("address", p.getAddress() == null ? "" : p.getAddress());
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        if (p.getReplyMarkup() != null) {
            body.put("reply_markup", p.getReplyMarkup());
        }
        return request("POST", "/bots/sendVenue", body, true);
    }

    public JsonNode sendMediaGroup(Map<String, Object> body) {
        // The media group map is forwarded unchanged, so the caller builds the whole body.
        return request("POST", "/bots/sendMediaGroup", body, true);
    }

    /**
     * caption is always present, as "" when null. duration, width and height are sent only when
     * positive, so a duration of 0 is omitted. Text fields are sent only when non-blank.
     */
    private JsonNode sendMediaShared(String path, SendMediaParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("file_id", p.getFileId());
        body.put("caption", p.getCaption() == null ? "" : p.getCaption());
        if (p.getDuration() != null && p.getDuration() > 0) {
            body.put("duration", p.getDuration());
        }
        if (p.getWidth() != null && p.getWidth() > 0) {
            body.put("width", p.getWidth());
        }
        if (p.getHeight() != null && p.getHeight() > 0) {
            body.put("height", p.getHeight());
        }
        if (p.getThumbnailUrl() != null && !p.getThumbnailUrl().isBlank()) {
            body.put("thumbnail_url", p.getThumbnailUrl());
        }
        if (p.getPerformer() != null && !p.getPerformer().isBlank()) {
            body.put("performer", p.getPerformer());
        }
        if (p.getTitle() != null && !p.getTitle().isBlank()) {
            body.put("title", p.getTitle());
        }
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        return request("POST", path, body, true);
    }

    public JsonNode sendLocation(SendLocationParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("latitude", p.getLatitude());
        body.put("longitude", p.getLongitude());
        // name and address are always put, even when null, unlike the optional fields of the other
        // send methods.
        body.put("name", p.getName());
        body.put("address", p.getAddress());
        if (p.getReplyToMessageId() != null && !p.getReplyToMessageId().isBlank()) {
            body.put("reply_to_message_id", p.getReplyToMessageId());
        }
        return request("POST", "/bots/sendLocation", body, true);
    }

    public JsonNode editMessage(EditMessageParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message_id", p.getMessageId());
        // text is omitted only when null, so an empty string is still sent.
        if (p.getText() != null) {
            body.put("text", p.getText());
        }
        if (p.getReplyMarkup() != null) {
            body.put("reply_markup", p.getReplyMarkup());
        }
        return request("POST", "/bots/editMessage", body, true);
    }

    public JsonNode editMessageReplyMarkup(EditMessageReplyMarkupParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message_id", p.getMessageId());
        // reply_markup is always put, even when null.
        body.put("reply_markup", p.getReplyMarkup());
        return request("POST", "/bots/editMessageReplyMarkup", body, true);
    }

    public JsonNode answerCallbackQuery(AnswerCallbackQueryParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("callback_query_id", p.getCallbackQueryId());
        // Every field is sent: null text and url become "", and show_alert and cache_time come
        // straight from the parameter object.
        body.put("text", p.getText() == null ? "" : p.getText());
        body.put("show_alert", p.isShowAlert());
        body.put("url", p.getUrl() == null ? "" : p.getUrl());
        body.put("cache_time", p.getCacheTime());
        return request("POST", "/bots/answerCallbackQuery", body, true);
    }

    public JsonNode answerInlineQuery(AnswerInlineQueryParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("inline_query_id", p.getInlineQueryId());
        body.put("results", p.getResults());
        // A null cache time becomes 300 and a null personal flag becomes false; a null next_offset
        // is sent as "".
        body.put("cache_time", p.getCacheTime() == null ? 300 : p.getCacheTime());
        body.put("is_personal", p.getIsPersonal() != null && p.getIsPersonal());
        body.put("next_offset", p.getNextOffset() == null ? "" : p.getNextOffset());
        return request("POST", "/bots/answerInlineQuery", body, true);
    }

    public JsonNode answerFriendRequest(AnswerFriendRequestParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        // friendship_id and action are forwarded as given, with no validation here.
        body.put("friendship_id", p.getFriendshipId());
        body.put("action", p.getAction());
        return request("POST", "/bots/answerFriendRequest", body, true);
    }

    public JsonNode setMyFriendRequestMode(String friendRequestMode) {
        Map<String, Object> body = new LinkedHashMap<>();
        // The mode string is forwarded as given, including null.
        body.put("friend_request_mode", friendRequestMode);
        return request("POST", "/bots/setMyFriendRequestMode", body, true);
    }

    public JsonNode getMyFriendRequestMode() {
        return request("GET", "/bots/getMyFriendRequestMode", null, true);
    }

    public GetFriendRequestsResult getFriendRequests() {
        // Maps the unwrapped data node to a typed result via as(), so mapping errors become
        // RalveLiaApiException.
        JsonNode node = request("GET", "/bots/getFriendRequests", null, true);
        return as(node, GetFriendRequestsResult.class);
    }

    public JsonNode kickChatMember(KickChatMemberParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("user_id", p.getUserId());
        // Only chat_id and user_id are sent; the shape matches unbanChatMember.
        return request("POST", "/bots/kickChatMember", body, true);
    }

    public JsonNode banChatMember(BanChatMemberParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("user_id", p.getUserId());
        // A null reason is sent as an empty string.
        body.put("reason", p.getReason() == null ? "" : p.getReason());
        return request("POST", "/bots/banChatMember", body, true);
    }

    public JsonNode unbanChatMember(KickChatMemberParams p) {
        // Reuses KickChatMemberParams because it needs the same two fields as kickChatMember.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", p.getChatId());
        body.put("user_id", p.getUserId());
        return request("POST", "/bots/unbanChatMember", body, true);
    }

    public JsonNode deleteMessage(DeleteMessageParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Only the message id is sent; no chat id is included.
        body.put("message_id", p.getMessageId());
        return request("POST", "/bots/deleteMessage", body, true);
    }

    // ================== 文件上传（三段式） ==================

    public UploadCredentials issueUploadCredentials(IssueUploadCredentialsParams p) {
        // Uses camelCase keys, unlike the snake_case keys of the bot message calls; null values
        // are put as-is.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fileName", p.getFileName());
        body.put("fileSize", p.getFileSize());
        body.put("fileType", p.getFileType());
        body.put("checksum", p.getChecksum());
        body.put("metadata", p.getMetadata());
        JsonNode node = request("POST", "/bots/files/upload-credentials", body, true);
        return as(node, UploadCredentials.class);
    }

    /**
     * Step three of the upload: the key must be the one returned by issueUploadCredentials for the
     * object already PUT.
     */
    public CompletedUpload completeUpload(CompleteUploadParams p) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("key", p.getKey());
        body.put("fileName", p.getFileName());
        body.put("fileSize", p.getFileSize());
        body.put("fileType", p.getFileType());
        body.put("checksum", p.getChecksum());
        body.put("category", p.getCategory());
        body.put("isPublic", p.isPublicAccess());
        JsonNode node = request("POST", "/bots/files/complete", body, true);
        return as(node, CompletedUpload.class);
    }

    /**
     * 一站式 "本地文件 → 发图": Bot 用 {@link Path} 直接把图片文件传过来，
     * SDK 自动走 issueUploadCredentials + PUT(S3) + completeUpload + sendPhoto。
     */
    public JsonNode sendPhotoFromFile(String chatId, Path filePath, String caption) {
        // 简单起见，读整个文件进内存。
        CompletedUpload uploaded = uploadFile(filePath, null);
        // Uploads with a null content type, so the type stored is the one from the credentials;
        // the completed upload id becomes the file_id.
        return sendPhoto(new SendMediaParams(chatId, uploaded.getId()).setCaption(caption));
    }

    public JsonNode sendDocumentFromFile(String chatId, Path filePath, String caption) {
        // Same upload path as sendPhotoFromFile, but it sends through the document endpoint.
        CompletedUpload uploaded = uploadFile(filePath, null);
        return sendDocument(new SendMediaParams(chatId, uploaded.getId()).setCaption(caption));
    }

    /** 三段式上传，不发消息，只返回上传结果。 */
    public CompletedUpload uploadFile(Path filePath, String contentType) {
        // The order is fixed: credentials, then the PUT, then completion. completeUpload needs the
        // key from the credentials and should only run after the bytes are stored; the whole file
        // is held in memory.
        long size;
        byte[] data;
        try {
            size = Files.size(filePath);
            data = Files.readAllBytes(filePath);
        } catch (IOException e) {
            // I/O failures reading the file are wrapped so no checked exception escapes.
            throw new RalveLiaApiException("Read local file failed: " + e.getMessage(), e);
        }
        String fileName = filePath.getFileName().toString();

        // A null content type is sent as "" when asking for credentials.
        UploadCredentials creds = issueUploadCredentials(new IssueUploadCredentialsParams(fileName, size)
                .setFileType(contentType == null ? "" : contentType));

        // Throws on a non-2xx status, so completeUpload is never reached for a failed PUT.
        putToS3(creds, data);

        // The file type falls back to the credentials' content type when the caller gave none; the
        // category is fixed to "bot" and public access to false.
        return completeUpload(new CompleteUploadParams()
                .setKey(creds.getKey())
                .setFileName(fileName)
                .setFileSize(size)
                .setFileType(contentType == null || contentType.isBlank()
                        ? creds.getContentType() : contentType)
                .setCategory("bot")
                .setPublicAccess(false));
    }

    /**
     * Sends the raw bytes to the upload URL from the credentials, bypassing request(): no
     * Authorization header and no JSON parsing. The method defaults to PUT and the content type to
     * application/octet-stream when missing, with a fixed two-minute timeout.
     */
    private void putToS3(UploadCredentials creds, byte[] body) {
        HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(creds.getUploadUrl()))
                .timeout(Duration.ofMinutes(2))
                .header("Content-Type", creds.getContentType() == null || creds.getContentType().isBlank()
                        ? "application/octet-stream" : creds.getContentType())
                .method(creds.getMethod() == null ? "PUT" : creds.getMethod().toUpperCase(),
                        HttpRequest.BodyPublishers.ofByteArray(body));
        try {
            HttpResponse<String> res = httpClient.send(rb.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Integer division groups statuses by hundreds: 204/100 is 2 and passes, while 403/100
            // is 4 and fails.
            if (res.statusCode() / 100 != 2) {
                // The error message includes at most the first 200 characters of the response
                // body.
                String snippet = res.body() == null ? "" : res.body();
                throw new RalveLiaApiException(
                        "S3 upload failed: " + res.statusCode() + " "
                                + snippet.substring(0, Math.min(200, snippet.length())),
                        res.statusCode());
            }
        } catch (IOException e) {
            throw new RalveLiaApiException("S3 upload IO error: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RalveLiaApiException("S3 upload interrupted", e);
        }
    }

    /**
     * Mutable and unsynchronized; unset fields stay null and the constructor substitutes defaults,
     * so build() may be called with only a token.
     */
    public static final class Builder {
        private String token;
        private String baseUrl;
        private Duration timeout;
        private HttpClient httpClient;
        private ObjectMapper mapper;

        public Builder token(String token) {
            // Required: build() throws if this is never set or is blank.
            this.token = token;
            return this;
        }

        /** 自定义后端 API 基地址，如 "https://api.ralvelia.example/api/v1"（须含 /api/v1 前缀）。 */
        public Builder baseUrl(String baseUrl) {
            // Stored unvalidated; trailing slashes are stripped at construction.
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder timeout(Duration timeout) {
            // Left null means 30 seconds per request.
            this.timeout = timeout;
            return this;
        }

        public Builder httpClient(HttpClient httpClient) {
            // Replaces the default client, including its 15-second connect timeout.
            this.httpClient = httpClient;
            return this;
        }

        public Builder objectMapper(ObjectMapper mapper) {
            // Left null means JsonMappers.shared() is used.
            this.mapper = mapper;
            return this;
        }

        public RalveLiaBotClient build() {
            // All validation and defaulting happen in the constructor, so this is where a missing
            // token fails.
            return new RalveLiaBotClient(this);
        }
    }
}
