/*
 * Callback for each dispatched update; a throw stops the remaining handlers.
 */
package io.ralvelia.botsdk;

/**
 * Functional handler invoked for each verified Update.
 */
@FunctionalInterface
public interface UpdateHandler {
    void handle(BotContext ctx) throws Exception;
}
