package com.cyrero.kidswatch.httpservice.ResponseBody;

/**
 * The envelope of every server answer: error_id 0 means success; otherwise error_field names the
 * request field the error is about ("" when none). A body that carries no JSON (a download) keeps
 * the defaults.
 */
public class BaseResponse {
    int error_id;
    String error_field;

    public int getErrorId() {
        return error_id;
    }

    public String getErrorField() {
        return error_field == null ? "" : error_field;
    }
}
