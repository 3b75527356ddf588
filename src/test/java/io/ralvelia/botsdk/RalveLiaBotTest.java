package io.ralvelia.botsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RalveLiaBotTest {

    private static final String SECRET = "s3cret";

    private static RalveLiaBot bot(String base) {
        return RalveLiaBot.builder().token("bot-token").baseUrl(base).secretToken(SECRET).build();
    }

    private static String sign(byte[] body) {
        return "sha256=" + WebhookVerifier.computeSignatureHex(SECRET, body);
    }

    @Test
    void handleWebhookDispatchesACommandOnceAndReportsTheDuplicate() throws Exception {
        RalveLiaBot bot = bot("http://localhost:1/api/v1");
        List<String> seen = new ArrayList<>();
        bot.command("start", ctx -> seen.add(ctx.getMessage().getText() + "|" + ctx.getChat().getId()));
        byte[] body = ("{\"update_id\":\"u-1\",\"type\":\"message\",\"message\":{\"message_id\":\"m1\","
                + "\"chat\":{\"id\":\"c1\",\"type\":\"private\"},\"text\":\"/start hi\",\"from\":{\"id\":\"x\"}}}")
                .getBytes(StandardCharsets.UTF_8);

        assertFalse(bot.handleWebhook(body, null, sign(body), null, "u-1"));
        assertTrue(bot.handleWebhook(body, null, sign(body), null, "u-1"));
        assertEquals(List.of("/start hi|c1"), seen);
    }
}
