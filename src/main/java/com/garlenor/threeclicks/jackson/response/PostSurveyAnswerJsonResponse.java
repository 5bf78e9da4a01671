package com.garlenor.threeclicks.jackson.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Server reply to a survey answer: the answer id and the vote count the server now holds for it.
 */
public class PostSurveyAnswerJsonResponse {

    @JsonProperty("answer_id")
    private int answer_id;

    @JsonProperty("count")
    private int count;

    public int getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(int answer_id) {
        this.answer_id = answer_id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
