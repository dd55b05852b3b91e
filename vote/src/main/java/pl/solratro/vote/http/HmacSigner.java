/*
 * Produces the authentication values for one API request: the api key, a timestamp in epoch
 * seconds, a fresh random nonce and a hex signature, returned together as a SignedRequest.
 */
package pl.solratro.vote.http;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs METHOD, path, timestamp, nonce and body, joined by "\n", with HMAC-SHA256 keyed by the secret.
 */
public final class HmacSigner {
    /**
     * One SecureRandom is kept for the signer's lifetime and reused for every nonce.
     */
    private final SecureRandom random = new SecureRandom();

    public SignedRequest sign(String method, String path, String body, String apiKey, String secret) {
        String timestamp = Long.toString(Instant.now().getEpochSecond());
        // 16 random bytes become a 32-character lowercase hex nonce.
        byte[] nonceBytes = new byte[16];
        random.nextBytes(nonceBytes);
        String nonce = HexFormat.of().formatHex(nonceBytes);
        // The method is upper-cased so "post" and "POST" sign alike; an empty body still leaves a
        // trailing newline after the nonce.
        String payload = String.join("\n", method.toUpperCase(Locale.ROOT), path, timestamp, nonce, body);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
            return new SignedRequest(apiKey, timestamp, nonce, signature);
        } catch (GeneralSecurityException ex) {
            // The checked exception is rethrown unchecked, so callers of sign need no throws
            // clause.
            throw new IllegalStateException("HMAC-SHA256 is not available.", ex);
        }
    }
}
