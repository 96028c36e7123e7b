// Stand-in for the Flexion FDK (not served by any registry): a step that succeeded.
package com.flexionmobile.fdk;

public final class InitSuccessResult {
}
