/*
 * Wraps an Okio Source and passes reading, closing and timeouts straight to the wrapped delegate.
 * Subclasses can override read or close to watch or change the stream, while timeout and toString
 * stay fixed. A subclass named Counting, for example, prints as Counting(delegate).
 */
package tennis.core;

import java.io.IOException;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

public abstract class ForwardingSource implements Source {
   public final Source delegate;

   @Override
   public void close() throws IOException {
      
      this.delegate.close();
   }

   @Override
   public long read(Buffer sink, long byteCount) throws IOException {
      
      return this.delegate.read(sink, byteCount);
   }


   @Override
   public final Timeout timeout() {
      return this.delegate.timeout();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.getClass().getSimpleName());
      builder.append("(");
      builder.append(this.delegate);
      builder.append(")");
      return builder.toString();
   }
   public ForwardingSource(Source delegate) {
      
      this.delegate = delegate;
   }
}
