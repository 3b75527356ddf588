/*
 * Holds a sendLocation request: chat, latitude and longitude, optional name and address, and an
 * optional message to reply to; setters return this for chaining.
 */
package io.ralvelia.botsdk.model;

/**
 * 发送地理位置入参：sendLocation
 */
public class SendLocationParams {
    private String chatId;
    /**
     * Primitive doubles default to 0.0, so a location built with the no-arg constructor and never
     * set points at 0, 0.
     */
    private double latitude;
    private double longitude;
    /**
     * name and address start empty and their setters turn null back into an empty string, so both
     * are never null.
     */
    private String name = "";     // 可选
    private String address = "";  // 可选
    private String replyToMessageId;

    public SendLocationParams() {}

    /**
     * Leaves name and address at their empty defaults and replyToMessageId null.
     */
    public SendLocationParams(String chatId, double latitude, double longitude) {
        this.chatId = chatId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getChatId() { return chatId; }
    public SendLocationParams setChatId(String chatId) { this.chatId = chatId; return this; }

    public double getLatitude() { return latitude; }
    public SendLocationParams setLatitude(double latitude) { this.latitude = latitude; return this; }

    public double getLongitude() { return longitude; }
    public SendLocationParams setLongitude(double longitude) { this.longitude = longitude; return this; }

    public String getName() { return name; }
    public SendLocationParams setName(String name) { this.name = name == null ? "" : name; return this; }

    public String getAddress() { return address; }
    public SendLocationParams setAddress(String address) { this.address = address == null ? "" : address; return this; }

    public String getReplyToMessageId() { return replyToMessageId; }
    public SendLocationParams setReplyToMessageId(String replyToMessageId) { this.replyToMessageId = replyToMessageId; return this; }
}
