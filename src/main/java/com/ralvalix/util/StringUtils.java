/*
 * String helpers for emptiness and digit checks, random tokens and building query URLs on the base
 * URL from Constants.
 */
package com.ralvalix.util;

import com.ralvalix.constant.Constants;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class StringUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isAllDigits(String s) {
        // Needs at least one digit and only digits across the whole string: "" and "12a" give
        // false, "007" gives true.
        return s != null && s.matches("[0-9]+");
    }

    /**
     * Each character is drawn from the 36 lowercase letters and digits; a length of 0 or less
     * gives an empty string.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /*Constants.baseUrl + path + 编码后的 k=v&...*/
    public static String buildUrl(String path, HashMap<String, String> params) {
        // No separator is added, so path must bring its own, e.g. path "login?" with {a=1} gives
        // baseUrl + "login?a=1"; the HashMap's iteration order sets the pair order.
        return Constants.baseUrl + path + encodeParams(params);
    }

    public static String encodeParams(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Form encoding turns spaces into plus signs and null values into the text null,
                // e.g. {"a b": "x&y"} becomes a+b=x%26y.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
