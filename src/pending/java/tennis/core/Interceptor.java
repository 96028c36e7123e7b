package tennis.core;

import java.io.IOException;

public interface Interceptor {
   InterceptorResult intercept(InterceptorChain chain) throws IOException;
}
