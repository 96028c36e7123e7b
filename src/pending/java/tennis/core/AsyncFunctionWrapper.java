/*
 * Recovers from a failure asynchronously: transform hands the failure cause to the AsyncFallback
 * and returns the future it produces. setResult then installs that future with setFuture, so the
 * outcome follows the fallback's future.
 */
package tennis.core;

import java.io.IOException;

import org.json.JSONException;

public final class AsyncFunctionWrapper extends TransformingFuture {
    @Override
    public final void setResult(Object obj) {
        setFuture((PendingFuture) obj);
    }

    @Override
    public final Object transform(Object obj, Throwable cause) throws com.facebook.gamingservices.t, IOException, JSONException, TransformException {
        AsyncFallback fallback = (AsyncFallback) obj;
        PendingFuture future = fallback.apply(cause);
        // A null future is reported through Errors.raise; the return null after it runs only if
        // raise returns.
        if (future != null) {
            return future;
        }
        Errors.raise(Strings.format("AsyncFunction.apply returned null instead of a Future. Did you mean to return immediateFuture(null)? %s", fallback));
        return null;
    }

    public AsyncFunctionWrapper(PendingFuture future, Class cls, Object obj) {
        super(future, cls, obj);
    }
}
