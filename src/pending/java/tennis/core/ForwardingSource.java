package tennis.core;

import java.io.IOException;

public abstract class ForwardingSource implements DataSource {
   public final DataSource delegate;

   @Override
   public void close() throws IOException {
      
      this.delegate.close();
   }

   @Override
   public long read(DataBuffer sink, long byteCount) {
      
      return this.delegate.read(sink, byteCount);
   }


   @Override
   public final TimeoutSettings timeout() {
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
   public ForwardingSource(DataSource delegate) {
      
      this.delegate = delegate;
   }
}
