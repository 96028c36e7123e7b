// Stand-in for the Flexion FDK (not served by any registry): the callback that each flow step hands its result to.
package com.flexionmobile.fdk;

public interface Callback<T> {
    void onResult(T result);
}
