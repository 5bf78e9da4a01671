/*
 * Jackson body of a survey answer, one int field.
 */
package com.garlenor.threeclicks.jackson.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the survey answer request.
 */
public class PostSurveyAnswerJson {

    /**
     * With the getter, it serializes as a single key, for example {"answer_id":3}.
     */
    @JsonProperty("answer_id")
    private int answer_id;

    public int getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(int answer_id) {
        this.answer_id = answer_id;
    }
}
