/*
 * Holds a voice_id and a time as public fields.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class SendVoiceMailResponseBody extends BaseResponse{
    public String voice_id;
    public long time;
}
