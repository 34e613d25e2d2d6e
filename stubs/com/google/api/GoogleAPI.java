// Stand-in for com.google.api.GoogleAPI (google-api-translate-java; no registry serves it, and
// the web service it called is gone): keeps the referrer the callers set.
package com.google.api;

public class GoogleAPI {
    protected static String referrer;

    public static void setHttpReferrer(String url) {
        referrer = url;
    }
}
