/*
 * Names a kid, the voice entries to delete and an access token, all in public fields.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

import java.util.ArrayList;

/*
 * delete voice message
 */
public class DeleteVoiceMessageBody {
    public String kid_id;
    public ArrayList<String> voices;
    public String access_token;
	/*
	 * save voices, kid's id, and access_token
	 */
    public DeleteVoiceMessageBody(String kid_id, ArrayList<String> voices, String access_token) {
        this.kid_id = kid_id;
        this.voices = voices;
        this.access_token = access_token;
    }
}
