/*
 * Reads a whole stream into a string, and builds a URL query string from a map.
 */
package com.calvalio.TAT.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class StreamUtils {

    /**
     * Uses the platform default charset and ends every line with a newline, including the last. An
     * IOException stops reading and returns what was read so far.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            is.close();
        } catch (IOException unused) {
        }
        return sb.toString();
    }

    /**
     * Example: {a=1, b=x y} gives a=1&b=x+y in map iteration order. Only values are encoded, and a
     * null map gives an empty string.
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        boolean firstParam = true;
        if (params != null) {
            for (String key : params.keySet()) {
                if (!firstParam) sb.append("&");
                try {
                    sb.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException unused) {
                }
                firstParam = false;
            }
        }
        return sb.toString();
    }
}
