/*
 * A checked exception that carries a message and, optionally, the cause behind it.
 */
package tennis.core;

public final class ResultException extends Exception {
   public ResultException(String message) {
      super(message);
   }

   public ResultException(String message, Throwable cause) {
      super(message, cause);
   }
}
