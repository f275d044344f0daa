/*
 * Checks that the app's XMPP push turns server messages into system notifications, using an
 * in-process Vysper server on a port picked during setup. Setup trusts the server's certificate
 * through JVM-wide trust store properties and a default host name verifier, then writes host and
 * port into the default shared preferences that NotificationOperation reads. Each test starts the
 * server with one account whose password is an access token, creates NotificationService, and
 * polls the NotificationOperation singleton and the server's presence registry through await.
 * Teardown stops the worker, clears the singleton's static field and restores every JVM-wide
 * setting changed in setup, since these outlive the test.
 */
package com.cyrero.kidswatch.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.cyrero.kidswatch.HostedKidsWatchApp;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.Robo;
import com.cyrero.kidswatch.ui.Information.InformationActivity;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import backend.Store;

/**
 * The XMPP push: an in-process XMPP server (Apache Vysper) on this machine, which the xmpp_host and
 * xmpp_port settings point at. It serves the domain the app names, with a test certificate for that
 * name that this test trusts (javax.net.ssl trust store, and a host name check of the certificate's
 * names in place of the JVM's default verifier, which refuses every name).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XmppTest {

    /**
     * Server domain; startServer, send and loggedIn all build the account's address as id@DOMAIN,
     * so they must agree on it.
     */
    private static final String DOMAIN = "www.server.example";
    private final KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();
    private final NotificationManager system = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Kept so stop can put back the verifier, which is static JVM state shared by every later test
     * in the same JVM.
     */
    private HostnameVerifier jvmVerifier;
    private XMPPServer server;
    /**
     * Chosen once in setup and saved to preferences; the first test's second server listens on it
     * again, so the app's saved port stays valid across the restart.
     */
    private int port;

    @Before
    public void trustTheTestServer() throws Exception {
        // The same PKCS12 resource is the server's key store in startServer, so the certificate it
        // presents is the one trusted here.
        String keystore = getClass().getResource("xmpp.p12").getFile();
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Accepts a host only when it equals the value (the second element) of one of the leaf
        // certificate's subject alternative name entries. A certificate without such names gives
        // null, the loop throws, and the catch falls through to false.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                for (List<?> name : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames()) {
                    if (host.equals(name.get(1))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // no names: refused
            }
            return false;
        });
        // Port 0 makes the system choose a free port; the socket closes at the end of the try so
        // the server can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit writes synchronously, so the settings are in place before the test creates the
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NotificationOperation.HOST_KEY, "127.0.0.1").putInt(NotificationOperation.PORT_KEY, port).commit();
    }

    /** The service's worker and connection end here; its onDestroy would end the JVM. */
    @After
    public void stop() {
        // NotificationOperation is a singleton that outlives the test, so its worker flag,
        // connection and static field are all reset here before the next test.
        NotificationOperation operation = NotificationOperation.getInstance();
        if (operation.messageThread != null) {
            ReflectionHelpers.setField(operation.messageThread, "isRunning", false);
        }
        operation.onDestroy();
        // Clears the static m_notification field so the next test does not start from this one's
        // object.
        ReflectionHelpers.setStaticField(NotificationOperation.class, "m_notification", null);
        // server is still null when a test fails before startServer.
        if (server != null) {
            server.stop();
        }
        HttpsURLConnection.setDefaultHostnameVerifier(jvmVerifier);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    /**
     * Builds a fresh server for DOMAIN with an in-memory registry holding one account,
     * user@DOMAIN, whose password is the given token, so the app logs in only by presenting that
     * token. The server listens on the saved port with TLS from the test key store. The first test
     * calls this twice, each time creating a new XMPPServer.
     */
    private void startServer(String user, String password) throws Exception {
        server = new XMPPServer(DOMAIN);
        MemoryStorageProviderRegistry accounts = new MemoryStorageProviderRegistry();
        ((AccountManagement) accounts.retrieve(AccountManagement.class)).addUser(EntityImpl.parse(user + "@" + DOMAIN), password);
        server.setStorageProviderRegistry(accounts);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(port);
        server.addEndpoint(endpoint);
        server.setTLSCertificateInfo(getClass().getResourceAsStream("xmpp.p12"), "password");
        server.start();
    }

    /**
     * Relays a NORMAL message from the bare domain to the user's address; the body has the form
     * {"data":{"message":text}}, and the tests expect text to come out as the notification's text.
     * text is inserted unescaped, so it must hold no quotes or backslashes. Delivery failures are
     * ignored, so a message to a user who is not online is simply lost, which is why every send
     * follows a loggedIn wait.
     */
    private void send(String user, String text) throws Exception {
        server.getServerRuntimeContext().getStanzaRelay().relay(EntityImpl.parse(user + "@" + DOMAIN),
                StanzaBuilder.createMessageStanza(EntityImpl.parse(DOMAIN), EntityImpl.parse(user + "@" + DOMAIN),
                        MessageStanzaType.NORMAL, null, "{\"data\":{\"message\":\"" + text + "\"}}").build(),
                IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
    }

    /** The worker takes about 3 s a step: waits up to 50 s. */
    private static void await(Callable<Boolean> condition) {
        // Retries Robo.waitFor, which reports a timeout with AssertionError, up to five times; the
        // fifth failure is rethrown unchanged.
        for (int tries = 1; ; tries++) {
            try {
                Robo.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (tries == 5) {
                    throw e;
                }
            }
        }
    }

    /** The app is logged in, and the server has its presence: a message sent now is delivered. */
    private boolean loggedIn(Store.User user) throws Exception {
        // Both sides must agree: the app's state is OPERATE_CMD or IDLE, and the server lists at
        // least one available resource for the account, meaning the app has sent presence.
        NotificationOperation.XMPP_STATE_E state = NotificationOperation.getInstance().M_STATE;
        return (state == NotificationOperation.XMPP_STATE_E.OPERATE_CMD || state == NotificationOperation.XMPP_STATE_E.IDLE)
                && !server.getServerRuntimeContext().getResourceRegistry()
                        .getAvailableResources(EntityImpl.parse(user.user_id + "@" + DOMAIN)).isEmpty();
    }

    @Test
    public void aServerMessageBecomesOneNotificationAlsoAfterTheServerCameBack() throws Exception {
        Store.User user = HostedKidsWatchApp.signIn("kim");
        // The server account's password is whatever token the app holds right after sign-in.
        startServer(user.user_id, app.getAccessToken());
        Robolectric.buildService(NotificationService.class).create();
        await(() -> loggedIn(user));

        send(user.user_id, "Lea arrived home");
        // Exactly one: a single message must not be posted twice.
        await(() -> shadowOf(system).size() == 1);
        Notification shown = shadowOf(system).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.information), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lea arrived home", shown.extras.getString(Notification.EXTRA_TEXT));
        // The channel the notification names must exist, or the system would not show it on API 26
        // and later.
        assertNotNull(system.getNotificationChannel(shown.getChannelId()));
        assertEquals(InformationActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The app's token is refreshed, the server goes away and the app fails to reach it.
        app.setAccessToken(HostedKidsWatchApp.backend.store.issueToken(user));
        server.stop();
        // INIT shows the app noticed the lost connection before the server comes back.
        await(() -> NotificationOperation.getInstance().M_STATE == NotificationOperation.XMPP_STATE_E.INIT);
        startServer(user.user_id, app.getAccessToken());
        await(() -> loggedIn(user));
        // Each message is one notification, with ids 1 and 2 after the first (cleared meanwhile).
        system.cancelAll();
        // The server may deliver two messages sent at once in either order: one at a time.
        send(user.user_id, "Lea left home");
        await(() -> shadowOf(system).getNotification(null, 1) != null);
        send(user.user_id, "Lea is at school");
        await(() -> shadowOf(system).getNotification(null, 2) != null
                && "Lea is at school".equals(shadowOf(system).getNotification(null, 2).extras.getString(Notification.EXTRA_TEXT)));
        assertNull(shadowOf(system).getNotification(null, 0));
        // Only the two new messages are shown; neither is duplicated.
        assertEquals(2, shadowOf(system).size());
    }

    @Test
    public void aLoginRefusedForAnOldTokenIsRetriedWithTheFreshOne() throws Exception {
        Store.User user = HostedKidsWatchApp.signIn("liv");
        // The app keeps its sign-in token while the server account takes this second one, so the
        // app's first login is refused.
        String fresh = HostedKidsWatchApp.backend.store.issueToken(user);
        startServer(user.user_id, fresh);
        Robolectric.buildService(NotificationService.class).create();
        // Waits for the service's log line reporting the refused login under the
        // NotificationOperation tag.
        await(() -> ShadowLog.getLogsForTag("NotificationOperation").stream().anyMatch(log -> log.msg.startsWith("Can not login")));
        // Handing the app the fresh token lets a later retry succeed without restarting the
        // service.
        app.setAccessToken(fresh);
        await(() -> loggedIn(user));
    }
}
