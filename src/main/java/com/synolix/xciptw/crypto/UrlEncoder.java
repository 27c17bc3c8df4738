package com.synolix.xciptw.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Codec of the stored account values: encrypt gives the Base64 of the text (UTF-8), decrypt turns
 * it back into the text.
 */
public class UrlEncoder {

    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
