package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * delete information, body
 */
public class DeleteInformationRequestBody {
    /**
     * These public final fields can be read anywhere and are fixed once the constructor has run.
     */
    public final String inform_id;
    public final String access_token;
	/*
	 * get delete information's id and access_token
	 */
    public DeleteInformationRequestBody(String inform_id, String access_token) {
        this.inform_id = inform_id;
        this.access_token = access_token;
    }
}
