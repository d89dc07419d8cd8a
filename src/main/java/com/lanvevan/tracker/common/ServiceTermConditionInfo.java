package com.lanvevan.tracker.common;

/**
 * Where the service terms that the login screen links to are published.
 */
public class ServiceTermConditionInfo {
    public static String getAppTermLink() {
        return "https://" + Constants.Config.HOST + "/terms.html";
    }
}
