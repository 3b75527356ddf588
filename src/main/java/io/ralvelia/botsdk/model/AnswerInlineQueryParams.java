/*
 * Mutable request body for answering an inline query, with setters that return this so optional
 * fields can be chained after the two-argument constructor.
 */
package io.ralvelia.botsdk.model;

import java.util.List;
import java.util.Map;

/**
 * answerInlineQuery 入参
 */
public class AnswerInlineQueryParams {
    private String inlineQueryId;
    private List<Map<String, Object>> results;   // 结果对象，结构直接用 Map 承接
    /**
     * Boxed types, so null means unset; the client then sends its defaults.
     */
    private Integer cacheTime;
    private Boolean isPersonal;
    private String nextOffset;

    public AnswerInlineQueryParams() {}

    /**
     * Sets only the two required values; cacheTime, isPersonal and nextOffset stay null.
     */
    public AnswerInlineQueryParams(String inlineQueryId, List<Map<String, Object>> results) {
        this.inlineQueryId = inlineQueryId;
        this.results = results;
    }

    public String getInlineQueryId() { return inlineQueryId; }
    public AnswerInlineQueryParams setInlineQueryId(String inlineQueryId) { this.inlineQueryId = inlineQueryId; return this; }

    public List<Map<String, Object>> getResults() { return results; }
    public AnswerInlineQueryParams setResults(List<Map<String, Object>> results) { this.results = results; return this; }

    public Integer getCacheTime() { return cacheTime; }
    public AnswerInlineQueryParams setCacheTime(Integer cacheTime) { this.cacheTime = cacheTime; return this; }

    public Boolean getIsPersonal() { return isPersonal; }
    public AnswerInlineQueryParams setIsPersonal(Boolean isPersonal) { this.isPersonal = isPersonal; return this; }

    public String getNextOffset() { return nextOffset; }
    public AnswerInlineQueryParams setNextOffset(String nextOffset) { this.nextOffset = nextOffset; return this; }
}
