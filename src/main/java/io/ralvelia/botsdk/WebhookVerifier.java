/*
 * Checks webhook authenticity with HMAC-SHA256 keyed by the secret token. verify(five arguments)
 * picks V2 when a V2 header is present, and otherwise uses V1. V2 checks the timestamp window
 * first and only then computes the MAC. Both schemes strip the "sha256=" prefix and compare the
 * decoded bytes in constant time. Every failure, including MAC setup errors, is raised as
 * RalveLiaSignatureException, so callers deal with a single exception type.
 */
package io.ralvelia.botsdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signature verification for RalveLia webhooks.
 * <p>
 * V1 algorithm:
 * <pre>
 *   expected = hex(HMAC-SHA256(secret_token, raw_request_body_bytes))
 *   header   = "sha256=" + expected
 * </pre>
 * V2 signs {@code timestamp + "." + raw_request_body_bytes} the same way and checks the timestamp
 * against a tolerance window. Signatures are compared in constant time on the decoded MAC bytes.
 *
 * <p>Important: always verify against the ORIGINAL raw request body bytes — do not re-serialize.</p>
 */
public final class WebhookVerifier {

    private static final String SIG_PREFIX = "sha256=";

    /** Default tolerance window for V2 timestamp checks (seconds). */
    public static final long DEFAULT_TIMESTAMP_TOLERANCE_SEC = 300L;

    private WebhookVerifier() {
    }

    /** Lowercase hex HMAC-SHA256 of {@code timestampSec + "." + rawBody}. */
    public static String computeSignatureV2Hex(String secret, long timestampSec, byte[] rawBody) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The secret's UTF-8 bytes are the key; any setup failure, including a null secret, is
            // caught below and rethrown.
            mac.init(new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Signs the decimal text of the parsed value, so a header "0100" is checked as "100.",
            // followed by the body.
            mac.update(Long.toString(timestampSec).getBytes(StandardCharsets.UTF_8));
            mac.update((byte) '.');
            mac.update(rawBody);
            return HexFormat.of().formatHex(mac.doFinal());
        } catch (Exception e) {
            throw new RalveLiaSignatureException("HMAC initialization failed: " + e.getMessage());
        }
    }

    /**
     * V2 verification with default 5-minute timestamp tolerance.
     * @throws RalveLiaSignatureException on any failure (map to HTTP 401 in adapters)
     */
    public static void verifyV2(String secret, byte[] rawBody, String signatureHeaderV2, String timestampHeader) {
        // The current time is taken in whole seconds, matching the unit of the timestamp header.
        verifyV2(secret, rawBody, signatureHeaderV2, timestampHeader,
                DEFAULT_TIMESTAMP_TOLERANCE_SEC,
                System.currentTimeMillis() / 1000L);
    }

    /** Overload with an explicit tolerance and current time. */
    static void verifyV2(String secret, byte[] rawBody, String signatureHeaderV2, String timestampHeader,
                                long toleranceSec, long nowSec) {
        // Only null is rejected here; a blank header fails later in parseSigHeader.
        if (signatureHeaderV2 == null) {
            throw new RalveLiaSignatureException("Missing X-RalveLia-Signature-V2");
        }
        if (timestampHeader == null || timestampHeader.isBlank()) {
            throw new RalveLiaSignatureException("Missing X-RalveLia-Timestamp for V2 signature");
        }
        long ts;
        try {
            ts = Long.parseLong(timestampHeader.trim());
        } catch (NumberFormatException e) {
            throw new RalveLiaSignatureException("Invalid X-RalveLia-Timestamp");
        }
        // The window is symmetric and inclusive: with now 1000 and tolerance 300, timestamps 700
        // to 1300 pass, while 699 or 1301 fail before any MAC is computed.
        if (Math.abs(nowSec - ts) > toleranceSec) {
            throw new RalveLiaSignatureException(
                    "Timestamp out of tolerance window (\u00b1" + toleranceSec + "s); possible replay");
        }
        String receivedHex = parseSigHeader(signatureHeaderV2);
        // The MAC uses the parsed timestamp, so the check binds the signature to the exact time
        // that passed the window test.
        String expectedHex = computeSignatureV2Hex(secret, ts, rawBody);
        timingSafeHexCheck(receivedHex, expectedHex, "V2 signature mismatch");
    }

    /** Lowercase hex HMAC-SHA256 of arbitrary bytes (no prefix). */
    public static String computeSignatureHex(String secret, byte[] rawBody) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Computes the MAC over the body alone in one doFinal call; unlike V2, no timestamp is
            // mixed in.
            return HexFormat.of().formatHex(mac.doFinal(rawBody));
        } catch (Exception e) {
            throw new RalveLiaSignatureException("HMAC initialization failed: " + e.getMessage());
        }
    }

    /**
     * @throws RalveLiaSignatureException on any failure (map to HTTP 401 in adapters)
     */
    public static void verify(String secret, byte[] rawBody, String signatureHeader) {
        // V1 has no timestamp, so an identical signed body passes this check any number of times.
        if (signatureHeader == null) {
            throw new RalveLiaSignatureException("Missing X-RalveLia-Signature");
        }
        String receivedHex = parseSigHeader(signatureHeader);
        String expectedHex = computeSignatureHex(secret, rawBody);
        timingSafeHexCheck(receivedHex, expectedHex, "X-RalveLia-Signature does not match");
    }

    /**
     * Verify a webhook delivery, preferring the V2 timestamped signature when present and
     * otherwise falling back to the V1 signature.
     */
    public static void verify(String secret, byte[] rawBody,
                              String signatureV2, String signatureV1, String timestamp) {
        // A blank V2 header counts as absent, so the V1 header alone decides; if V1 is also
        // missing, verify throws.
        if (signatureV2 != null && !signatureV2.isBlank()) {
            verifyV2(secret, rawBody, signatureV2, timestamp);
            return;
        }
        verify(secret, rawBody, signatureV1);
    }

    private static String parseSigHeader(String header) {
        String trimmed = header.trim();
        // The prefix check ignores case and needs at least one character after "sha256=", so a
        // bare prefix is rejected.
        if (trimmed.length() > SIG_PREFIX.length()
                && trimmed.substring(0, SIG_PREFIX.length()).equalsIgnoreCase(SIG_PREFIX)) {
            return trimmed.substring(SIG_PREFIX.length()).trim();
        }
        throw new RalveLiaSignatureException("Invalid signature format (expected sha256=<hex>)");
    }

    private static void timingSafeHexCheck(String receivedHex, String expectedHex, String mismatchMsg) {
        byte[] receivedBytes;
        byte[] expectedBytes;
        try {
            // Hex is decoded in either case, so an uppercase signature still matches; odd length
            // or non-hex characters fail as invalid hex.
            receivedBytes = HexFormat.of().parseHex(receivedHex);
            expectedBytes = HexFormat.of().parseHex(expectedHex);
        } catch (IllegalArgumentException e) {
            throw new RalveLiaSignatureException("Invalid hex in signature");
        }
        // A length mismatch is rejected directly, and equal lengths go to MessageDigest.isEqual,
        // whose time does not depend on where the bytes differ.
        if (receivedBytes.length != expectedBytes.length
                || !MessageDigest.isEqual(receivedBytes, expectedBytes)) {
            throw new RalveLiaSignatureException(mismatchMsg);
        }
    }
}
