/*
 * Declares a create step taking one argument and a suspend step run with a Kotlin continuation.
 */
package tennis.core;

import kotlin.coroutines.Continuation;

public interface CoroutineBody {
    Object create(Object obj);

    Object invokeSuspend(Object obj, Continuation completion);
}
