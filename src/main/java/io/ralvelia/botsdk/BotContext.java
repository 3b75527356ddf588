/*
 * Wraps one dispatched update together with its raw body and the API client, so handlers can read
 * the update and answer it. The accessors tolerate a null update and return null. getChat takes
 * the message's chat when there is one, and otherwise builds a Chat from the update's chat node.
 * The reply methods resolve that chat first and then send through the client.
 */
package io.ralvelia.botsdk;

import com.fasterxml.jackson.databind.JsonNode;

import io.ralvelia.botsdk.model.Chat;
import io.ralvelia.botsdk.model.ChatType;
import io.ralvelia.botsdk.model.SendMessageParams;
import io.ralvelia.botsdk.model.Update;
import io.ralvelia.botsdk.model.WebhookMessage;

/**
 * Context passed to update handlers by the bot.
 */
public class BotContext {

    private final Update update;
    private final byte[] rawBody;
    private final boolean duplicate;
    private final RalveLiaBotClient client;

    public BotContext(Update update, byte[] rawBody, boolean duplicate, RalveLiaBotClient client) {
        this.update = update;
        this.rawBody = rawBody;
        this.duplicate = duplicate;
        this.client = client;
    }

    public Update getUpdate() {
        return update;
    }

    /**
     * Returned as held, not copied; for updates received by long polling it is an empty array,
     * because no request body exists.
     */
    public byte[] getRawBody() {
        return rawBody;
    }

    /** True if this update_id was already processed (LRU dedupe hit). */
    public boolean isDuplicate() {
        // Both dispatch paths in RalveLiaBot build the context with false, since duplicate ids are
        // dropped before any context is made.
        return duplicate;
    }

    public RalveLiaBotClient getClient() {
        return client;
    }

    /** Current message, or {@code null} when the update carries no message. */
    public WebhookMessage getMessage() {
        return update == null ? null : update.getMessage();
    }

    /**
     * Chat for the update: uses {@link #getMessage()} when present, otherwise {@link Update#getChatNode()}
     * for my_chat_member, chat_member, etc.
     */
    public Chat getChat() {
        WebhookMessage msg = getMessage();
        // The message's chat takes priority; the chat node is consulted only when there is no
        // message or the message has no chat.
        if (msg != null && msg.getChat() != null) {
            return msg.getChat();
        }
        if (update == null) {
            return null;
        }
        return chatFromNode(update.getChatNode());
    }

    /**
     * Bot membership / privilege change (message-less). Non-null for {@link io.ralvelia.botsdk.model.UpdateType#MY_CHAT_MEMBER}.
     */
    public JsonNode getMyChatMember() {
        return update == null ? null : update.getMyChatMember();
    }

    /** Other-user membership change. Non-null for {@link io.ralvelia.botsdk.model.UpdateType#CHAT_MEMBER}. */
    public JsonNode getChatMember() {
        return update == null ? null : update.getChatMember();
    }

    /** Join request (join_by_request workflows). Non-null for {@link io.ralvelia.botsdk.model.UpdateType#CHAT_JOIN_REQUEST}. */
    public JsonNode getChatJoinRequest() {
        return update == null ? null : update.getChatJoinRequest();
    }

    /**
     * Reply to the chat of the current update.
     */
    public Object reply(String text) {
        Chat chat = getChat();
        // Throws rather than sending when neither source yields a chat id, for example for an
        // update with no message and no chat object.
        if (chat == null || chat.getId() == null) {
            throw new IllegalStateException("No chat context");
        }
        return client.sendMessage(chat.getId(), text);
    }

    /**
     * Same as {@code ctx.reply(text)} but with {@code replyToMessageId} when {@code quote} is true.
     */
    public Object reply(String text, boolean quote) {
        Chat chat = getChat();
        if (chat == null || chat.getId() == null) {
            throw new IllegalStateException("No chat context");
        }
        SendMessageParams p = new SendMessageParams(chat.getId(), text);
        WebhookMessage msg = getMessage();
        // Quoting is skipped silently when there is no message or its id is blank, so the reply is
        // then sent as a plain message.
        if (quote && msg != null && msg.getMessageId() != null && !msg.getMessageId().isBlank()) {
            p.setReplyToMessageId(msg.getMessageId());
        }
        return client.sendMessage(p);
    }

    public Object replyTo(String text, String replyToMessageId) {
        Chat chat = getChat();
        if (chat == null || chat.getId() == null) {
            throw new IllegalStateException("No chat context");
        }
        // The given id is passed through unchecked, so a null or blank value is left for the
        // client or server to handle.
        SendMessageParams p = new SendMessageParams(chat.getId(), text).setReplyToMessageId(replyToMessageId);
        return client.sendMessage(p);
    }

    private static Chat chatFromNode(JsonNode node) {
        // Yields null for a missing, JSON-null or non-object node, so getChat then returns null as
        // well.
        if (node == null || node.isNull() || !node.isObject()) {
            return null;
        }
        Chat c = new Chat();
        JsonNode idNode = node.get("id");
        if (idNode != null && !idNode.isNull()) {
            // asText renders numeric ids as decimal text, so {"id":42,"type":"group"} gives the id
            // "42"; absent fields stay unset.
            c.setId(idNode.asText());
        }
        JsonNode typeNode = node.get("type");
        if (typeNode != null && !typeNode.isNull()) {
            c.setType(ChatType.from(typeNode.asText()));
        }
        JsonNode titleNode = node.get("title");
        if (titleNode != null && !titleNode.isNull()) {
            c.setTitle(titleNode.asText());
        }
        return c;
    }
}
