/*
 * Tests the bot runtime with a fresh StubBotApiServer and bot for each test, both torn down
 * afterwards. Updates reach the bot through handleWebhook with a body signed by SECRET, through an
 * HTTP handler the bot serves, or through its polling loop, and handlers record what they see in
 * seen. The tests cover duplicate and retry handling, signature checks, dispatch order, the reply
 * helpers and how updates are normalized into the context.
 */
package io.ralvelia.botsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.ralvelia.botsdk.internal.JsonMappers;
import io.ralvelia.botsdk.model.ChatType;
import io.ralvelia.botsdk.model.EditMessageReplyMarkupParams;
import io.ralvelia.botsdk.model.SetWebhookParams;
import io.ralvelia.botsdk.model.SimulateSendMessageParams;
import io.ralvelia.botsdk.model.Update;
import io.ralvelia.botsdk.model.UpdateType;
import io.ralvelia.stub.StubBotApiServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bot runtime as a bot author joins it, against the stand-in Bot API server. */
class RalveLiaBotTest {

    private static final String SECRET = "s3cret";

    private StubBotApiServer stub;
    private RalveLiaBot bot;
    private RalveLiaBotClient client;
    /**
     * A thread-safe list because handlers may run on server or polling threads, not on the test
     * thread.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void up() throws Exception {
        stub = StubBotApiServer.start(0, "bot-token");
        bot = RalveLiaBot.builder().token("bot-token").baseUrl(stub.baseUrl()).secretToken(SECRET).build();
        client = bot.getClient();
    }

    @AfterEach
    void down() {
        // Runs after every test, including those that never start polling, before the server
        // stops.
        bot.stopPolling();
        stub.stop();
    }

    private static byte[] bytes(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String sign(byte[] body) {
        // The header value is sha256= followed by the hex signature that WebhookVerifier computes
        // from SECRET and the exact body bytes.
        return "sha256=" + WebhookVerifier.computeSignatureHex(SECRET, body);
    }

    private boolean deliver(String json) throws Exception {
        // Only the body and its signature are given; the other arguments are null. The result is
        // true when the update was already handled.
        return bot.handleWebhook(bytes(json), null, sign(bytes(json)), null, null);
    }

    private static String message(String updateId, String text) {
        // Builds a message update in chat c1; the text is spliced in unescaped, so it must not
        // contain quotes or backslashes.
        return "{\"update_id\":\"" + updateId + "\",\"type\":\"message\",\"message\":{\"message_id\":\"m1\","
                + "\"chat\":{\"id\":\"c1\",\"type\":\"private\"},\"text\":\"" + text + "\",\"from\":{\"id\":\"x\"}}}";
    }

    private JsonNode simulate(String text) {
        return client.simulateSendMessage(new SimulateSendMessageParams("chat-1", "alice", text));
    }

    @Test
    void handleWebhookDispatchesOnceReportsTheDuplicateAndTakesTheRetryOfAFailure() throws Exception {
        bot.command("start", ctx -> seen.add(ctx.getMessage().getText() + "|" + ctx.getChat().getId()));
        byte[] body = bytes(message("u-1", "/start hi"));

        // The first delivery returns false and runs the command; the same update id again returns
        // true and runs nothing, so seen holds one entry.
        assertFalse(bot.handleWebhook(body, null, sign(body), null, "u-1"));
        assertTrue(bot.handleWebhook(body, null, sign(body), null, "u-1"));
        assertEquals(List.of("/start hi|c1"), seen);

        bot.command("retry", ctx -> {
            seen.add("try");
            // seen already holds one entry, so the first run brings it to 2 and throws, and the
            // second brings it to 3 and passes.
            if (seen.size() == 2) {
                throw new IllegalStateException("down");
            }
        });
        // A handler error surfaces as RalveLiaApiException, and the update is not remembered as
        // handled, so redelivering u-2 runs it again and returns false.
        assertThrows(RalveLiaApiException.class, () -> deliver(message("u-2", "/retry")));
        assertFalse(deliver(message("u-2", "/retry")));
        assertEquals(List.of("/start hi|c1", "try", "try"), seen);
    }

    @Test
    void servesTheWebhookThatTheServerDeliversTo() throws Exception {
        // Port 0 picks a free port; start returns the HttpServer serving the path.
        HttpServer server = bot.start(0, "/hook");
        try {
            bot.on(UpdateType.MESSAGE, ctx -> seen.add(ctx.getMessage().getText()));
            // seen is checked straight after simulate returns, so the test relies on webhook
            // delivery being finished by then.
            client.setWebhook(new SetWebhookParams("http://localhost:" + server.getAddress().getPort() + "/hook", SECRET));
            simulate("over http");
            assertEquals(List.of("over http"), seen);
            // Nothing is left pending once the webhook has accepted the update.
            assertEquals(0, client.getWebhookInfo().get("pending_update_count").asInt());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void webhookHandlerAnswers405And401And500And200() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // asHttpHandler gives the same webhook handling, mounted here on a server the test owns.
        server.createContext("/hook", bot.asHttpHandler());
        server.start();
        try {
            HttpClient http = HttpClient.newHttpClient();
            URI uri = URI.create("http://localhost:" + server.getAddress().getPort() + "/hook");
            String body = message("u-9", "hi");
            // Unix seconds, passed both to the V2 signature and in its timestamp header.
            long ts = System.currentTimeMillis() / 1000L;
            String v2 = "sha256=" + WebhookVerifier.computeSignatureV2Hex(SECRET, ts, bytes(body));
            List<Integer> codes = new CopyOnWriteArrayList<>();
            // Three calls with the V1 header: GET is refused with 405, a signature that does not
            // match with 401, and a correctly signed body that is not JSON with 500.
            for (String[] call : List.of(new String[] {"GET", body, sign(bytes(body))},
                    new String[] {"POST", body, "sha256=00"},
                    new String[] {"POST", "not json", sign(bytes("not json"))})) {
                codes.add(http.send(HttpRequest.newBuilder(uri).header("X-RalveLia-Signature", call[2])
                        .method(call[0], HttpRequest.BodyPublishers.ofString(call[1])).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode());
            }
            // The fourth call signs with V2 and a timestamp instead, and it is accepted with 200.
            codes.add(http.send(HttpRequest.newBuilder(uri).header("X-RalveLia-Signature-V2", v2)
                    .header("X-RalveLia-Timestamp", Long.toString(ts))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
            assertEquals(List.of(405, 401, 500, 200), codes);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void pollingRepliesAndGoesOnAfterAHandlerThrows() throws Exception {
        BlockingQueue<JsonNode> replies = new LinkedBlockingQueue<>();
        // Commands take their update alone, so /boom never reaches the echo handler, and its
        // exception must not end the loop.
        bot.command("boom", ctx -> {
            throw new IllegalStateException("boom");
        });
        // true makes the echo a reply to the incoming message, which is checked below.
        bot.on(UpdateType.MESSAGE, ctx -> replies.add((JsonNode) ctx.reply("echo " + ctx.getMessage().getText(), true)));
        // startPolling blocks until stopPolling, so it runs on its own thread.
        Thread loop = new Thread(() -> bot.startPolling(1));
        loop.start();
        simulate("/boom");
        String asked = simulate("hi").get("message_id").asText();
        // Waits up to 10 seconds for the one echo; /boom produces none.
        JsonNode reply = replies.poll(10, TimeUnit.SECONDS);
        assertEquals("echo hi", reply.get("text").asText());
        // Setting null markup returns the stored reply, read here only for its
        // reply_to_message_id.
        JsonNode held = client.editMessageReplyMarkup(new EditMessageReplyMarkupParams(reply.get("message_id").asText(), null));
        assertEquals(asked, held.get("reply_to_message_id").asText());
        // Checks up to 50 times, 100 ms apart (about 5 seconds), until the server reports no
        // pending updates, so both updates were taken.
        for (int i = 0; i < 50 && client.getWebhookInfo().get("pending_update_count").asInt() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, client.getWebhookInfo().get("pending_update_count").asInt());
        // The thread must end within 5 seconds of stopPolling, and no second echo may have
        // arrived.
        bot.stopPolling();
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(replies.isEmpty());
    }

    @Test
    void handlerContextRepliesToTheChat() throws Exception {
        // The JSON of the simulated message is reused below as the message of a delivered update.
        JsonNode asked = simulate("question");
        String id = asked.get("message_id").asText();
        List<JsonNode> replies = new CopyOnWriteArrayList<>();
        bot.onAny(ctx -> {
            assertEquals("chat-1", ctx.getChat().getId());
            // A plain reply carries no reply_to_message_id; with true it replies to the incoming
            // message; replyTo names the id to reply to.
            replies.add((JsonNode) ctx.reply("plain"));
            replies.add((JsonNode) ctx.reply("quoted", true));
            replies.add((JsonNode) ctx.replyTo("to", id));
        });
        deliver("{\"update_id\":\"u-20\",\"type\":\"message\",\"message\":" + asked + "}");
        assertEquals(3, replies.size());
        assertFalse(replies.get(0).has("reply_to_message_id"));
        assertEquals(id, replies.get(1).get("reply_to_message_id").asText());
        assertEquals(id, replies.get(2).get("reply_to_message_id").asText());
        assertEquals("chat-1", replies.get(2).get("chat").get("id").asText());
    }

    @Test
    void commandsMatchBeforeTypedAndWildcardHandlers() throws Exception {
        // Registered as "/Start", yet "  /START@echo_bot now" matches despite the leading spaces,
        // the case, the @ suffix and the trailing word.
        bot.command("/Start", ctx -> seen.add("start"));
        bot.on(UpdateType.MESSAGE, ctx -> seen.add("message"));
        bot.on(UpdateType.CALLBACK_QUERY, ctx -> seen.add("callback"));
        bot.onAny(ctx -> seen.add("any"));
        deliver(message("u-1", "  /START@echo_bot now"));
        deliver(message("u-2", "/other"));
        deliver("{\"update_id\":\"u-3\",\"type\":\"callback_query\",\"callback_query\":{\"id\":\"cq\"}}");
        deliver("{\"update_id\":\"u-4\",\"type\":\"brand_new\"}");
        // A matched command ends dispatch; otherwise the typed handler runs, then onAny, and an
        // unknown type such as brand_new reaches only onAny.
        assertEquals(List.of("start", "message", "any", "callback", "any", "any"), seen);
    }

    @Test
    void handleWebhookRefusesMismatchedOrInvalidUpdatesAndReportsHandlerErrors() {
        byte[] body = bytes(message("u-1", "hi"));
        // A given update id that differs from the body's u-1 is refused as a signature error, as
        // is a signature that does not match.
        assertThrows(RalveLiaSignatureException.class, () -> bot.handleWebhook(body, null, sign(body), null, "u-2"));
        assertThrows(RalveLiaSignatureException.class, () -> bot.handleWebhook(body, null, "sha256=00", null, null));
        // A correctly signed body without an update_id is refused too.
        assertThrows(RalveLiaSignatureException.class, () -> deliver("{\"type\":\"message\"}"));
        bot.onAny(ctx -> {
            throw new IllegalStateException("broken");
        });
        // Any handler exception surfaces as RalveLiaApiException.
        assertThrows(RalveLiaApiException.class, () -> deliver(message("u-3", "hi")));
    }

    @Test
    void normalizeFillsMemberAndJoinRequestEventsForTheContext() throws Exception {
        // Type "Group" with a capital G, so the parse must ignore case.
        String chat = "\"chat\":{\"id\":\"g1\",\"type\":\"Group\",\"title\":\"Team\"}";
        // A flat chat_join_request: the top-level from, bio and date are gathered into
        // getChatJoinRequest, and the chat fills getChat.
        BotContext join = context("{\"update_id\":\"u\",\"type\":\"chat_join_request\"," + chat
                + ",\"from\":{\"id\":\"x\"},\"bio\":\"hi\",\"date\":5}");
        assertEquals("hi", join.getChatJoinRequest().get("bio").asText());
        assertEquals(5, join.getChatJoinRequest().get("date").asInt());
        assertEquals(List.of("g1", "Team"), List.of(join.getChat().getId(), join.getChat().getTitle()));
        assertEquals(ChatType.GROUP, join.getChat().getType());
        // A flat chat_member gathers new_chat_member into getChatMember.
        BotContext member = context("{\"update_id\":\"u\",\"type\":\"chat_member\"," + chat
                + ",\"from\":{\"id\":\"x\"},\"new_chat_member\":{\"status\":\"member\"}}");
        assertEquals("member", member.getChatMember().get("new_chat_member").get("status").asText());
        // In the nested form the event sits under my_chat_member; its chat still fills getChat,
        // and other fields such as kept survive.
        BotContext nested = context("{\"update_id\":\"u\",\"type\":\"my_chat_member\",\"my_chat_member\":"
                + "{\"chat\":{\"id\":\"g2\",\"type\":\"channel\"},\"kept\":true}}");
        assertTrue(nested.getMyChatMember().get("kept").asBoolean());
        assertEquals(ChatType.CHANNEL, nested.getChat().getType());
        // A flat chat_member without from gives no chat-member event, though the chat is still
        // filled.
        BotContext noFrom = context("{\"update_id\":\"u\",\"type\":\"chat_member\"," + chat + "}");
        assertNull(noFrom.getChatMember());
        assertEquals("g1", noFrom.getChat().getId());
    }

    private BotContext context(String json) throws Exception {
        // Parsed, then normalized with the same shared mapper; the context receives the raw bytes,
        // false and the client.
        Update update = JsonMappers.shared().readValue(json, Update.class).normalize(JsonMappers.shared());
        return new BotContext(update, bytes(json), false, client);
    }
}
