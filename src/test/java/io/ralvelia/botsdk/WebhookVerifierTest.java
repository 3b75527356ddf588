/*
 * Tests WebhookVerifier's v1 signature (over the body) and v2 signature (over a timestamp and the
 * body). The expected "sha256=" headers come from the verifier's own compute methods, so the tests
 * pin down header parsing, timestamp checks and the choice between headers, not the hash values.
 */
package io.ralvelia.botsdk;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WebhookVerifierTest {

    private static final String SECRET = "whsec";
    private static final byte[] BODY = "{\"update_id\":\"u1\"}".getBytes(StandardCharsets.UTF_8);

    private static String v1(String secret) {
        return "sha256=" + WebhookVerifier.computeSignatureHex(secret, BODY);
    }

    private static String v2(String secret, long ts) {
        return "sha256=" + WebhookVerifier.computeSignatureV2Hex(secret, ts, BODY);
    }

    @Test
    void verifiesV1AndV2Signatures() {
        long now = System.currentTimeMillis() / 1000L;
        WebhookVerifier.verify(SECRET, BODY, v1(SECRET));
        WebhookVerifier.verifyV2(SECRET, BODY, v2(SECRET, now), Long.toString(now));
        // The combined verify takes the v2 header third and the v1 header fourth, and either one
        // alone, with what it needs, is accepted.
        WebhookVerifier.verify(SECRET, BODY, v2(SECRET, now), null, Long.toString(now));
        WebhookVerifier.verify(SECRET, BODY, null, v1(SECRET), null);
    }

    @Test
    void signaturesAreRefusedForAWrongSecretBadFormatOrStaleTime() {
        // The verifyV2 calls below get this fixed clock as an argument, so they do not depend on
        // system time: with a tolerance of 300, now + 300 passes, and now + 301 and now - 301
        // fail.
        long now = 1_700_000_000L;
        String ts = Long.toString(now);
        assertThrows(RalveLiaSignatureException.class, () -> WebhookVerifier.verify(SECRET, BODY, v1("other")));
        // Cutting the first seven characters drops the "sha256=" prefix, which must be present,
        // though a leading space and an upper-case prefix are accepted.
        assertThrows(RalveLiaSignatureException.class, () -> WebhookVerifier.verify(SECRET, BODY, v1(SECRET).substring(7)));
        assertThrows(RalveLiaSignatureException.class, () -> WebhookVerifier.verify(SECRET, BODY, "sha256=zz"));
        assertThrows(RalveLiaSignatureException.class, () -> WebhookVerifier.verify(SECRET, BODY, null));
        assertDoesNotThrow(() -> WebhookVerifier.verify(SECRET, BODY, " SHA256=" + v1(SECRET).substring(7)));
        assertDoesNotThrow(() -> WebhookVerifier.verifyV2(SECRET, BODY, v2(SECRET, now), ts, 300, now + 300));
        assertThrows(RalveLiaSignatureException.class,
                () -> WebhookVerifier.verifyV2(SECRET, BODY, v2(SECRET, now), ts, 300, now + 301));
        assertThrows(RalveLiaSignatureException.class,
                () -> WebhookVerifier.verifyV2(SECRET, BODY, v2(SECRET, now), "soon", 300, now));
        assertThrows(RalveLiaSignatureException.class,
                () -> WebhookVerifier.verifyV2(SECRET, BODY, v2(SECRET, now), ts, 300, now - 301));
        // The signature was made for now + 1 but the header says now, so it is refused.
        assertThrows(RalveLiaSignatureException.class,
                () -> WebhookVerifier.verifyV2(SECRET, BODY, v2(SECRET, now + 1), ts, 300, now));
    }

    @Test
    void aV2SignatureIsPreferredOverV1() {
        long now = System.currentTimeMillis() / 1000L;
        String ts = Long.toString(now);
        // When a v2 header and its timestamp are present, they decide alone: a valid v1 cannot
        // make up for a bad v2, and a bad v1 does not spoil a good v2.
        assertThrows(RalveLiaSignatureException.class,
                () -> WebhookVerifier.verify(SECRET, BODY, v2("other", now), v1(SECRET), ts));
        assertDoesNotThrow(() -> WebhookVerifier.verify(SECRET, BODY, v2(SECRET, now), "sha256=00", ts));
        // A v2 header without a timestamp fails and does not fall back to the valid v1 header.
        assertThrows(RalveLiaSignatureException.class,
                () -> WebhookVerifier.verify(SECRET, BODY, v2(SECRET, now), v1(SECRET), null));
    }
}
