/*
 * Holds a media send request: chat and file id, a caption, optional size, length and audio
 * details, and an optional message to reply to; every setter returns this so calls chain.
 */
package io.ralvelia.botsdk.model;

/**
 * 发送媒体入参
 */
public class SendMediaParams {
    private String chatId;

    /** 必填：要发送的文件 id */
    private String fileId;

    /** 可选：说明 */
    private String caption = "";

    /** 以下字段可选，未设置时为 null */
    private Double duration;          // 音频／视频时长（秒）
    /**
     * Boxed types let width, height and the duration above stay null until set, telling unset
     * apart from 0; setWidth(null) clears a value again.
     */
    private Integer width;            // 视频宽
    private Integer height;           // 视频高
    /**
     * Plain strings for thumbnail, performer and title are kept as given, null meaning unset.
     */
    private String thumbnailUrl;      // 缩略图
    private String performer;         // 音频
    private String title;             // 音频

    /** 可选：回复某条消息 */
    private String replyToMessageId;

    /**
     * Leaves every field null except the caption.
     */
    public SendMediaParams() {}

    /**
     * Sets only the two ids; caption stays empty and the optional fields null.
     */
    public SendMediaParams(String chatId, String fileId) {
        this.chatId = chatId;
        this.fileId = fileId;
    }

    // == Getter / Setter == //
    public String getChatId() { return chatId; }
    public SendMediaParams setChatId(String chatId) { this.chatId = chatId; return this; }

    public String getFileId() { return fileId; }
    public SendMediaParams setFileId(String fileId) { this.fileId = fileId; return this; }

    public String getCaption() { return caption; }
    public SendMediaParams setCaption(String caption) {
        this.caption = caption == null ? "" : caption; return this;
    }

    public Double getDuration() { return duration; }
    public SendMediaParams setDuration(Double duration) { this.duration = duration; return this; }

    public Integer getWidth() { return width; }
    public SendMediaParams setWidth(Integer width) { this.width = width; return this; }

    public Integer getHeight() { return height; }
    public SendMediaParams setHeight(Integer height) { this.height = height; return this; }

    public String getThumbnailUrl() { return thumbnailUrl; }
    public SendMediaParams setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; return this; }

    public String getPerformer() { return performer; }
    public SendMediaParams setPerformer(String performer) { this.performer = performer; return this; }

    public String getTitle() { return title; }
    public SendMediaParams setTitle(String title) { this.title = title; return this; }

    public String getReplyToMessageId() { return replyToMessageId; }
    public SendMediaParams setReplyToMessageId(String replyToMessageId) { this.replyToMessageId = replyToMessageId; return this; }
}
