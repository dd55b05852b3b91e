/*
 * Holds one pending reward's four text fields as an immutable record.
 */
package pl.solratro.vote.api;

public record PendingReward(String claimToken, String player, String rewardKey, String createdAt) {
}
