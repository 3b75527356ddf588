/*
 * Unchecked error carrying the HTTP status, an error code and the response body of a failed API
 * call. The cause-only constructor leaves the status at 0 and the other fields null; RalveLiaBot
 * uses that form to wrap handler failures.
 */
package io.ralvelia.botsdk;

/**
 * Raised when RalveLia Bot API returns a non-success response.
 */
public class RalveLiaApiException extends RuntimeException {

    private final int statusCode;
    private final String code;
    private final String responseBody;

    public RalveLiaApiException(String message, int statusCode, String code, String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.code = code;
        this.responseBody = responseBody;
    }

    public RalveLiaApiException(String message, int statusCode) {
        this(message, statusCode, null, null);
    }

    public RalveLiaApiException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
        this.code = null;
        this.responseBody = null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
