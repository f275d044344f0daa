/*
 * Carries one voice message for a kid with its duration, a broadcast flag and the access token;
 * every field is final and set once in the constructor.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * voice mail request
 */
public class SendVoiceMailRequestBody {
    final String kid_id;
    final String voice;
    final int duration;
    final boolean broadcast;
    final String access_token;
	/*
	 * get kid's id, voice,duration, broadcast, access_token
	 */
    public SendVoiceMailRequestBody(String kid_id, String voice, int duration, boolean broadcast, String access_token) {
        this.kid_id = kid_id;
        this.voice = voice;
        this.duration = duration;
        this.broadcast = broadcast;
        this.access_token = access_token;
    }
}
