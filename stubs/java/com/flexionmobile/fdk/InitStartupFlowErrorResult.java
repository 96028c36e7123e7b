// Stand-in for the Flexion FDK (not served by any registry): a step that failed, with its message.
package com.flexionmobile.fdk;

public final class InitStartupFlowErrorResult {
    private final String message;

    public InitStartupFlowErrorResult(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }
}
