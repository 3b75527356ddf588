/*
 * Bot runtime that receives updates either through signed webhook POSTs or a long-polling loop,
 * and routes each one to registered handlers. Both paths share one LRU dedupe set, so an update_id
 * already seen is not dispatched twice. A webhook body is verified before it is parsed, normalized
 * and checked against the update-id header. Dispatch prefers a matching slash command and
 * otherwise runs the type handlers, then the wildcard handlers. The registries are guarded by the
 * instance lock, so handlers can be registered while updates are being dispatched.
 */
package io.ralvelia.botsdk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.ralvelia.botsdk.internal.JsonMappers;
import io.ralvelia.botsdk.internal.LruDedupe;
import io.ralvelia.botsdk.model.GetUpdatesParams;
import io.ralvelia.botsdk.model.GetUpdatesResult;
import io.ralvelia.botsdk.model.Update;
import io.ralvelia.botsdk.model.UpdateType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * High-level Bot runtime: handler registry, dispatch pipeline, HMAC verification, and a tiny
 * webhook HTTP server backed by {@link HttpServer} (no servlet container required).
 */
public class RalveLiaBot {

    /**
     * Captures the word after a leading slash; \w stops at '@' or a space, so "/Start@bot x"
     * yields "Start".
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("^/(\\w+)");

    private final RalveLiaBotClient client;
    private final String secretToken;
    private final ObjectMapper mapper;
    /**
     * Shared by webhook and polling dispatch, so an id delivered both ways runs only once while it
     * is still held.
     */
    private final LruDedupe dedupe;

    /**
     * These three registries are read and written only while holding this object's monitor.
     */
    private final EnumMap<UpdateType, List<UpdateHandler>> handlers =
            new EnumMap<>(UpdateType.class);
    private final List<UpdateHandler> wildcardHandlers = new ArrayList<>();
    private final Map<String, List<UpdateHandler>> commands = new HashMap<>();

    private final AtomicBoolean pollingActive = new AtomicBoolean(false);
    /**
     * Next offset requested from getUpdates; it only moves forward, through the max in the polling
     * loop.
     */
    private final AtomicLong pollingOffset = new AtomicLong(0L);

    private RalveLiaBot(Builder b) {
        // A secret is mandatory because every webhook is verified with it; without one the bot
        // cannot be built.
        if (b.secretToken == null || b.secretToken.isBlank()) {
            throw new IllegalArgumentException("secretToken is required");
        }
        this.secretToken = b.secretToken;
        this.mapper = b.mapper != null ? b.mapper : JsonMappers.shared();
        this.dedupe = new LruDedupe(b.dedupeSize);
        // Token, base URL and timeout go to the client builder as given, and the client shares
        // this bot's mapper.
        this.client = RalveLiaBotClient.builder()
                .token(b.token)
                .baseUrl(b.baseUrl)
                .timeout(b.timeout)
                .objectMapper(this.mapper)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public RalveLiaBotClient getClient() {
        return client;
    }

    public synchronized RalveLiaBot on(UpdateType type, UpdateHandler handler) {
        handlers.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
        return this;
    }

    public synchronized RalveLiaBot onAny(UpdateHandler handler) {
        wildcardHandlers.add(handler);
        return this;
    }

    public synchronized RalveLiaBot command(String name, UpdateHandler handler) {
        // Leading slashes are stripped and the name is lowercased, so "//Start" and "start"
        // register under the same key "start".
        String key = name.replaceAll("^/+", "").toLowerCase();
        commands.computeIfAbsent(key, k -> new ArrayList<>()).add(handler);
        return this;
    }

    /**
     * Verifies with the X-RalveLia-Signature (V1) header only, then dispatches.
     */
    @Deprecated
    public boolean handleWebhook(byte[] rawBody, String signatureHeader, String updateIdHeader)
            throws IOException {
        return handleWebhook(rawBody, null, signatureHeader, null, updateIdHeader);
    }

    /**
     * Verify-before-parse, then dispatch.
     * @param signatureV2     X-RalveLia-Signature-V2 value, may be null
     * @param signatureV1     X-RalveLia-Signature   value, may be null
     * @param timestamp       X-RalveLia-Timestamp  value, may be null
     * @param updateIdHeader  X-RalveLia-Update-Id  value, may be null
     * @return true if the update_id was a duplicate
     */
    public boolean handleWebhook(byte[] rawBody,
                                 String signatureV2,
                                 String signatureV1,
                                 String timestamp,
                                 String updateIdHeader) throws IOException {
        // Verification runs on the raw bytes before parsing, so an unsigned body is never
        // deserialized; failures surface as RalveLiaSignatureException.
        WebhookVerifier.verify(secretToken, rawBody, signatureV2, signatureV1, timestamp);
        Update update = mapper.readValue(rawBody, Update.class);
        // Reusing the signature exception makes the HTTP adapter answer an unusable payload with
        // 401 as well.
        if (update == null || update.getUpdateId() == null) {
            throw new RalveLiaSignatureException("Invalid Update payload");
        }
        update.normalize(mapper);
        // The header is optional, but when present it must equal the id in the verified body.
        if (updateIdHeader != null && !updateIdHeader.isBlank()
                && !updateIdHeader.equals(update.getUpdateId())) {
            throw new RalveLiaSignatureException("X-RalveLia-Update-Id mismatch");
        }

        // addIfAbsent returns false for an id already held, so a redelivery returns true without
        // running any handler.
        if (!dedupe.addIfAbsent(update.getUpdateId())) {
            return true;
        }

        BotContext ctx = new BotContext(update, rawBody, false, client);
        try {
            dispatch(ctx);
        } catch (RuntimeException e) {
            // Not handled: forget the id so that the sender's retry is dispatched again.
            dedupe.remove(update.getUpdateId());
            throw e;
        }
        return false;
    }

    private void dispatch(BotContext ctx) {
        Update update = ctx.getUpdate();
        // A missing type is routed as UNKNOWN, so only handlers registered for UNKNOWN and the
        // wildcards see it.
        UpdateType type = update.getType() == null ? UpdateType.UNKNOWN : update.getType();

        if (type == UpdateType.MESSAGE && ctx.getMessage() != null && ctx.getMessage().getText() != null) {
            String text = ctx.getMessage().getText().trim();
            Matcher m = COMMAND_PATTERN.matcher(text);
            // find on an anchored pattern matches only at the start of the trimmed text, so "hi
            // /start" is not a command.
            if (m.find()) {
                String cmd = m.group(1).toLowerCase();
                List<UpdateHandler> cmdHandlers;
                synchronized (this) {
                    cmdHandlers = commands.get(cmd);
                }
                // A matched command with registered handlers ends dispatch here, so type and
                // wildcard handlers are skipped for it; an unregistered command falls through to
                // them.
                if (cmdHandlers != null && !cmdHandlers.isEmpty()) {
                    invokeAll(cmdHandlers, ctx);
                    return;
                }
            }
        }

        List<UpdateHandler> typed;
        List<UpdateHandler> wild;
        synchronized (this) {
            // The lists are copied under the lock and invoked outside it, so handlers can register
            // more handlers without deadlock or concurrent modification.
            typed = new ArrayList<>(handlers.getOrDefault(type, List.of()));
            wild = new ArrayList<>(wildcardHandlers);
        }
        invokeAll(typed, ctx);
        invokeAll(wild, ctx);
    }

    /**
     * Runs the handlers in registration order; the first one that throws stops the rest, and its
     * exception is rethrown wrapped, with status 0.
     */
    private void invokeAll(List<UpdateHandler> hs, BotContext ctx) {
        for (UpdateHandler h : hs) {
            try {
                h.handle(ctx);
            } catch (Exception e) {
                throw new RalveLiaApiException("Handler threw: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Run a blocking long polling loop until {@link #stopPolling()} is called.
     */
    public void startPolling(int timeoutSeconds) {
        startPolling(new GetUpdatesParams().setTimeoutSeconds(timeoutSeconds));
    }

    public void startPolling(GetUpdatesParams baseParams) {
        // Only one loop may run; a second call while polling is active returns at once.
        if (!pollingActive.compareAndSet(false, true)) {
            return;
        }
        if (baseParams == null) {
            baseParams = new GetUpdatesParams();
        }
        // The starting offset comes from the params; later requests use the tracked offset instead
        // of the base value.
        pollingOffset.set(baseParams.getOffset());
        int consecutiveErrors = 0;
        try {
            while (pollingActive.get()) {
                try {
                    GetUpdatesParams params = new GetUpdatesParams()
                            .setOffset(pollingOffset.get())
                            .setLimit(baseParams.getLimit())
                            .setTimeoutSeconds(baseParams.getTimeoutSeconds())
                            .setAllowedUpdates(new ArrayList<>(baseParams.getAllowedUpdates()));

                    GetUpdatesResult res = client.getUpdates(params);
                    // Any successful fetch resets the backoff counter, even when it returns no
                    // updates.
                    consecutiveErrors = 0;
                    for (Update u : res.getUpdates()) {
                        if (u.getUpdateSeq() != null) {
                            long next = u.getUpdateSeq() + 1L;
                            // The offset becomes the highest sequence plus one; for example,
                            // sequences 41 and 40 in one batch still leave it at 42.
                            pollingOffset.updateAndGet(prev -> Math.max(prev, next));
                        }
                        // Updates without an id are skipped, and so are ids already handled by
                        // webhook or earlier polls.
                        if (u.getUpdateId() != null && dedupe.addIfAbsent(u.getUpdateId())) {
                            u.normalize(mapper);
                            BotContext ctx = new BotContext(u, new byte[0], false, client);
                            try {
                                dispatch(ctx);
                            } catch (Exception handlerErr) {
                                // A single handler throw should not kill the polling loop;
                                // log to stderr and continue.
                                System.err.println("[RalveLiaBot.polling] handler error: " + handlerErr.getMessage());
                            }
                        }
                    }
                } catch (Exception err) {
                    consecutiveErrors++;
                    // Delay doubles per consecutive failure: 1 gives 2000 ms, 3 gives 8000 ms, and
                    // from 5 on (32000 ms, 64000 ms) it is capped at 30000 ms.
                    long delayMs = Math.min(30000L, (long) Math.pow(2, Math.min(consecutiveErrors, 6)) * 1000L);
                    System.err.println("[RalveLiaBot.polling] getUpdates failed, backoff " + delayMs
                            + "ms: " + err.getMessage());
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and leaves the loop, so an interrupt stops
                        // polling during a backoff sleep.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } finally {
            // Clears the flag on every exit, including an interrupt, so startPolling can be called
            // again.
            pollingActive.set(false);
        }
    }

    public void stopPolling() {
        // Only flips the flag; a running loop notices it after its current getUpdates call and
        // dispatch finish.
        pollingActive.set(false);
    }

    /**
     * Start a minimal HTTP server that listens for webhooks.
     */
    public HttpServer start(int port, String path) throws IOException {
        return start("0.0.0.0", port, path);
    }

    public HttpServer start(String host, int port, String path) throws IOException {
        // Backlog 0 lets the JDK pick its default; the server is already running when it is
        // returned.
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // A null or blank path falls back to "/webhook".
        String webhookPath = path != null && !path.isBlank() ? path : "/webhook";
        server.createContext(webhookPath, new WebhookHttpHandler(this));
        server.start();
        return server;
    }

    /** Expose the HttpHandler so you can plug it into your own HttpServer. */
    public HttpHandler asHttpHandler() {
        return new WebhookHttpHandler(this);
    }

    private static final class WebhookHttpHandler implements HttpHandler {
        private final RalveLiaBot bot;

        WebhookHttpHandler(RalveLiaBot bot) {
            this.bot = bot;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // try-with-resources closes the exchange on every path, including early returns and
            // exceptions.
            try (exchange) {
                // Non-POST requests get 405 before the body is read.
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    respond(exchange, 405, "Method Not Allowed");
                    return;
                }
                byte[] raw = readBody(exchange.getRequestBody());
                String sigV2 = firstHeader(exchange, "X-RalveLia-Signature-V2");
                String sigV1 = firstHeader(exchange, "X-RalveLia-Signature");
                String ts = firstHeader(exchange, "X-RalveLia-Timestamp");
                String updateId = firstHeader(exchange, "X-RalveLia-Update-Id");
                try {
                    // Duplicates return normally and are therefore answered 200, which ends
                    // redelivery of an update already handled.
                    bot.handleWebhook(raw, sigV2, sigV1, ts, updateId);
                    respond(exchange, 200, "ok");
                } catch (RalveLiaSignatureException sigEx) {
                    respond(exchange, 401, "unauthorized");
                } catch (Exception ex) {
                    respond(exchange, 500, "error");
                }
            }
        }

        private static byte[] readBody(InputStream is) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads until end of stream, when read returns -1, collecting the whole body into
            // memory.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        private static String firstHeader(HttpExchange exchange, String name) {
            List<String> values = exchange.getRequestHeaders().get(name);
            if (values == null || values.isEmpty()) {
                // Tries the lowercase name only when the exact name returns nothing; returns the
                // first value or null.
                values = exchange.getRequestHeaders().get(name.toLowerCase());
            }
            return values != null && !values.isEmpty() ? values.get(0) : null;
        }

        private static void respond(HttpExchange exchange, int status, String body) throws IOException {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            // The length is given up front from the encoded bytes, so a fixed-length body is sent.
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(data);
            }
        }
    }

    public static final class Builder {
        private String token;
        private String baseUrl;
        private String secretToken;
        private Duration timeout;
        private ObjectMapper mapper;
        /**
         * Default dedupe capacity; it is passed unchanged to LruDedupe.
         */
        private int dedupeSize = 1024;

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder secretToken(String secretToken) {
            this.secretToken = secretToken;
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder objectMapper(ObjectMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        public Builder dedupeSize(int dedupeSize) {
            this.dedupeSize = dedupeSize;
            return this;
        }

        public RalveLiaBot build() {
            return new RalveLiaBot(this);
        }
    }
}
