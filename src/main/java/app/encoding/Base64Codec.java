/*
 * Converts between byte arrays and single-line standard Base64 using Android's Base64. encodeJson
 * first serializes a JSONObject to UTF-8 text, and decode expects the same unwrapped form the
 * encoders produce.
 */
package app.encoding;

import android.util.Base64;

import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * Standard Base64 helpers without line wrapping (Base64.NO_WRAP).
 */
public abstract class Base64Codec {

    public static final String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static final String encodeJson(JSONObject json) {
        byte[] bytes = json.toString().getBytes(Charsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static final byte[] decode(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }
}
