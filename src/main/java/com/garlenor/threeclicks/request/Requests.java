package com.garlenor.threeclicks.request;

import com.android.volley.Request;

/**
 * Server requests: each holds its path below the server_api string and its HTTP method.
 */
public enum Requests {
    POST_SURVEY_ANSWER("survey/answer", Request.Method.POST);

    private final String mUrl;
    private final int mMethod;

    Requests(String url, int method) {
        mUrl = url;
        mMethod = method;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getMethod() {
        return mMethod;
    }
}
