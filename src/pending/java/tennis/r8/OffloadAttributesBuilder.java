/*
 * Collects offload attribute flags and builds OffloadAttributes from them. If a secondary flag is
 * set without isFormatSupportedForOffload, it logs a warning and returns null.
 */
package tennis.r8;

public final class OffloadAttributesBuilder {
  public boolean isFormatSupportedForOffload;
  public boolean secondaryFlagA;
  public boolean secondaryFlagB;
  public int count = 0;

  public final OffloadAttributes build() {
    if (!isFormatSupportedForOffload && (secondaryFlagA || secondaryFlagB)) {
      DebugLog.warn("Secondary offload attribute fields are true but primary isFormatSupportedForOffload is false");
      return null;
    }
    return new OffloadAttributes(this);
  }
}
