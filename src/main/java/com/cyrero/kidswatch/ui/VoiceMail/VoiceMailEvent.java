/*
 * Event carrying a message type; START_EDIT is the only type defined.
 */
package com.cyrero.kidswatch.ui.VoiceMail;

public class VoiceMailEvent {
    public static final int START_EDIT = 0;

    public final int mMsgType;

    public VoiceMailEvent (int msgType) {
        mMsgType = msgType;
    }
}
