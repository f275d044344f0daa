/*
 * Holds raw byte content; setConent keeps the given array itself rather than a copy, so getContent
 * returns that same array.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class DownloadFileResponse extends BaseResponse {
    private byte[] content;

    public void setConent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
