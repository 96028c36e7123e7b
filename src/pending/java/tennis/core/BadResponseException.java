/*
 * Exception that keeps the HTTP response code in responseCode and gives its superclass the code
 * 2004 and a message built from the response code.
 */
package tennis.core;

import java.util.Map;

public final class BadResponseException extends tu1 {
    public final int responseCode;

    public BadResponseException(int i, hq0 hq0Var, Map map) {
        super(2004, hq0Var, ri.g(i, "Response code: "));
        this.responseCode = i;
    }
}
