/*
 * Callback through which NotificationOperation hands each incoming XMPP stanza to the app.
 */
package com.cyrero.kidswatch.notification;

import org.jivesoftware.smack.packet.Stanza;

public interface NotificationReceiveListener {
    public void receiveMessage(Stanza stanza);
}
