/*
 * Carries the key, timestamp, nonce and signature sent as headers.
 */
package pl.solratro.vote.http;

public record SignedRequest(String apiKey, String timestamp, String nonce, String signature) {
}
