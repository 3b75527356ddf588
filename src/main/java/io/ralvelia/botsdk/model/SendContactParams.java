/*
 * Holds a sendContact request: target chat, phone number, first and last name, an optional message
 * to reply to and a reply markup; each setter stores its value as given and returns this for
 * chaining.
 */
package io.ralvelia.botsdk.model;

/** 发送联系人入参：sendContact */
public class SendContactParams {
    private String chatId;
    private String phoneNumber;
    private String firstName;
    private String lastName;
    private String replyToMessageId;
    /**
     * Typed as Object, unlike the Map used by SendMessageParams, so any markup value can be
     * passed; it stays null until set.
     */
    private Object replyMarkup;

    public String getChatId() { return chatId; }
    public SendContactParams setChatId(String chatId) { this.chatId = chatId; return this; }

    public String getPhoneNumber() { return phoneNumber; }
    public SendContactParams setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; return this; }

    public String getFirstName() { return firstName; }
    public SendContactParams setFirstName(String firstName) { this.firstName = firstName; return this; }

    public String getLastName() { return lastName; }
    public SendContactParams setLastName(String lastName) { this.lastName = lastName; return this; }

    public String getReplyToMessageId() { return replyToMessageId; }
    public SendContactParams setReplyToMessageId(String replyToMessageId) { this.replyToMessageId = replyToMessageId; return this; }

    public Object getReplyMarkup() { return replyMarkup; }
    public SendContactParams setReplyMarkup(Object replyMarkup) { this.replyMarkup = replyMarkup; return this; }
}
