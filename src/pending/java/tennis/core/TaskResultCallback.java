/*
 * Sends a result callback to its target according to kind. Kinds 0 and 1 complete a
 * TaskCompletionSource: a null result on success, or an ApiException wrapping the status on
 * failure. Every other kind releases a Holder, whether the call succeeded or failed.
 */
package tennis.core;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskResultCallback implements ResultCallback {

    public final int kind;
    public final Object target;

    public TaskResultCallback(Object target, int type) {
        this.kind = type;
        this.target = target;
    }

    @Override
    public final void onSuccess(Object result) {
        Status status;
        switch (kind) {
            case 0:
                // Kind 0 and the default case cast the result to Status, so a non-Status result
                // throws ClassCastException there; kind 1 accepts any result.
                status = (Status) result;
                TaskCompletionSource source = (TaskCompletionSource) target;
                // setResult throws IllegalStateException if the task has already completed, so
                // each callback must fire at most once.
                source.setResult(null);
                break;
            case 1:
                TaskCompletionSource source2 = (TaskCompletionSource) target;
                source2.setResult(null);
                break;
            default:
                status = (Status) result;
                Holder holder = (Holder) target;
                holder.release();
                break;
        }
    }

    @Override
    public final void onFailure(Status status) {
        switch (kind) {
            case 0:
                TaskCompletionSource source = (TaskCompletionSource) target;
                source.setException(new ApiException(status));
                break;
            case 1:
                TaskCompletionSource source2 = (TaskCompletionSource) target;
                source2.setException(new ApiException(status));
                break;
            default:
                Holder holder = (Holder) target;
                holder.release();
                break;
        }
    }
}
