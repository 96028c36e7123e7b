/*
 * IOException that carries an int code alongside the wrapped cause.
 */
package tennis.core;

import java.io.IOException;

public final class CodedIoException extends IOException {
  public final int code;

  public CodedIoException(int code, Exception cause) {
    super(cause);
    this.code = code;
  }

}
