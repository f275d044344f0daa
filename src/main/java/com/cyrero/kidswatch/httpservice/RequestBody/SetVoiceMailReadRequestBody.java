/*
 * Holds voice_id, a read flag and an access token in final package-private fields, so none can
 * change after construction.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class SetVoiceMailReadRequestBody {
    final String voice_id;
    final boolean read;
    final String access_token;

    public SetVoiceMailReadRequestBody(String id, boolean read, String token){
        this.voice_id = id;
        this.read = read;
        this.access_token = token;
    }
}
