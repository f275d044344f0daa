package com.cyrero.kidswatch.httpservice;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.httpservice.RequestBody.SetUserLanguageRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;

/**
 * Small shared HTTP helpers: the language code the server expects, and telling the server the
 * user's language.
 */
public class MoveTimeHttpUtils {

    public static String getLanguage() {
        return com.example.commondataprivacy.utils.CommonUtil.getLanguage();
    }

    /**
     * Sends the phone's language to the server for the signed-in user.
     */
    public static void setUserLanguage() {
        SetUserLanguageRequestBody body = new SetUserLanguageRequestBody(getLanguage(),
                KidsWatchApp.getInstance().getAccessToken());
        HttpClient.get().setUserLanguage(body, new HttpResponseCallback<BaseResponse>(null, "MoveTimeHttpUtils") {
            @Override
            public void DoAfterSuccess(BaseResponse baseResponse) {
            }

            @Override
            public void DoAfterFailure() {
            }
        });
    }
}
