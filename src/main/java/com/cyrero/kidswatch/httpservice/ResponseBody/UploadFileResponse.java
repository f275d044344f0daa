/*
 * Holds a file ID and a file URL as public strings.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class UploadFileResponse extends BaseResponse {
    public String file_id, file_url;
}
