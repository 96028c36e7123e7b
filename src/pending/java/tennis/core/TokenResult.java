/*
 * Value object for a token, its expiration time and a response code, with equality, hashing and a
 * readable form. A response code of 0 is treated as absent.
 */
package tennis.core;

public final class TokenResult {

    public final String token;
    public final long expirationTimestamp;
    public final int responseCode;

    public TokenResult(String token, long expirationTimestamp, int responseCode) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
        this.responseCode = responseCode;
    }

    public static ResultBuilder newDefaultResult() {
        // Starts a builder with the expiration preset to 0.
        ResultBuilder builder = new ResultBuilder('\0', 1);
        builder.expirationTimestamp = 0L;
        return builder;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof TokenResult) {
            TokenResult result = (TokenResult) object;
            // Two null tokens count as equal; timestamps must match exactly.
            if ((token == null ? result.token == null : token.equals(result.token)) && expirationTimestamp == result.expirationTimestamp) {
                int respCode = responseCode;
                int otherCode = result.responseCode;
                // A code of 0 matches only 0; other codes are compared by ResponseCodes.sameCode.
                return respCode == 0 ? otherCode == 0 : ResponseCodes.sameCode(respCode, otherCode);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int tokenHash = token == null ? 0 : token.hashCode();
        int hash = (tokenHash ^ 1000003) * 1000003;
        // Folds the high and low 32 bits together: 0x100000002 gives 1 ^ 0x100000002, whose low
        // int is 3.
        int expirationHash = (int) (expirationTimestamp >>> 32 ^ expirationTimestamp);
        int j = responseCode;
        // An absent code of 0 adds nothing to the hash; other codes add their ordinal.
        int codeHash = j != 0 ? ResponseCodes.ordinalOf(j) : 0;
        return codeHash ^ (hash ^ expirationHash) * 1000003;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TokenResult{token=");
        builder.append(this.token);
        builder.append(", tokenExpirationTimestamp=");
        builder.append(this.expirationTimestamp);
        builder.append(", responseCode=");
        int i = this.responseCode;
        // Code 1 prints as an empty string, 2 as BAD_CONFIG, 3 as AUTH_ERROR, and any other value,
        // 0 included, as "null".
        builder.append(i != 1 ? i != 2 ? i != 3 ? "null" : "AUTH_ERROR" : "BAD_CONFIG" : "");
        builder.append("}");
        return builder.toString();
    }
}
