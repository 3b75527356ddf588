/*
 * Configures a webhook: url, secret token, update types to receive and source IPs to accept; both
 * constructors start from eight default update types and an empty IP list.
 */
package io.ralvelia.botsdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置 Webhook 入参
 */
public class SetWebhookParams {
    private String url;
    private String secretToken;
    private List<String> allowedUpdates; // 可选：允许接收的更新类型
    private List<String> allowedIps; // 可选：限制来源 IP

    public SetWebhookParams() {
        // List.of builds an immutable list, so adding to the list returned by getAllowedUpdates
        // throws UnsupportedOperationException; pass a new list to setAllowedUpdates instead.
        this.allowedUpdates = List.of(
                "message",
                "edited_message",
                "message_deleted",
                "message_read",
                "message_delivered",
                "callback_query",
                "inline_query",
                "friend_request"
        );
        this.allowedIps = new ArrayList<>();
    }

    public SetWebhookParams(String url, String secretToken) {
        // Calling this() first installs the default lists before url and token are set.
        this();
        this.url = url;
        this.secretToken = secretToken;
    }

    // == Getter / Setter == //
    public String getUrl() { return url; }
    public SetWebhookParams setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getSecretToken() { return secretToken; }
    public SetWebhookParams setSecretToken(String secretToken) {
        this.secretToken = secretToken;
        return this;
    }

    public List<String> getAllowedUpdates() { return allowedUpdates; }
    public SetWebhookParams setAllowedUpdates(List<String> allowedUpdates) {
        // Null restores the same eight defaults as the constructor; any other list, even an empty
        // one, is kept as given.
        this.allowedUpdates = allowedUpdates == null
                ? List.of("message", "edited_message", "message_deleted", "message_read", "message_delivered",
                "callback_query", "inline_query", "friend_request")
                : allowedUpdates;
        return this;
    }

    public List<String> getAllowedIps() { return allowedIps; }
    public SetWebhookParams setAllowedIps(List<String> allowedIps) {
        // Null becomes a new empty, modifiable list.
        this.allowedIps = (allowedIps == null) ? new ArrayList<>() : allowedIps;
        return this;
    }
}
