package com.example.commondataprivacy.http;

import android.os.Handler;
import android.os.Looper;

import com.example.commondataprivacy.utils.CommonUtil;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Calls of the account deletion against the server root the caller passes (the app's API root).
 * The client id, access token, user id and language travel in the query, the request in the body.
 * Answers come back on the main thread.
 */
public class HttpUtil
{
    interface UserService
    {
        @POST("user/verify")
        Call<VerifyUserResponse> verifyUser(@Query("client_id") int clientId,
                                            @Query("access_token") String accessToken,
                                            @Query("user_id") String userId,
                                            @Query("language") String language,
                                            @Body VerifyUserRequest request);

        @POST("user/delete")
        Call<DeleteUserResponse> deleteUser(@Query("client_id") int clientId,
                                            @Query("access_token") String accessToken,
                                            @Query("user_id") String userId,
                                            @Query("language") String language,
                                            @Body DeleteUserRequest request);

        @POST("user/reactivate")
        Call<DeleteUserResponse> reactivateUser(@Query("client_id") int clientId,
                                                @Query("access_token") String accessToken,
                                                @Query("user_id") String userId,
                                                @Query("language") String language,
                                                @Body DeleteUserRequest request);
    }

    private static final Executor MAIN_THREAD = new Executor()
    {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command)
        {
            handler.post(command);
        }
    };

    /**
     * Checks the account's e-mail and password; the server then mails a code.
     */
    public static void verifyUser(String url, int clientId, String accessToken, String userId,
                                  VerifyUserRequest request, HttpResponse<VerifyUserResponse> response)
    {
        enqueue(service(url).verifyUser(clientId, accessToken, userId, CommonUtil.getLanguage(), request), response);
    }

    /**
     * Deletes the account with the mailed code and the sid of verifyUser.
     */
    public static void deleteUser(String url, int clientId, String accessToken, String userId,
                                  DeleteUserRequest request, HttpResponse<DeleteUserResponse> response)
    {
        enqueue(service(url).deleteUser(clientId, accessToken, userId, CommonUtil.getLanguage(), request), response);
    }

    /**
     * Takes back a deletion, for an account whose login answered with an expiry time.
     */
    public static void reactivateUser(String url, int clientId, String accessToken, String userId,
                                      DeleteUserRequest request, HttpResponse<DeleteUserResponse> response)
    {
        enqueue(service(url).reactivateUser(clientId, accessToken, userId, CommonUtil.getLanguage(), request), response);
    }

    private static UserService service(String url)
    {
        // Retrofit resolves the relative paths above against a root that ends with "/".
        String root = url.endsWith("/") ? url : url + "/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(root)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .build();
        return retrofit.create(UserService.class);
    }

    private static <T> void enqueue(Call<T> call, final HttpResponse<T> response)
    {
        call.enqueue(new Callback<T>()
        {
            @Override
            public void onResponse(Call<T> call, Response<T> r)
            {
                response.onSuccess(r);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t)
            {
                response.onFailed(t);
            }
        });
    }
}
