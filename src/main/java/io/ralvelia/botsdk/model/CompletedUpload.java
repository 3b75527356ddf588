/*
 * Holds the id returned once an upload completes; the client tests pass it straight into
 * SendMediaParams as the file id.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 完成直传的返回：id 即发送媒体时的 file_id
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompletedUpload {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
