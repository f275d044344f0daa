/*
 * Pairs a language string with an access token; the constructor takes lang first, then the token.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class SetUserLanguageRequestBody {
    public String access_token;
    public String lang;

    public SetUserLanguageRequestBody(String lang, String access_token){
        this.lang=lang;
        this.access_token=access_token;
    }
}
