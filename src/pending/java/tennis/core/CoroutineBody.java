package tennis.core;

public interface CoroutineBody {
    Object create(Object obj);

    Object invokeSuspend(Object obj, ij0 completion);
}
