/*
 * Keeps one XMPP client session alive on a background thread and passes incoming stanzas to a
 * NotificationReceiveListener. start_service launches MessageThread. Its loop moves M_STATE
 * through init, connect, login and listener registration, then alternates between OPERATE_CMD and
 * IDLE. It falls back to an earlier state whenever the connection drops or the login is lost. The
 * builder, the connection and the listener flag are shared by the xmpp_* methods, so xmpp_init
 * must run before xmpp_connect, and xmpp_connect before xmpp_login or xmpp_send_stanza. Other
 * threads hand outgoing messages to the loop through MessageThread.sendMessage.
 */
package com.cyrero.kidswatch.notification;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.offline.OfflineMessageManager;

/**
 * Used as a process-wide singleton through getInstance; the constructor is package-private.
 */
public class NotificationOperation {

    private static final String TAG = "NotificationOperation";

    /**
     * Default XMPP host, and always the service name in xmpp_init, even when the host preference
     * names another server.
     */
    private static final String SERVER_URL = "www.server.example";

    /** Default preferences naming the host and port connected to; default SERVER_URL and 5222. */
    public static final String HOST_KEY = "xmpp_host";
    public static final String PORT_KEY = "xmpp_port";

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static NotificationOperation m_notification = null;
    /**
     * The current worker loop; start_service replaces it and stops the old one by clearing its
     * isRunning flag.
     */
    MessageThread messageThread;

    /**
     * Shared by every xmpp_* method; null until the first xmpp_connect, and null again after each
     * xmpp_init drops it.
     */
    private XMPPTCPConnection m_connection = null;

    /**
     * Created once and reconfigured on each xmpp_init; xmpp_connect builds each new connection
     * from it.
     */
    private XMPPTCPConnectionConfiguration.Builder m_builder = null;

    NotificationReceiveListener m_msgReceiveListener = null;

    /**
     * Keeps setMessageReceiveListener from adding a second stanza listener to the same connection;
     * xmpp_init clears it when it drops the connection.
     */
    private Boolean isSetListener = false;

    /**
     * Written by the worker loop, by xmpp_init and by start_service, which resets it to NON_INIT
     * so that the next init runs in full.
     */
    XMPP_STATE_E M_STATE = XMPP_STATE_E.NON_INIT;
    /**
     * MessageThread.sendMessage sets CMD_SEND_MESSAGE, and the loop sets it back to IDLE when it
     * takes the message.
     */
    XMPP_OPERATE_CMD_E M_CMD = XMPP_OPERATE_CMD_E.IDLE;

    NotificationOperation() {
    }

    /**
     * The filter accepts everything, so msgReceiveListener sees every incoming stanza, not only
     * chat messages. m_connection must already exist. A null listener, or an earlier registration
     * on this connection, makes the call do nothing.
     */
    public void setMessageReceiveListener(final NotificationReceiveListener msgReceiveListener) {
        if (msgReceiveListener == null || isSetListener == true) {
            return;
        }

        m_msgReceiveListener = msgReceiveListener;

        m_connection.addSyncStanzaListener(new StanzaListener() {

            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                msgReceiveListener.receiveMessage(packet);
            }
        }, new StanzaFilter() {

            @Override
            public boolean accept(Stanza stanza) {
                return true;
            }

        });

        Log.v(TAG, "NotificationReceiveListener setMessageReceiveListener completed!");

        isSetListener = true;
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized NotificationOperation getInstance() {
        if (m_notification == null) {
            m_notification = new NotificationOperation();
        }
        return m_notification;
    }

    /**
     * Restarts the session from scratch. Any old loop exits at its next isRunning check, and the
     * new thread begins again at NON_INIT. A null listener is rejected before anything changes.
     */
    public void start_service(NotificationReceiveListener msgReceiveListener) {
        if (msgReceiveListener == null) {
            Log.e(TAG, "msgReceiveListener can not be null!");
            return;
        }

        M_STATE = XMPP_STATE_E.NON_INIT;

        m_msgReceiveListener = msgReceiveListener;

        if (messageThread != null) {
            messageThread.isRunning = false;
        }

        messageThread = new MessageThread(msgReceiveListener);
        messageThread.msgListener = msgReceiveListener;
        messageThread.isRunning = true;
        messageThread. start();
    }

    /**
     * Stops the loop after its current pass and closes the connection if one exists.
     */
    protected void onDestroy() {
        if (messageThread != null) {
            messageThread.isRunning = false;
        }
        if (m_connection != null) {
            m_connection.disconnect();
        }
    }

    /**
     * Returns 0 on success, or at once when M_STATE is already INIT. Returns -1 if the TLS context
     * cannot be set up; the loop then stays in NON_INIT and tries again on its next pass.
     */
    public int xmpp_init() {
        int iRet = 0;

        if (M_STATE == XMPP_STATE_E.INIT) {
            return iRet;
        }

        SmackConfiguration.DEBUG = true;

        if (m_builder == null) {
            m_builder = XMPPTCPConnectionConfiguration.builder();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KidsWatchApp.getInstance());
        m_builder.setHost(settings.getString(HOST_KEY, SERVER_URL));
        m_builder.setUsernameAndPassword(KidsWatchApp.getInstance().getCurrentUserID(), KidsWatchApp.getInstance()
                .getAccessToken());
        Log.v(TAG, "uid = " + KidsWatchApp.getInstance().getCurrentUserID());
        // The port falls back to 5222, the standard XMPP client port.
        m_builder.setPort(settings.getInt(PORT_KEY, 5222));
        m_builder.setResource("SomeResource");
        m_builder.setServiceName(SERVER_URL);
        m_builder.setCompressionEnabled(false);
        m_builder.setDebuggerEnabled(false);
        m_builder.setSendPresence(true);

        // With the security mode set to required, connecting fails unless TLS is negotiated.
        m_builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        try {
            SSLContext sc = SSLContext.getDefault();
            sc = SSLContext.getInstance("TLS");
            // Default trust managers validate the server certificate
            sc.init(null, null, new SecureRandom());

            Log.v(TAG, "protocol = " + sc.getProtocol() + ", provider " + sc.getProvider());

            // Checks that the server certificate matches the host name, using the platform's
            // default HTTPS verifier.
            m_builder.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            m_builder.setCustomSSLContext(sc);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return -1;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return -1;
        }

        // The next connect builds a new connection with these settings and credentials, and the
        // next LOGIN state registers the receive listener on it.
        if (m_connection != null) {
            m_connection.disconnect();
            m_connection = null;
        }
        isSetListener = false;
        M_STATE = XMPP_STATE_E.INIT;
        return iRet;
    }

    /**
     * Returns 0 when already connected. The connection is built from the builder after xmpp_init
     * has dropped the last one, and reused until the next xmpp_init.
     */
    public int xmpp_connect() {
        // Any Smack or I/O failure while building or connecting leaves -1, which the loop counts
        // as a failed attempt.
        int result = -1;
        try {
            if (m_connection == null) {
                m_connection = new XMPPTCPConnection(m_builder.build());
            }

            if (!m_connection.isConnected()) {
                m_connection.connect();
                Log.v(TAG, "connect to the server success!");
            }

            if (m_connection.isConnected()) {
                m_connection.addConnectionListener(connListener);
            }
            result = 0;
        } catch (XMPPException e) {
            Log.e(TAG, e.getMessage());
        } catch (SmackException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Returns 0 when logged in or already authenticated, and -1 on any failure. m_connection must
     * be non-null, so the loop calls this only from NON_LOGIN, after a connect.
     */
    public int xmpp_login() {
        int result = -1;

        Log.d(TAG, "xmpp_login()...");

        try {
            if (m_builder != null) {
                // The refreshed credentials go into the builder, so they apply to the next
                // connection that xmpp_connect builds.
                m_builder.setUsernameAndPassword(KidsWatchApp.getInstance().getCurrentUserID(), KidsWatchApp
                        .getInstance().getAccessToken());
                Log.v(TAG, "uid = " + KidsWatchApp.getInstance().getCurrentUserID());
            }

            if (!m_connection.isAuthenticated()) {
                // login() with no arguments uses the credentials in the connection's own
                // configuration.
                m_connection.login();
                Log.v(TAG, "user login success!");
            }

            result = 0;
        } catch (XMPPException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (SmackException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens a chat with a fixed address, prints any reply to standard output and sends a fixed
     * greeting; a NotConnectedException on send is ignored.
     */
    public void xmpp_send_chat(XMPPTCPConnection connection) {
        ChatManager chatmanager = ChatManager.getInstanceFor(connection);
        Chat newChat = chatmanager.createChat("10000000000000000000@localhost", new ChatMessageListener() {

            public void processMessage(Chat chat, Message message) {
                System.out.println("Received message: " + message);
            }
        });

        try {
            newChat.sendMessage("Howdy!");
        } catch (SmackException.NotConnectedException e) {
        }
    }

    /**
     * Prints messages only in chats the other side starts; chats made locally with createChat
     * already get their listener from that call.
     */
    public void xmpp_receive_chat(XMPPTCPConnection connection) {
        ChatManager chatManager = ChatManager.getInstanceFor(connection);

        chatManager.addChatListener(new ChatManagerListener() {

            public void chatCreated(Chat chat, boolean createdLocally) {
                if (!createdLocally)
                    chat.addMessageListener(new ChatMessageListener() {

                        public void processMessage(Chat chat, Message message) {
                            System.out.println("Received message: " + message);
                        }
                    });
            }
        });
    }

    public void xmpp_send_file(XMPPTCPConnection connection) {

    }

    public void xmpp_receive_file(XMPPTCPConnection connection) {

    }

    public void receiveFile(XMPPTCPConnection connection) {

    }

    /**
     * Hands a fixed test message to the worker loop rather than sending it here. It returns early
     * before the first xmpp_init has created the builder, and it needs start_service to have
     * created messageThread.
     */
    public void xmpp_send_message() {

        if (m_builder != null) {
            m_builder.setSendPresence(true);
        } else {
            return;
        }

        Message newmsg = new Message();

        if (m_connection != null) {
            Log.v(TAG, "JID = " + m_connection.getUser());
            // Addresses the message to this session's own JID, as returned by getUser.
            newmsg.setTo(m_connection.getUser());
        } else {
            newmsg.setTo("10000000000000000000@localhost");
        }
        newmsg.setSubject("Test123");
        newmsg.setBody("xxxx");
        newmsg.setType(Message.Type.normal);

        // The loop sends it on its next OPERATE_CMD pass.
        messageThread.sendMessage(newmsg);
    }

    /**
     * Sends at once on the caller's thread and returns 0, or -1 when not connected; m_connection
     * must be non-null.
     */
    public int xmpp_send_stanza(Message newmsg) {
        int result = 0;

        try {
            m_connection.sendStanza(newmsg);

        } catch (SmackException.NotConnectedException e1) {
            e1.printStackTrace();

            result = -1;
        }

        return result;
    }

    /**
     * Fetches the offline messages stored on the server, groups them by sender, prints them,
     * deletes them, and then announces available presence.
     */
    public void xmpp_receive_message() {

        m_builder.setSendPresence(false);

        // Uses the server's flexible offline message retrieval (XEP-0013).
        OfflineMessageManager offlineManager = new OfflineMessageManager(m_connection);
        boolean processed = false;
        try {
            Iterator<Message> it = offlineManager.getMessages().iterator();
            System.out.println(offlineManager.supportsFlexibleRetrieval());
            Log.i(TAG, "Offline message number: " + offlineManager.getMessageCount());
            Map<String, ArrayList<Message>> offlineMsgs = new HashMap<String, ArrayList<Message>>();
            // 把离线消息按发送者分类
            while (it.hasNext()) {
                Message message = it.next();
                System.out.println("Received offline message,Received from \u3010" + message.getFrom() + "\u3011 message: " + message.getBody());

                Log.e(TAG, ",Received offline message,Received from \u3010" + message.getFrom() + "\u3011 message: " + message.getBody());
                // Groups by bare JID, dropping the resource after the slash, so "a@host/r1" and
                // "a@host/r2" share one list. A message with no sender throws here; the catch
                // below then leaves processed false, so nothing is deleted.
                String fromUser = message.getFrom().split("/")[0];
                if (offlineMsgs.containsKey(fromUser)) {
                    offlineMsgs.get(fromUser).add(message);
                } else {
                    ArrayList<Message> temp = new ArrayList<Message>();
                    temp.add(message);
                    offlineMsgs.put(fromUser, temp);
                }
            }
            Set<String> keys = offlineMsgs.keySet();
            Iterator<String> offMgsItr = keys.iterator();
            String key = null;

            while (offMgsItr.hasNext()) {
                key = offMgsItr.next();
                ArrayList<Message> ms = offlineMsgs.get(key);
                for (int index = 0; index < ms.size(); index++) {
                    System.out.println("-->" + ms.get(index));
                }
            }
            processed = true;
            // delete messages from server
            offlineManager.deleteMessages();
        } catch (Exception e) {
            // If the first deleteMessages fails, processed is already true, so the block below
            // tries once more.
            e.printStackTrace();
        }

        try {
            // Deletes again only if the earlier pass processed the messages. Errors here are ignored.
            if (processed) {
                offlineManager.deleteMessages();
            }
        } catch (SmackException.NoResponseException | XMPPException | SmackException.NotConnectedException e) {
        }

        // Change presence back to available.
        Presence presence = new Presence(Presence.Type.available);
        try {
            m_connection.sendPacket(presence);
        } catch (SmackException.NotConnectedException e) {
        }
    }

    /**
     * Posts a fixed JSON notification over HTTPS and blocks until the reply arrives, so it cannot
     * be called on Android's main thread.
     */
    public void xmpp_push_notification() {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String json = "{\"to\":\"12345678\"," + "\"notification\":{\"title\":\"Notification Title\",\"body\":\"Content Body\"}}";
        OkHttpClient client = new OkHttpClient();
        RequestBody rqBody = RequestBody.create(JSON, json);
        Request request = new Request.Builder().url("https://www.server.example/v1.0/cms")
                .header("Authorization", "key=YOUR_SERVER_KEY; ").post(rqBody).build();
        try {
            Response response = client.newCall(request).execute();
            // string() reads the body and closes it; the other branch closes the body itself so
            // the connection is released.
            if (response.isSuccessful()) {
                Log.i(TAG, "response:" + response.body().string());
            } else {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs connection events; xmpp_connect attaches it once connected, and any state change
     * is left to the loop's own checks.
     */
    ConnectionListener connListener = new ConnectionListener() {

        @Override
        public void connected(XMPPConnection connection) {
            Log.v(TAG, "connected");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.v(TAG, "authenticated");
        }

        @Override
        public void connectionClosed() {
            Log.v(TAG, "connectionClosed");

        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.e(TAG, "connectionClosedOnError");

            // Guards the contains checks below, which would throw on a null message.
            if (e.getMessage() == null) {
                return;
            }

            // An XMPP "conflict" stream error means a new stream has been opened that clashes with
            // this one, such as another login with the same resource; here it is only logged.
            if (e.getMessage().contains("conflict")) {
                Log.e(TAG, "Connection conflict,fail!");
            } else if (e.getMessage().contains("Connection timed out")) {
                Log.v(TAG, "Connection timed out");
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.v(TAG, "reconnectingIn");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.e(TAG, "reconnectionFailed:" + e.getMessage());
            e.printStackTrace();
        }

        @Override
        public void reconnectionSuccessful() {
            Log.v(TAG, "reconnectionSuccessful");
        }

        private void Log(String e) {
            android.util.Log.e(TAG, "Log : " + e);
        }

    };

    // Force-load ReconnectionManager
    static {
        try {
            // Class.forName initializes the class, so its static setup runs when this class loads,
            // before any connection here is created.
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The command the loop carries out on its next OPERATE_CMD pass.
     */
    public enum XMPP_OPERATE_CMD_E {
        CMD_SEND_MESSAGE,
        IDLE
    }

    /**
     * States of MessageThread.run; the switch leaves any state it doesn't handle unchanged, so the
     * loop only sleeps.
     */
    public enum XMPP_STATE_E {
        NON_INIT,
        INIT,
        NON_CONNECTED,
        CONNECTED,
        NON_LOGIN,
        LOGIN,
        OPERATE_CMD,
        ERR,
        IDLE
    }

    /**
     * Runs the session's state machine: each pass handles one state and then either advances or
     * falls back.
     */
    class MessageThread extends Thread {

        /**
         * The last posted message, kept after sending; it is M_CMD going back to IDLE that stops
         * it from being sent twice.
         */
        private Message m_msg;
        /**
         * Volatile, so a clear made by start_service or onDestroy on another thread is seen by the
         * loop.
         */
        private volatile boolean isRunning = true;
        private NotificationReceiveListener msgListener = null;

        MessageThread(NotificationReceiveListener msgReceiveListener) {
            msgListener = msgReceiveListener;
        }

        /**
         * Only the latest of several messages posted between passes is kept. The method locks the
         * thread, the same lock the loop holds while taking m_msg. A message posted just after
         * that step sets M_CMD again and is sent on a later pass.
         */
        public synchronized void sendMessage(Message msg) {
            m_msg = msg;
            M_CMD = XMPP_OPERATE_CMD_E.CMD_SEND_MESSAGE;
        }

        @Override
        public void run() {

            int iRet = 0;
            // Counts failed connects across re-inits and is reset only once it exceeds
            // iConnectedMaxTimes.
            int iConnectedTimes = 0;
            final int iConnectedMaxTimes = 3;

            // Each pass sleeps 1 s, handles one state and then sleeps 2 s; branches that continue
            // skip the 2-second sleep.
            while (isRunning) {

                iRet = 0;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }

                switch (M_STATE) {
                case NON_INIT:
                    Log.v(TAG, "notification init....");
                    iRet = xmpp_init();
                    if (iRet != 0) {
                        Log.e(TAG, "Can not init!,try init again...");
                        break;
                    }
                    M_STATE = XMPP_STATE_E.INIT;
                    break;
                case INIT:
                    iRet = 0;
                    M_STATE = XMPP_STATE_E.NON_CONNECTED;
                    break;
                case NON_CONNECTED:
                    // Trace: four failed connects raise the count to 4, each going back through
                    // NON_INIT; the fifth visit sees 4 > 3, resets the count and re-inits without
                    // connecting.
                    if (iConnectedTimes > iConnectedMaxTimes) {
                        Log.e(TAG, "Can not connect with tried 3 times!,try init again...");
                        M_STATE = XMPP_STATE_E.NON_INIT;
                        iConnectedTimes = 0;
                        continue;
                    }

                    iRet = xmpp_connect();
                    // A failed connect restarts from init, which drops the connection so that a
                    // fresh one is built.
                    if (iRet != 0) {
                        Log.e(TAG, "Can not connect!,try init again...");
                        M_STATE = XMPP_STATE_E.NON_INIT;
                        iConnectedTimes++;
                        continue;
                    }
                    M_STATE = XMPP_STATE_E.CONNECTED;
                    break;
                case CONNECTED:
                    // The connection can drop between passes, so it is checked again before login.
                    if (m_connection.isConnected() == false) {
                        Log.e(TAG, "Can not connect!,try connect again...");
                        M_STATE = XMPP_STATE_E.NON_CONNECTED;
                        continue;
                    }

                    M_STATE = XMPP_STATE_E.NON_LOGIN;

                    break;
                case NON_LOGIN:
                    iRet = xmpp_login();
                    if (iRet != 0) {
                        Log.e(TAG, "Can not login!,try again...");
                        // A refused login cannot be retried on the same stream, so the loop goes
                        // back through init, which builds a new connection with the current
                        // credentials.
                        M_STATE = XMPP_STATE_E.NON_INIT;
                        continue;
                    }
                    iRet = 0;
                    Log.v(TAG, "XMPP login success!");
                    M_STATE = XMPP_STATE_E.LOGIN;
                    break;
                case LOGIN:

                    // Either the connection or the login can be lost between passes, so both are
                    // checked before the listener is registered.
                    if (m_connection.isConnected() == false) {
                        M_STATE = XMPP_STATE_E.NON_CONNECTED;
                        continue;
                    }

                    if (m_connection.isAuthenticated() == false) {
                        M_STATE = XMPP_STATE_E.NON_LOGIN;
                        continue;
                    }

                    if (msgListener == null) {
                        Log.e(TAG, "have not set message listener yet!");
                    } else {
                        Log.d(TAG, "NotificationReceiveListener setMessageReceiveListener");
                        // After a reconnect on the same connection isSetListener is still true, so
                        // nothing is added; after xmpp_init this registers on the new connection.
                        setMessageReceiveListener(msgListener);
                    }

                    M_STATE = XMPP_STATE_E.OPERATE_CMD;
                    break;
                case OPERATE_CMD:
                    // Checked in order: no connection goes back to init, a dropped connection
                    // reconnects, and a lost login logs in again.
                    if (m_connection == null) {
                        Log.e(TAG, "have not connect yet!");
                        M_STATE = XMPP_STATE_E.NON_INIT;
                        continue;
                    }

                    if (m_connection.isConnected() == false) {
                        Log.e(TAG, "have not connect yet!");
                        M_STATE = XMPP_STATE_E.NON_CONNECTED;
                        continue;
                    }

                    if (m_connection.isAuthenticated() == false) {
                        Log.e(TAG, "have not login yet!");
                        M_STATE = XMPP_STATE_E.NON_LOGIN;
                        continue;
                    }

                    // Until a message is first posted, the loop alternates between here and IDLE.
                    if (m_msg == null) {
                        M_STATE = XMPP_STATE_E.IDLE;
                        continue;
                    }

                    iRet = 0;
                    switch (M_CMD) {
                    case CMD_SEND_MESSAGE:
                        Message msg;
                        // Takes the message and clears the command under the same lock that
                        // sendMessage uses.
                        synchronized (this) {
                            msg = m_msg;
                            M_CMD = XMPP_OPERATE_CMD_E.IDLE;
                        }
                        iRet = xmpp_send_stanza(msg);
                        // A failed send is logged but not retried, because M_CMD is already IDLE.
                        if (iRet != 0) {
                            Log.e(TAG, "send message fail!");
                        }
                        break;
                    default:
                        break;
                    }

                    iRet = 0;
                    M_STATE = XMPP_STATE_E.IDLE;
                    break;
                // An IDLE pass takes about 4 s (1 + 1 + 2). A message posted here waits at most
                // about 5 s: the rest of this pass plus the 1-second sleep before OPERATE_CMD
                // sends it.
                case IDLE:
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    M_STATE = XMPP_STATE_E.OPERATE_CMD;
                    break;
                default:
                    break;
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                }

            }
        }

    }

}
