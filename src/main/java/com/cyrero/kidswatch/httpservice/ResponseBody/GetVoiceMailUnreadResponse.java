/*
 * A single public unread count added to BaseResponse, 0 by default.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class GetVoiceMailUnreadResponse extends BaseResponse{
    public int unread;
}
