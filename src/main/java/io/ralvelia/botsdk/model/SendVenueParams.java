/*
 * Holds a sendVenue request: chat, coordinates, title, address, an optional message to reply to
 * and reply markup; each setter returns this for chaining.
 */
package io.ralvelia.botsdk.model;

/** 发送场所入参：sendVenue */
public class SendVenueParams {
    private String chatId;
    /**
     * Primitive doubles, so coordinates read 0.0 until set.
     */
    private double latitude;
    private double longitude;
    private String title;
    /**
     * Starts empty and setAddress(null) turns it back into empty, so the address is never null,
     * unlike the title.
     */
    private String address = "";
    private String replyToMessageId;
    /**
     * Typed as Object, so any markup value is stored as given.
     */
    private Object replyMarkup;

    public String getChatId() { return chatId; }
    public SendVenueParams setChatId(String chatId) { this.chatId = chatId; return this; }

    public double getLatitude() { return latitude; }
    public SendVenueParams setLatitude(double latitude) { this.latitude = latitude; return this; }

    public double getLongitude() { return longitude; }
    public SendVenueParams setLongitude(double longitude) { this.longitude = longitude; return this; }

    public String getTitle() { return title; }
    public SendVenueParams setTitle(String title) { this.title = title; return this; }

    public String getAddress() { return address; }
    public SendVenueParams setAddress(String address) { this.address = address == null ? "" : address; return this; }

    public String getReplyToMessageId() { return replyToMessageId; }
    public SendVenueParams setReplyToMessageId(String replyToMessageId) { this.replyToMessageId = replyToMessageId; return this; }

    public Object getReplyMarkup() { return replyMarkup; }
    public SendVenueParams setReplyMarkup(Object replyMarkup) { this.replyMarkup = replyMarkup; return this; }
}
