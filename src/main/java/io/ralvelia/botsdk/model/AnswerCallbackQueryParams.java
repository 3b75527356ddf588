/*
 * Holds the arguments for answering a callback query: the query id plus optional text, an alert
 * flag, a url and a cache time, each set through a chainable setter that returns this.
 */
package io.ralvelia.botsdk.model;

/**
 * answerCallbackQuery 入参
 */
public class AnswerCallbackQueryParams {
    private String callbackQueryId;
    private String text;
    /**
     * Primitive, so an unset value reads as false rather than absent.
     */
    private boolean showAlert;
    private String url;
    /**
     * Likewise reads as 0 when never set.
     */
    private int cacheTime;

    public AnswerCallbackQueryParams() {}
    /**
     * Leaves text and url null and the flag and cache time at their defaults.
     */
    public AnswerCallbackQueryParams(String callbackQueryId) {
        this.callbackQueryId = callbackQueryId;
    }

    public String getCallbackQueryId() { return callbackQueryId; }
    public AnswerCallbackQueryParams setCallbackQueryId(String callbackQueryId) {
        this.callbackQueryId = callbackQueryId; return this;
    }

    public String getText() { return text; }
    public AnswerCallbackQueryParams setText(String text) { this.text = text; return this; }

    public boolean isShowAlert() { return showAlert; }
    public AnswerCallbackQueryParams setShowAlert(boolean showAlert) { this.showAlert = showAlert; return this; }

    public String getUrl() { return url; }
    public AnswerCallbackQueryParams setUrl(String url) { this.url = url; return this; }

    public int getCacheTime() { return cacheTime; }
    public AnswerCallbackQueryParams setCacheTime(int cacheTime) { this.cacheTime = cacheTime; return this; }
}
