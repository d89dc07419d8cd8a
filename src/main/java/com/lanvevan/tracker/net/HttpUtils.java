package com.lanvevan.tracker.net;

import org.json.JSONObject;

/**
 * Reads the result code of the server's JSON answers: 0 is success.
 */
public class HttpUtils {
    /** The code given when the answer can't be read. */
    public static final int CODE_UNREADABLE = 10000;

    public static int getResultByJson(String json) {
        try {
            return new JSONObject(json).getInt("code");
        } catch (Exception e) {
            return CODE_UNREADABLE;
        }
    }

    public static int getResultCodeByJson(String json) {
        return getResultByJson(json);
    }

    /** The description ("des") of an answer, or "" when it has none. */
    public static String getDesByJson(String json) {
        try {
            return new JSONObject(json).optString("des", "");
        } catch (Exception e) {
            return "";
        }
    }
}
