package com.pelnerio.norlevan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The 1:1 chat job against the XMPP server of .ci/xmpp-server.sh: the app signs in as chatalice
 * through IMService, starts a chat with chatbob and sends through ChatSession; chatbob, another
 * client, gets it, and his reply lands in the app's chat history.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", ".ci/xmpp-server.sh").inheritIO().start().waitFor());
        // this machine trusts the test server's certificate, as a device trusts its CAs
        System.setProperty("javax.net.ssl.trustStore", "/var/lib/facepro-xmpp/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static XMPPTCPConnection otherClient(String user) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("sip").setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(tls)
                .setHostnameVerifier((host, session) -> true)
                .setUsernameAndPassword(user, user + "-secret").build());
        connection.connect();
        connection.login();
        return connection;
    }

    @Test(timeout = 60000)
    public void messageCrossesTheServer() throws Exception {
        ConfigurationStore store = ConfigurationStore.getInstance();
        store.putString("IDENTITY_IMPI", "chatalice", true);
        store.putString("IDENTITY_PASSWORD", "chatalice-secret", true);
        store.putString("CHAT_SERVER", "127.0.0.1:5222", true);
        XMPPTCPConnection bob = otherClient("chatbob");
        StanzaCollector inbox = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);

        IMService service = IMService.getInstance();
        assertTrue(service.connect());
        assertTrue(service.isLoggedIn());

        // the app's send path: the chat starting task opens the chat, ChatSession sends, history keeps it
        assertEquals(1, new ChatStartingTask(null, "chatbob@sip").doInBackground());
        NgnHistorySMSEvent sent = new ChatSession("chatbob@sip").sendTextMessage("hello bob");
        ImHistoryManager.getInstance().addMessage(sent);
        Message got = inbox.nextResult(10000);
        assertEquals("hello bob", got.getBody());
        assertEquals("chatalice@sip", got.getFrom().asBareJid().toString());

        // the reply reaches the app's history for that chat
        ChatManager.getInstanceFor(bob).createChat(JidCreate.entityBareFrom("chatalice@sip"), null).sendMessage("hi alice");
        String received = null;
        for (int i = 0; i < 100 && received == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (Object event : (List) ImHistoryManager.getInstance().getMessagesByParty("chatbob@sip")) {
                if ("hi alice".equals(((NgnHistorySMSEvent) event).getContent())) {
                    received = "hi alice";
                }
            }
            Thread.sleep(100);
        }
        assertEquals("hi alice", received);
        bob.disconnect();
        service.logOut();
    }
}
