/*
 * Declares the app's Retrofit endpoints for accounts, kids and their contacts, watch settings and
 * upgrades, location, safe zones, voice messages and notifications. Retrofit builds an
 * implementation of this interface at runtime; each call either serializes its @Body object or
 * fills in its @Query parameters, sends the request, and passes the converted response type to the
 * callback. Most GETs carry the access token as a query parameter, while most POSTs send a request
 * body object instead. Several methods share one path and differ only in the body or query they
 * send, so the path alone does not identify the operation.
 */
package com.cyrero.kidswatch.httpservice;

import com.cyrero.kidswatch.httpservice.RequestBody.AddContactRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.AddKidRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.ChangeEmailRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.ChangePasswordRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.ChangePhoneRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.CheckIMEIRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.CheckIMEIValidationCodeRequest;
import com.cyrero.kidswatch.httpservice.RequestBody.CheckPasswordRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.CheckValidationCodeRequest;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteInformationRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteKidRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.DeleteVoiceMessageBody;
import com.cyrero.kidswatch.httpservice.RequestBody.LBSRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.LoginRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.LogoutRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.MonitorKidRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.RegisterRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SendCodeToPhoneRequest;
import com.cyrero.kidswatch.httpservice.RequestBody.SendEmailValidCodeRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SendPasswordRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SendRetrievePasswordCodeRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SendVoiceMailRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetContactRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetDeviceIDRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetFenceRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetFenceStatusBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetInformationReadRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetUserLanguageRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetVoiceMailReadRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetWatchConfigRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.TransferAdminRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.UpdateContactsRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.UpdateKidRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.WatchUpgradeRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.AddKidResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetAddressByLatLngResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetContactListResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetFenceResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetIndividualKidInfoResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetInformationListResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetInformationResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidLocationsResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidOnlineStatusResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidStatusResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetKidsListResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetRefreshTokenResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetStatusListResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUnreadInformationResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUpgradeStatusResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUserInfoResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVersionResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVoiceMailUnreadResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetVoiceMailsResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetWatchConfigResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.LBSResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.RegisterOrLoginResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendPasswordResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendValidCodeResponse;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendVoiceMailResponseBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.UploadFileResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Every method returns void and takes a Callback as its last parameter, which makes Retrofit 1 run
 * the request asynchronously and report success or failure through the callback instead of a
 * return value.
 */
public interface API {
    @POST("/user/check_imei")
    void checkIMEI(@Body CheckIMEIRequestBody requestBody, Callback<BaseResponse> callback);

    /**
     * Posts to the same /user/check_vcode path as checkValidationCode; the two differ only in the
     * request body object that is serialized.
     */
    @POST("/user/check_vcode")
    void checkIMEIValidationCode(
            @Body CheckIMEIValidationCodeRequest requestBody, Callback<BaseResponse> callback);

    @POST("/user/check_pass")
    void checkPassword(@Body CheckPasswordRequestBody requestBody, Callback<BaseResponse> callback);

    /**
     * Shares its path and BaseResponse result with checkIMEIValidationCode, so the body type is
     * the only difference between the two calls.
     */
    @POST("/user/check_vcode")
    void checkValidationCode(
            @Body CheckValidationCodeRequest requstBody, Callback<BaseResponse> callback);

    /**
     * Registration parses the same RegisterOrLoginResponse type as loginUser, so one callback type
     * can handle the result of either call.
     */
    @POST("/user/register")
    void registerUser(
            @Body RegisterRequestBody requestBody, Callback<RegisterOrLoginResponse> callback);

    @POST("/user/login")
    void loginUser(@Body LoginRequestBody requestBody, Callback<RegisterOrLoginResponse> callback);

    /**
     * Sent as multipart: the file becomes the part named filedata, while the token stays in the
     * URL query string. Shares /file/upload with uploadVoiceMail, which also adds type and
     * duration query parameters.
     */
    @Multipart
    @POST("/file/upload")
    void uploadImage(@Part("filedata") TypedFile file, @Query("access_token") String token,
            Callback<UploadFileResponse> callback);

    @GET("/user/info")
    void getUserInfo(@Query("user_id") String userId, @Query("username") String userNmame,
            @Query("access_token") String token, Callback<GetUserInfoResponse> callback);

    @POST("/user/logout")
    void logoutUser(
            @Body LogoutRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/user/password/change")
    void changePassword(
            @Body ChangePasswordRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/user/phone/change")
    void changePhone(@Body ChangePhoneRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/user/email/change")
    void changeEmail(@Body ChangeEmailRequestBody requestbody, Callback<BaseResponse> callback);

    /**
     * Shares /user/email/confirm with sendEmailRetrievePasswordCode; the two differ only in body
     * type, and both parse SendValidCodeResponse.
     */
    @POST("/user/email/confirm")
    void sendEmailValidCode(
            @Body SendEmailValidCodeRequestBody requestBody,
            Callback<SendValidCodeResponse> callback);

    @POST("/user/phone/confirm")
    void sendCodeToPhone(@Body SendCodeToPhoneRequest requestBody,
            Callback<SendValidCodeResponse> callback);

    @POST("/user/email/confirm")
    void sendEmailRetrievePasswordCode(
            @Body SendRetrievePasswordCodeRequestBody requestBody,
            Callback<SendValidCodeResponse> callback);

    /**
     * Unlike the other account write calls, which parse BaseResponse, this one parses its own
     * SendPasswordResponse.
     */
    @POST("/user/password/reset")
    void sendPassword(
            @Body SendPasswordRequestBody requestBody, Callback<SendPasswordResponse> callback);

    @POST("/user/set_device")
    void setDeviceID(
            @Body SetDeviceIDRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/watch/set_config")
    void setWatchConfig(
            @Body SetWatchConfigRequestBody watchConfigRequestBody,
            Callback<BaseResponse> callback);


    // kids api
    @POST("/kid/add")
    void addKid(@Body AddKidRequestBody requestBody, Callback<AddKidResponse> callback);

    /**
     * The only kid GET here that sends no kid_id; the request carries just the access token.
     */
    @GET("/kid/list")
    void getKidsList(@Query("access_token") String token, Callback<GetKidsListResponse> callback);

    /**
     * Uses the same /kid/info path as getIndividualKidInfoByImei; this call identifies the kid by
     * kid_id and the other by imei, and both parse GetIndividualKidInfoResponse.
     */
    @GET("/kid/info")
    void getIndividualKidInfo(
            @Query("kid_id") String kidId, @Query("access_token") String token,
            Callback<GetIndividualKidInfoResponse> callback);

    /**
     * Sends imei in place of kid_id on the same path, so a kid can be looked up from the watch's
     * IMEI before its id is known to the caller.
     */
    @GET("/kid/info")
    void getIndividualKidInfoByImei(
            @Query("imei") String imei, @Query("access_token") String token,
            Callback<GetIndividualKidInfoResponse> callback);

    @POST("/kid/update")
    void updateKidInfo(
            @Body UpdateKidRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/kid/delete")
    void deleteIndividualKid(
            @Body DeleteKidRequestBody requestBody, Callback<BaseResponse> callback);

    @GET("/kid/contacts/list")
    void getContactList(
            @Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetContactListResponse> callback);

    @POST("/kid/contacts/set")
    void setContacts(@Body SetContactRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/kid/contacts/update")
    void updateContacts(
            @Body UpdateContactsRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/kid/contacts/admin")
    void transferAdmin(
            @Body TransferAdminRequestBody requestBody, Callback<BaseResponse> callback);

    @POST("/kid/contacts/add")
    void addContact(@Body AddContactRequestBody requestBody, Callback<BaseResponse> callback);

    @GET("/kid/status")
    void getKidStatus(
            @Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetKidStatusResponse> callback);

    @GET("/watch/get_version")
    void getWatchVersionInfo(
            @Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetVersionResponse> callback);

    /**
     * Only sends the upgrade request and gets a BaseResponse back; the upgrade's state is read
     * through getUpgradeStatus on /watch/upgrade_status.
     */
    @POST("/watch/upgrade")
    void upgradeWatch(@Body WatchUpgradeRequestBody requestBody,
                      Callback<BaseResponse> callback);

    @GET("/watch/get_config")
    void getWatchConfig(
            @Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetWatchConfigResponse> callback);

    // map
    @GET("/geocode/regeo")
    void getAddressByLagLng(
            @Query("lat") double lat, @Query("lng") double lng, @Query("access_token") String tokon,
            Callback<GetAddressByLatLngResponse> callback);

    /**
     * Returns a single location for the kid; a time range of locations comes from getKidLocations
     * on the plural /kid/locations path, which adds start_time and end_time.
     */
    @GET("/kid/location")
    void getKidLocation(
            @Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetKidLocationResponse> callback);

    /**
     * Unlike the other location calls, this one posts its input as a body rather than query
     * parameters and parses a dedicated LBSResponse.
     */
    @POST("/lbs")
    void getLocationViaLBS(@Body LBSRequestBody requestBody, Callback<LBSResponse> callback);

    @GET("/kid/online_status")
    void getKidOnlineStatus(
            @Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetKidOnlineStatusResponse> callback);

    @POST("/kid/monitor")
    void startMonitorKid(@Body MonitorKidRequestBody requestBody, Callback<BaseResponse> callback);

    /**
     * Sends no token or other parameter of its own, unlike every other GET in this interface,
     * which all append access_token.
     */
    @GET("/user/refresh_dtoken")
    void refreshToken(Callback<GetRefreshTokenResponse> callback);

    // safe zone
    @POST("/kid/set_fence")
    void setFence(@Body SetFenceRequestBody requestBody,
            Callback<BaseResponse> callback);

    /**
     * Posts to the same /kid/set_fence path as setFence and differs from it only in the body
     * object it serializes.
     */
    @POST("/kid/set_fence")
    void setFenceStatus(@Body SetFenceStatusBody requestBody, Callback<BaseResponse> callback);

    @GET("/kid/get_fence")
    void getFence(@Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetFenceResponse> callback);

    // watch chat messages
    @POST("/message/send")
    void sendVoiceMail(@Body SendVoiceMailRequestBody requestBody,
            Callback<SendVoiceMailResponseBody> callback);

    /**
     * Both page ids go into the query exactly as given; a null id is dropped from the URL, so
     * either bound can be left off.
     */
    @GET("/message/voices")
    void getVoiceMails(@Query("kid_id") String kid_id, @Query("page_first_id") String page_first_id,
            @Query("page_last_id") String page_last_id, @Query("access_token") String token,
            Callback<GetVoiceMailsResponse> callback);

    @POST("/message/read")
    void setVoiceMailReadStatus(@Body SetVoiceMailReadRequestBody requestBody,
            Callback<BaseResponse> callback);

    /**
     * Same multipart /file/upload path as uploadImage, plus type and duration query parameters;
     * duration is an int and is sent as its decimal text, so 5 becomes duration=5.
     */
    @Multipart
    @POST("/file/upload")
    void uploadVoiceMail(@Part("filedata") TypedFile file, @Query("type") String type,
            @Query("access_token") String token, @Query("duration") int duration,
            Callback<UploadFileResponse> callback);

    @GET("/message/unread")
    void getUnreadVoiceMails(@Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetVoiceMailUnreadResponse> callback);

    @POST("/message/remove")
    void deleteVoiceMails(@Body DeleteVoiceMessageBody requestBody,
            Callback<BaseResponse> callback);

    // message center
    @GET("/inform/list")
    void getInformationList(@Query("kid_id") String kidId, @Query("page_first_id") String pageFirstId,
            @Query("page_last_id") String pageLastId, @Query("access_token") String token,
            Callback<GetInformationListResponse> callback);

    /**
     * Unlike getUnreadVoiceMails, this call also sends a language query parameter; a null language
     * is dropped from the URL.
     */
    @GET("/inform/unread")
    void getUnreadInformation(@Query("kid_id") String kidId, @Query("language") String language,
            @Query("access_token") String token, Callback<GetUnreadInformationResponse> callback);

    @POST("/inform/read")
    void setInformationRead(@Body SetInformationReadRequestBody requstBody,
            Callback<BaseResponse> callback);

    @GET("/inform/get")
    void getInformation(@Query("inform_id") String informId, @Query("access_token") String token,
            HttpResponseCallback<GetInformationResponse> callback);

    @POST("/inform/delete")
    void deleteInformation(@Body DeleteInformationRequestBody requesrtBody,
            Callback<BaseResponse> callback);

    /**
     * start_time and end_time are longs and are sent as their decimal text, so 1000 and 2000
     * become start_time=1000&end_time=2000.
     */
    @GET("/kid/locations")
    void getKidLocations(
            @Query("kid_id") String kidId, @Query("start_time") long startTime,
            @Query("end_time") long endTime,
            @Query("access_token") String token, Callback<GetKidLocationsResponse> callback);

    @POST("/user/lang")
    void setUserLanguage(@Body SetUserLanguageRequestBody requestBody,
            Callback<BaseResponse> callback);

    /**
     * All of by, the time range and tz go into the query string; tz is an int, so a value of -5 is
     * sent as tz=-5.
     */
    @GET("/kid/status/list")
    void getStatusList(@Query("kid_id") String kidId, @Query("by") String by,
            @Query("start_time") long startTime, @Query("end_time") long endTime,
            @Query("tz") int tz, @Query("access_token") String token,
            Callback<GetStatusListResponse> callback);

    @GET("/watch/upgrade_status")
    void getUpgradeStatus(@Query("kid_id") String kid_id, @Query("access_token") String token,
            Callback<GetUpgradeStatusResponse> callback);

}
