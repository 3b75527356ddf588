/*
 * Unchecked failure for signature, timestamp or payload checks; the bundled webhook handler
 * answers it with 401.
 */
package io.ralvelia.botsdk;

/**
 * Thrown when the webhook signature or timestamp check fails.
 * Maps to HTTP 401 when used inside a request handler.
 */
public class RalveLiaSignatureException extends RuntimeException {

    public RalveLiaSignatureException(String message) {
        super(message);
    }
}
