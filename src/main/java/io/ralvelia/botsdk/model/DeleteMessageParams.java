/*
 * Wraps the single message id needed to delete a message, settable by constructor or by a
 * chainable setter that returns this.
 */
package io.ralvelia.botsdk.model;

/**
 * 撤回消息入参：{ messageId }
 */
public class DeleteMessageParams {
    private String messageId;

    public DeleteMessageParams() {}

    public DeleteMessageParams(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() { return messageId; }

    public DeleteMessageParams setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }
}
