/*
 * Carries one integer id over the app event bus from the registration fragments to
 * RegisterActivity, whose receiveEvent switches on these four constants.
 */
package com.cyrero.kidswatch.ui.User;

public class RegisterBusEvent {
    public static final int MSG_TO_LINK_EMAIL = 0;
    public static final int MSG_TO_LINK_PHONE = 1;
    public static final int MSG_TO_LINK_ACCOUNT = 2;
    public static final int MSG_SHOW_PRIVACY = 3;

    public int mMsgId = 0;

    public RegisterBusEvent(int msgId){
        mMsgId = msgId;
    }
}
