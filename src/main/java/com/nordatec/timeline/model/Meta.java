/*
 * Plain holder for a response's numeric status code and its error text; getMessage returns the
 * error_message field.
 */
package com.nordatec.timeline.model;

public class Meta {

    private int code;

    private String error_message;

    public Meta(){}

    public Meta(int code, String error_message) {
        this.code = code;
        this.error_message = error_message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage(){
        return error_message;
    }
}
