/*
 * Wraps a review token, and toString prints fixed text so the token's contents never appear in it.
 */
package app.spirit.identity;

public final class ReviewRecord$Ready extends ReviewRecord {
    public final ReviewToken token;

    public ReviewRecord$Ready(ReviewToken token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "ReviewRecord.Ready(redacted)";
    }

}
