// Stand-in for the libraries' string cipher, which hides the code's credentials from a reader. It is not rebuilt: decrypt
// hands the text back as it was given, still encoded, so the code runs and nothing hidden is read.
package com.eldatec.libs.core;

public final class Cipher {
    private Cipher() {
    }

    public static String decrypt(String encrypted) {
        return encrypted;
    }
}
