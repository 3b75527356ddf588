/*
 * Requests upload credentials for a file by name and size, with optional type, checksum and a
 * metadata map; chainable setters turn a null type or checksum into an empty string and null
 * metadata into a fresh map.
 */
package io.ralvelia.botsdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 申请直传凭证的入参
 */
public class IssueUploadCredentialsParams {
    private String fileName;
    private long fileSize;
    private String fileType = "";
    private String checksum = "";
    /**
     * Each instance starts with its own empty map; the getter returns it directly, so callers can
     * put entries into it.
     */
    private Map<String, Object> metadata = new HashMap<>();

    public IssueUploadCredentialsParams() {}

    public IssueUploadCredentialsParams(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() { return fileName; }
    public IssueUploadCredentialsParams setFileName(String fileName) {
        this.fileName = fileName; return this;
    }

    public long getFileSize() { return fileSize; }
    public IssueUploadCredentialsParams setFileSize(long fileSize) {
        this.fileSize = fileSize; return this;
    }

    public String getFileType() { return fileType; }
    public IssueUploadCredentialsParams setFileType(String fileType) {
        this.fileType = fileType == null ? "" : fileType; return this;
    }

    public String getChecksum() { return checksum; }
    public IssueUploadCredentialsParams setChecksum(String checksum) {
        this.checksum = checksum == null ? "" : checksum; return this;
    }

    public Map<String, Object> getMetadata() { return metadata; }
    public IssueUploadCredentialsParams setMetadata(Map<String, Object> metadata) {
        // A non-null map is kept by reference, so the caller's later edits carry over.
        this.metadata = (metadata == null) ? new HashMap<>() : metadata; return this;
    }
}
