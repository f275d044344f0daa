/*
 * Fetches a file by its id, which is placed as the path under the download endpoint, and passes
 * its bytes back as a DownloadFileResponse.
 */
package com.cyrero.kidswatch.httpservice;

import com.cyrero.kidswatch.httpservice.ResponseBody.DownloadFileResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;

public interface Download_API {
    @GET("/{fileId}")
    @Headers("Content-Type: audio/amr")
    public void downloadFile(@Path("fileId") String fileId, Callback<DownloadFileResponse> callback);
}
