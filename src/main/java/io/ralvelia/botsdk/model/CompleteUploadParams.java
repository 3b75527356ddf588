/*
 * Describes a finished direct upload: storage key, file name and size, plus type, checksum,
 * category and a public-access flag; chainable setters return this, and three of them replace null
 * with a default so type, checksum and category are never null.
 */
package io.ralvelia.botsdk.model;

/**
 * 完成直传的入参
 */
public class CompleteUploadParams {
    private String key;
    private String fileName;
    /**
     * Primitive long, so an unset size reads as 0.
     */
    private long fileSize;
    /**
     * setFileType(null) resets this to the empty string, as does setChecksum(null) for checksum.
     */
    private String fileType = "";
    private String checksum = "";
    /**
     * setCategory(null) restores this default of "bot" rather than storing null.
     */
    private String category = "bot";
    /**
     * Uploads default to non-public.
     */
    private boolean publicAccess = false;

    public String getKey() { return key; }
    public CompleteUploadParams setKey(String key) { this.key = key; return this; }

    public String getFileName() { return fileName; }
    public CompleteUploadParams setFileName(String fileName) { this.fileName = fileName; return this; }

    public long getFileSize() { return fileSize; }
    public CompleteUploadParams setFileSize(long fileSize) { this.fileSize = fileSize; return this; }

    public String getFileType() { return fileType; }
    public CompleteUploadParams setFileType(String fileType) { this.fileType = fileType == null ? "" : fileType; return this; }

    public String getChecksum() { return checksum; }
    public CompleteUploadParams setChecksum(String checksum) { this.checksum = checksum == null ? "" : checksum; return this; }

    public String getCategory() { return category; }
    public CompleteUploadParams setCategory(String category) { this.category = category == null ? "bot" : category; return this; }

    public boolean isPublicAccess() { return publicAccess; }
    public CompleteUploadParams setPublicAccess(boolean publicAccess) { this.publicAccess = publicAccess; return this; }
}
