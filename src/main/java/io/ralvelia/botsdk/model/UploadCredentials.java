/*
 * Holds the details of a direct upload: a key, the URL that receives the bytes, and the HTTP
 * method and content type to use. No @JsonProperty renames the fields, so the JSON keys must be
 * camelCase exactly as named.
 */
package io.ralvelia.botsdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 直传凭证：{ key, uploadUrl, method, contentType }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadCredentials {
    private String key;
    private String uploadUrl;
    private String method;
    private String contentType;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getUploadUrl() { return uploadUrl; }
    public void setUploadUrl(String uploadUrl) { this.uploadUrl = uploadUrl; }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
}
