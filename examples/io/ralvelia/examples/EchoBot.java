/*
 * Builds a bot from environment settings, registers a greeting for the start command and an echo
 * for other messages, then either long-polls or registers and serves a webhook. Both handlers are
 * registered before either loop starts, so the first update already finds them.
 */
package io.ralvelia.examples;

import io.ralvelia.botsdk.RalveLiaBot;
import io.ralvelia.botsdk.model.SetWebhookParams;
import io.ralvelia.botsdk.model.UpdateType;

import java.net.URI;

/**
 * Example bot: greets on /start and echoes every other text message as a reply to it.
 *
 * <p>Settings come from the environment: RALVELIA_API_BASE, RALVELIA_BOT_TOKEN and
 * RALVELIA_SECRET_TOKEN. It polls for updates, or, when RALVELIA_WEBHOOK_URL is set (with a port,
 * e.g. {@code http://localhost:8090/webhook}), registers that webhook and serves it.</p>
 */
public final class EchoBot {

    private EchoBot() {
    }

    public static void main(String[] args) throws Exception {
        // Read once because the builder and setWebhook both need this same value.
        String secret = System.getenv("RALVELIA_SECRET_TOKEN");
        RalveLiaBot bot = RalveLiaBot.builder()
                .baseUrl(System.getenv("RALVELIA_API_BASE"))
                .token(System.getenv("RALVELIA_BOT_TOKEN"))
                .secretToken(secret)
                .build();
        // A matched command takes the update alone, so the bot tests show typed handlers never see
        // it: /start is greeted, not also echoed.
        bot.command("start", ctx -> ctx.reply("Hello! Send me a message and I will echo it."));
        bot.on(UpdateType.MESSAGE, ctx -> ctx.reply(ctx.getMessage().getText(), true));

        String webhookUrl = System.getenv("RALVELIA_WEBHOOK_URL");
        // A blank URL counts as unset, so polling is chosen.
        if (webhookUrl == null || webhookUrl.isBlank()) {
            System.out.println("EchoBot polling for updates");
            bot.startPolling(30);
            return;
        }
        URI uri = URI.create(webhookUrl);
        bot.getClient().setWebhook(new SetWebhookParams(webhookUrl, secret));
        // Port and path come from the URL; URI.getPort gives -1 when the URL names no port, so the
        // URL must carry one.
        bot.start(uri.getPort(), uri.getPath());
        System.out.println("EchoBot serving its webhook at " + webhookUrl);
    }
}
