/*
 * Tests the client against a local HttpServer that records each request body and answers with
 * whatever status and body the static fields hold. Each test sets the answer, calls the client,
 * then checks the unwrapped result, the thrown RalveLiaApiException or the recorded request body.
 * The fields are shared by all tests, so every call sets both status and answer first instead of
 * relying on test order.
 */
package io.ralvelia.botsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.ralvelia.botsdk.model.AnswerCallbackQueryParams;
import io.ralvelia.botsdk.model.AnswerInlineQueryParams;
import io.ralvelia.botsdk.model.SendMediaParams;
import io.ralvelia.botsdk.model.SendMessageParams;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The envelope, error and request-body rules of the client, against a server that answers a given body. */
class ClientResponseTest {

    private static HttpServer server;
    /**
     * volatile because the server's handler thread reads these while the test thread writes them.
     */
    private static volatile int status = 200;
    private static volatile String answer = "{\"success\":true}";
    /**
     * Raw body of the most recent request only; each call overwrites it.
     */
    private static volatile String lastBody;
    private static RalveLiaBotClient client;

    @BeforeAll
    static void up() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            lastBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer is sent with length -1, which HttpServer treats as no body; 0 would
            // instead announce a chunked body.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The base URL carries an /api/v1 path, and the context "/" catches every request under
        // it.
        client = RalveLiaBotClient.builder().token("t")
                .baseUrl("http://localhost:" + server.getAddress().getPort() + "/api/v1").build();
    }

    @AfterAll
    static void down() {
        server.stop(0);
    }

    /**
     * Sets the answer, then calls getMe as a generic request whose unwrapped data the tests
     * inspect.
     */
    private static JsonNode answering(int code, String body) {
        status = code;
        answer = body;
        return client.getMe();
    }

    @Test
    void reportsApiFailures() {
        // With success false, the exception carries the HTTP status, the envelope's code and
        // message, and the raw body.
        RalveLiaApiException failed = assertThrows(RalveLiaApiException.class,
                () -> answering(403, "{\"success\":false,\"code\":\"FORBIDDEN\",\"message\":\"no\"}"));
        assertEquals(List.of("403", "FORBIDDEN", "no"),
                List.of("" + failed.getStatusCode(), failed.getCode(), failed.getMessage()));
        assertTrue(failed.getResponseBody().contains("FORBIDDEN"));
        // A body that is not JSON still becomes an exception, with status 502 and the raw text as
        // its body.
        RalveLiaApiException html = assertThrows(RalveLiaApiException.class, () -> answering(502, "<html>bad gateway"));
        assertEquals(502, html.getStatusCode());
        assertEquals("<html>bad gateway", html.getResponseBody());
        // Nothing answers on port 1 here, so the client reports status 0 and a message beginning
        // "HTTP request failed".
        RalveLiaBotClient nowhere = RalveLiaBotClient.builder().token("t").baseUrl("http://localhost:1").build();
        RalveLiaApiException refused = assertThrows(RalveLiaApiException.class, nowhere::getMe);
        assertTrue(refused.getMessage().startsWith("HTTP request failed"));
        assertEquals(0, refused.getStatusCode());
    }

    @Test
    void envelopeRulesDecideSuccessAndUnwrapData() {
        // Nested envelopes are unwrapped twice: the outer data is itself {success, data}, and the
        // result is the inner data {n:7}.
        assertEquals(7, answering(200, "{\"success\":true,\"data\":{\"success\":true,\"data\":{\"n\":7}}}").get("n").asInt());
        // An inner envelope whose data is null is not unwrapped, so the result still shows its
        // success field.
        assertTrue(answering(200, "{\"success\":true,\"data\":{\"success\":true,\"data\":null}}").has("success"));
        // An inner object with success 1 and four extra keys comes back whole, d included, so it
        // is not taken as an envelope.
        assertTrue(answering(200, "{\"success\":true,\"data\":{\"success\":1,\"data\":2,\"a\":3,\"b\":4,\"c\":5,\"d\":6}}")
                .has("d"));
        // success true with no data gives an empty object, never null.
        JsonNode none = answering(200, "{\"success\":true}");
        assertTrue(none.isObject() && none.isEmpty());
        // Without a success flag the reply counts as failed even at status 200, with the message
        // "Request failed" and no code.
        RalveLiaApiException flagless = assertThrows(RalveLiaApiException.class, () -> answering(200, "{\"data\":{}}"));
        assertEquals("Request failed", flagless.getMessage());
        assertNull(flagless.getCode());
        // Status 201 with an empty body also throws, carrying 201.
        assertEquals(201, assertThrows(RalveLiaApiException.class, () -> answering(201, "")).getStatusCode());
    }

    @Test
    void buildingNeedsATokenAndTheBotASecret() {
        // A whitespace-only token counts as blank and is refused at build time.
        assertThrows(IllegalArgumentException.class, () -> RalveLiaBotClient.builder().token(" ").build());
        // Unlike the client builder, the bot builder also fails when no secret token is given.
        assertThrows(IllegalArgumentException.class,
                () -> RalveLiaBot.builder().token("t").baseUrl("http://localhost:1").build());
    }

    @Test
    void requestBodiesLeaveOutBlanksAndSendDefaults() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Set directly because these calls do not go through answering.
        status = 200;
        answer = "{\"success\":true,\"data\":{}}";
        // A blank reply-to id is left out of the body, not sent as a space.
        client.sendMessage(new SendMessageParams("c", "t").setReplyToMessageId(" "));
        assertFalse(mapper.readTree(lastBody).has("reply_to_message_id"));
        // Width 0 and height -1 are dropped, a null caption is sent as an empty string, and
        // duration 2.0 is kept; the expected string fixes the key order too.
        client.sendVideo(new SendMediaParams("c", "f").setWidth(0).setHeight(-1).setDuration(2.0).setCaption(null));
        JsonNode video = mapper.readTree(lastBody);
        assertEquals("{\"chat_id\":\"c\",\"file_id\":\"f\",\"caption\":\"\",\"duration\":2.0}", video.toString());
        // None of the three optional fields is set, so the body must show their defaults.
        client.answerInlineQuery(new AnswerInlineQueryParams("q", List.of()));
        JsonNode inline = mapper.readTree(lastBody);
        assertEquals("300 false \"\"", inline.get("cache_time") + " " + inline.get("is_personal") + " " + inline.get("next_offset"));
        client.answerCallbackQuery(new AnswerCallbackQueryParams("cq"));
        // Compared as raw text, so the key order and the defaults (empty text, show_alert false,
        // empty url, cache_time 0) must match exactly.
        assertEquals("{\"callback_query_id\":\"cq\",\"text\":\"\",\"show_alert\":false,\"url\":\"\",\"cache_time\":0}", lastBody);
    }
}
