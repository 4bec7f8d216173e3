package com.pelnerio.norlevan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ScreenChat;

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
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.BeforeClass;
import android.net.Uri;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import replacement.appserver.AppServer;
import static org.junit.Assert.assertArrayEquals;
import android.app.Activity;
import android.widget.DatePicker;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.util.PacketParserUtils;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.im.Utils.ScheduleMessage;
import com.pelnerio.norlevan.screen.ScreenScheduleChat;
import storage.PrefStore;
import permissions.PermissionUtils;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.parts.Resourcepart;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.robolectric.android.controller.ActivityController;
import com.pelnerio.norlevan.service.ChatSettings;
import app.ar.ChatUtils;
import app.engine.SessionManager;
import app.notification.NotificationEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The chat jobs against the XMPP server of .ci/xmpp-server.sh: the app signs in as chatalice through IMService
 * and chats with chatbob, another client, through ScreenChat, ChatSession and ImHistoryManager as the app joins
 * them: 1:1 text with typing and receipts (35), attachments (36, with the app server's replacement for the
 * upload), group chat (37), forward, burn-after-reading and scheduled messages (38), and shared text (39).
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

    private XMPPTCPConnection bob;
    private IMService service;

    /** The app signs in to chat as chatalice (the sign-in's settings and its logged-in mark); chatbob is another client. */
    @Before
    public void signIn() throws Exception {
        ConfigurationStore store = ConfigurationStore.getInstance();
        NotificationEngine.getInstance().setAccountKey("chatalice");
        store.putString("IDENTITY_PASSWORD", "chatalice-secret", true);
        store.putString("CHAT_SERVER", "127.0.0.1:5222", true);
        SessionManager.getPrefs().putValue("GLOBAL_GENERAL_LOGGEDIN_USER", "chatalice", true);
        NotificationEngine.getInstance().start();
        NgnProject.initialize(); // as the engine's start after sign-in does (NotificationEngine.initProject)
        bob = otherClient("chatbob");
        service = IMService.getInstance();
        assertTrue(service.connect());
        assertTrue(service.isLoggedIn());
    }

    @After
    public void signOut() {
        bob.disconnect();
        service.logOut();
        NotificationEngine.getInstance().resetLogin();
        NotificationEngine.getInstance().setAccountKey("");
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static boolean inHistory(String party, String content) {
        for (Object event : (List) ImHistoryManager.getInstance().getMessagesByParty(party)) {
            if (content.equals(((NgnHistorySMSEvent) event).getContent())) return true;
        }
        return false;
    }

    /** ScreenChat opened on chatbob as ScreenChat.openChat starts it, once its chat is ready. */
    private static ActivityController<ScreenChat> openChat(Intent extras) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ScreenChat.class).putExtras(extras)
                .putExtra("chat.partnerid", "chatbob@sip");
        ActivityController<ScreenChat> controller = Robolectric.buildActivity(ScreenChat.class, open).setup();
        waitFor(() -> ChatEngine.getInstance().findRoom("chatbob@sip") != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test(timeout = 60000)
    public void messageCrossesTheServer() throws Exception {
        StanzaCollector inbox = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        // the app's send path: the chat starting task opens the chat, ChatSession sends, history keeps it
        assertEquals(1, new ChatStartingTask(null, "chatbob@sip").doInBackground());
        NgnHistorySMSEvent sent = new ChatSession("chatbob@sip").sendTextMessage("hello bob");
        ImHistoryManager.getInstance().addMessage(sent);
        Message got = inbox.nextResult(10000);
        assertEquals("hello bob", got.getBody());
        assertEquals("chatalice@sip", got.getFrom().asBareJid().toString());

        // the reply reaches the app's history for that chat
        ChatManager.getInstanceFor(bob).createChat(JidCreate.entityBareFrom("chatalice@sip"), null).sendMessage("hi alice");
        waitFor(() -> inHistory("chatbob@sip", "hi alice"));
    }

    /** Job 35 from the screen: typing sends "composing", the send button sends the text to chatbob. */
    @Test(timeout = 60000)
    public void screenChatSendsWhatIsTyped() throws Exception {
        StanzaCollector states = bob.createStanzaCollector(new StanzaExtensionFilter(ChatStateExtension.NAMESPACE));
        StanzaCollector inbox = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        ActivityController<ScreenChat> controller = openChat(new Intent());
        ScreenChat screen = controller.get();
        EditText input = screen.findViewById(R.id.chat_message_input_edt);
        input.setText("typed to bob");
        Message typing = states.nextResult(10000);
        assertEquals("composing", typing.getExtension(ChatStateExtension.NAMESPACE).getElementName());
        screen.findViewById(R.id.view_action_1).performClick();
        Message got = inbox.nextResult(10000);
        assertEquals("typed to bob", got.getBody());
        assertEquals("", input.getText().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Receipts and burn-after-reading: chatbob's "delivered" event marks the sent message delivered;
     * his "displayed" event for a message sent in burn mode, with its chat not on screen, removes it.
     */
    @Test(timeout = 60000)
    public void receiptsMarkAndBurnTheSentMessage() throws Exception {
        StanzaCollector inbox = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        ImHistoryManager history = ImHistoryManager.getInstance();
        new ChatStartingTask(null, "chatbob@sip").doInBackground();
        ChatSettings.getInstance().addBurn("chatbob@sip", false);
        try {
            NgnHistorySMSEvent sent = new ChatSession("chatbob@sip").sendTextMessage("read once");
            history.addMessage(sent);
            Message got = inbox.nextResult(10000);
            assertEquals(sent.getUniqueId(), got.getStanzaId());
            MessageEventManager events = MessageEventManager.getInstanceFor(bob);
            events.sendDeliveredNotification(got.getFrom(), got.getStanzaId());
            waitFor(() -> history.findMessage(sent.getUniqueId()).getStatus() == NgnHistoryEvent.StatusType.Delivered);
            events.sendDisplayedNotification(got.getFrom(), got.getStanzaId());
            waitFor(() -> history.findMessage(sent.getUniqueId()) == null);
        } finally {
            ChatSettings.getInstance().removeBurn("chatbob@sip", false);
        }
    }

    /** Burn-after-reading with the chat on screen: the read message stays until the chat is left. */
    @Test(timeout = 60000)
    public void burnWaitsUntilTheChatIsLeft() throws Exception {
        StanzaCollector inbox = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        ChatSettings.getInstance().addBurn("chatbob@sip", false);
        try {
            ActivityController<ScreenChat> controller = openChat(new Intent());
            controller.get().sendMessage("gone when left");
            Message got = inbox.nextResult(10000);
            ImHistoryManager history = ImHistoryManager.getInstance();
            MessageEventManager.getInstanceFor(bob).sendDisplayedNotification(got.getFrom(), got.getStanzaId());
            waitFor(() -> history.findMessage(got.getStanzaId()).getStatus() == NgnHistoryEvent.StatusType.Seen);
            controller.get().onBackPressed();
            waitFor(() -> history.findMessage(got.getStanzaId()) == null);
            controller.pause().stop().destroy();
        } finally {
            ChatSettings.getInstance().removeBurn("chatbob@sip", false);
        }
    }

    /** Job 38, forward: the forwarded copy opens the chosen chat with it (ScreenChat.openChatWithShare), which sends it. */
    @Test(timeout = 60000)
    public void forwardedMessageIsSentToTheChosenChat() throws Exception {
        StanzaCollector inbox = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        NgnHistorySMSEvent original = new NgnHistorySMSEvent("01003@sip", NgnHistoryEvent.StatusType.Incoming);
        original.setContent("pass it on");
        original.setImType(1);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenChat.openChatWithShare(from, "chatbob@sip", new ChatSession("01003@sip").forwardEvent(original, "chatbob@sip"));
        ActivityController<ScreenChat> controller = openChat(Shadows.shadowOf(from).getNextStartedActivity());
        assertEquals("pass it on", ((Message) inbox.nextResult(10000)).getBody());
        controller.pause().stop().destroy();
    }

    /** Job 39: text another app shares is kept by Main (PrefStore) and lands in the input of the chat it is shared to. */
    @Test(timeout = 60000)
    public void sharedTextLandsInTheChatInput() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        Main main = Robolectric.buildActivity(Main.class, send).setup().get();
        String shared = new PrefStore(main, "norlevan.webshare").getString("content", "");
        assertEquals("look at this", shared);
        // the user has let the app read shared media (ScreenChat asks before it takes a share)
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        ScreenChat.openChatWithShare(main, "chatbob@sip", shared);
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        while (chat != null && !ScreenChat.class.getName().equals(chat.getComponent().getClassName())) {
            chat = Shadows.shadowOf(main).getNextStartedActivity();
        }
        ActivityController<ScreenChat> controller = openChat(chat);
        EditText input = controller.get().findViewById(R.id.chat_message_input_edt);
        assertEquals("look at this", input.getText().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Job 38, scheduled message: ScreenScheduleChat sends the chat server's scheduling service (service.sip) a set
     * request with the time and recipient, and the chat keeps the message as scheduled until then.
     */
    @Test(timeout = 60000)
    public void scheduledMessageGoesToTheSchedulingService() throws Exception {
        List<Stanza> requests = new CopyOnWriteArrayList<>();
        service.getConnection().addPacketSendingListener(requests::add, stanza -> stanza instanceof ScheduleMessage);
        ScreenScheduleChat screen = Robolectric.buildActivity(ScreenScheduleChat.class,
                new Intent().putExtra("jid", "chatbob")).setup().get();
        ((EditText) screen.findViewById(R.id.etMessage)).setText("see you tomorrow");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) screen.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        screen.findViewById(R.id.btnSchedule).performClick();
        waitFor(() -> !requests.isEmpty());
        Message request = (Message) PacketParserUtils.<Stanza>parseStanza(requests.get(0).toXML().toString());
        assertEquals("service.sip", request.getTo().toString());
        assertEquals("see you tomorrow", request.getBody());
        StandardExtensionElement set = (StandardExtensionElement) request.getExtension("x", "jabber:x:schedule_event");
        assertEquals("set", set.getFirstElement("action").getText());
        assertEquals("chatbob@sip", set.getFirstElement("to").getText());
        NgnHistorySMSEvent kept = ImHistoryManager.getInstance().findMessage(request.getStanzaId());
        assertEquals(Long.parseLong(set.getFirstElement("timestamp").getText()), kept.getEndTime());
        assertTrue(kept.getEndTime() > kept.getStartTime());
    }

    /** Job 36: a contact card shared into the chat is uploaded to the app server and reaches chatbob as a file he can fetch. */
    @Test(timeout = 60000)
    public void attachmentIsUploadedAndSent() throws Exception {
        StanzaCollector files = bob.createStanzaCollector(stanza -> stanza.toXML().toString().contains("</src>"));
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "carol.vcf");
        byte[] content = "BEGIN:VCARD\nVERSION:3.0\nFN:Carol\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);
        Files.write(card.toPath(), content);
        try (AppServer server = new AppServer(0)) {
            SessionManager.setServerAddress(server.url());
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ScreenChat.openChatWithShare(from, "chatbob@sip", Uri.fromFile(card));
            ActivityController<ScreenChat> controller = openChat(Shadows.shadowOf(from).getNextStartedActivity());
            Stanza[] got = new Stanza[1];
            waitFor(() -> got[0] != null || (got[0] = files.pollResult()) != null);
            Matcher file = Pattern.compile("<type[^>]*>(.*?)</type><src[^>]*>(.*?)</src>").matcher(got[0].toXML());
            assertTrue(file.find());
            assertEquals("vcard", file.group(1));
            try (InputStream in = new URL(file.group(2)).openStream()) {
                assertArrayEquals(content, in.readAllBytes());
            }
            controller.pause().stop().destroy();
        } finally {
            SessionManager.setServerAddress("");
        }
    }

    /** Job 38, block: a blocked contact's messages are dropped; once unblocked, they arrive again. */
    @Test(timeout = 60000)
    public void blockedContactsMessagesAreDropped() throws Exception {
        StanzaCollector receipts = bob.createStanzaCollector(new StanzaExtensionFilter("x", "jabber:x:event"));
        org.jivesoftware.smack.chat.Chat toAlice = ChatManager.getInstanceFor(bob).createChat(JidCreate.entityBareFrom("chatalice@sip"), null);
        ChatSettings.getInstance().addBlock("chatbob@sip");
        try {
            Message blocked = new Message();
            blocked.setBody("while blocked");
            MessageEventManager.addNotificationsRequests(blocked, true, true, false, false);
            toAlice.sendMessage(blocked);
            assertTrue(receipts.nextResult(10000) != null); // the app has taken it in
            Thread.sleep(300);
        } finally {
            ChatSettings.getInstance().removeBlock("chatbob@sip");
        }
        toAlice.sendMessage("after unblocking");
        waitFor(() -> inHistory("chatbob@sip", "after unblocking"));
        assertFalse(inHistory("chatbob@sip", "while blocked"));
    }

    /** Job 37: a group made from a selection is a room on conference.sip; the member is invited and gets its messages and notice. */
    @Test(timeout = 60000)
    public void groupFromSelectionInvitesAndCarriesMessages() throws Exception {
        StanzaCollector invites = bob.createStanzaCollector(new StanzaExtensionFilter(new MUCUser()));
        String group = ChatUtils.withAltSuffix(ChatUtils.generateTimestampName()).toLowerCase();
        ChatStartingTask task = new ChatStartingTask(null, group);
        Bundle extras = new Bundle();
        extras.putBoolean("owner", true);
        task.setExtras(extras);
        task.setMembers(new ArrayList<>(Arrays.asList("chatbob")));
        assertEquals(1, task.doInBackground());
        Message invite = invites.nextResult(10000);
        assertEquals(group, invite.getFrom().toString());

        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(group));
        room.join(Resourcepart.from("chatbob"));
        StanzaCollector roomInbox = bob.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        new ChatSession(group).sendTextMessage("hello group");
        Message got = roomInbox.nextResult(10000);
        assertEquals("hello group", got.getBody());
        StanzaCollector notices = bob.createStanzaCollector(stanza -> stanza.toXML().toString().contains("meet at ten"));
        assertTrue(ChatSettings.getInstance().changeNotice(group, "meet at ten", false));
        assertTrue(notices.nextResult(10000) != null);
        room.leave();
    }
}
