package com.cyrero.kidswatch.httpservice;

import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Holds the REST adapter of the watch service. The API proxy is built on ROOT and rebuilt when the
 * domain changes; callbacks run on the main thread (Retrofit's Android default). The token and
 * user id the app hands in travel as headers on every request, for the calls that carry none
 * themselves (refresh_dtoken).
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    public static String ROOT = "https://api.cyrero.com";

    private static String sAccessToken = "";
    private static String sUid = "";
    private static API sApi;
    private static String sApiRoot;

    private static final RequestInterceptor sInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("access_token", sAccessToken == null ? "" : sAccessToken);
            request.addHeader("user_id", sUid == null ? "" : sUid);
        }
    };

    public static synchronized API get() {
        if (sApi == null || !ROOT.equals(sApiRoot)) {
            sApi = new RestAdapter.Builder()
                    .setEndpoint(ROOT)
                    .setClient(new OkClient(new OkHttpClient()))
                    .setRequestInterceptor(sInterceptor)
                    .build()
                    .create(API.class);
            sApiRoot = ROOT;
        }
        return sApi;
    }

    /**
     * A client for one file URL: its endpoint is the URL up to the last '/', and the caller passes
     * the last segment. Null when the URL can't be used.
     */
    public static Download_API getDownloadClient(String fileUrl) {
        try {
            return new RestAdapter.Builder()
                    .setEndpoint(fileUrl.substring(0, fileUrl.lastIndexOf('/')))
                    .setClient(new OkClient(new OkHttpClient()))
                    .setConverter(new DownloadConverter())
                    .build()
                    .create(Download_API.class);
        } catch (Exception e) {
            Log.e(TAG, "no download client for " + fileUrl, e);
            return null;
        }
    }

    /**
     * The domain is a base URL such as "http://127.0.0.1:8080".
     */
    public static synchronized void setDomain(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            ROOT = domain;
        }
    }

    /**
     * Finds the server that serves this account, then goes on. One server serves every account
     * here, so it goes on at once.
     */
    public static void initDomainByNet(String accountKey, SimpleCallback next) {
        next.doNext();
    }

    public static void setCurrentAccessTokenValue(String accessToken) {
        sAccessToken = accessToken;
    }

    public static void setCurrent_uid(String uid) {
        sUid = uid;
    }
}
