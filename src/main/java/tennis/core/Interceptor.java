/*
 * Declares one method that turns an OkHttp interceptor chain into a Response.
 */
package tennis.core;

import java.io.IOException;

import okhttp3.Response;

public interface Interceptor {
   Response intercept(okhttp3.Interceptor.Chain chain) throws IOException;
}
