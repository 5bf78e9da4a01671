/*
 * Volley request that posts a survey answer. setJsonBody serializes the body with one shared
 * Jackson mapper. parseNetworkResponse turns the reply into a PostSurveyAnswerJsonResponse, or
 * into a ParseError for the error listener. Volley then passes a successful result to the listener
 * in deliverResponse.
 */
package com.garlenor.threeclicks.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garlenor.threeclicks.jackson.response.PostSurveyAnswerJsonResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a survey answer as a JSON body and parses the server reply with Jackson.
 */
public class PostSurveyAnswerRequest extends Request<PostSurveyAnswerJsonResponse> {

    /**
     * One mapper serves every request, both to write bodies and to read replies.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final Response.Listener<PostSurveyAnswerJsonResponse> mListener;
    /**
     * Stays null until setJsonBody is called, so call it before the request is queued.
     */
    private byte[] mBody;

    public PostSurveyAnswerRequest(int method, String url, Response.Listener<PostSurveyAnswerJsonResponse> listener,
                                   Response.ErrorListener errorListener, Context context) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * A body Jackson cannot serialize is rethrown as IllegalArgumentException, so the caller finds
     * out before anything is sent.
     */
    public void setJsonBody(Object body) {
        try {
            mBody = OBJECT_MAPPER.writeValueAsBytes(body);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mBody;
    }

    @Override
    public String getBodyContentType() {
        // Declares the body as UTF-8 JSON, which matches the bytes Jackson writes by default.
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new empty map on each call, so no extra headers are sent.
        return new HashMap<String, String>();
    }

    /**
     * A reply body that does not map onto the response class becomes a ParseError, which reaches
     * the error listener instead of the listener.
     */
    @Override
    protected Response<PostSurveyAnswerJsonResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            PostSurveyAnswerJsonResponse result = OBJECT_MAPPER.readValue(response.data, PostSurveyAnswerJsonResponse.class);
            // Cache entry is derived from the reply's HTTP headers.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(PostSurveyAnswerJsonResponse response) {
        // Volley calls this only for successful parses, on its delivery thread: the main thread
        // for a queue from Volley.newRequestQueue.
        mListener.onResponse(response);
    }
}
