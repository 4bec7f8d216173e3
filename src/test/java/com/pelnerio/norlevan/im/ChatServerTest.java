package com.pelnerio.norlevan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ScreenChat;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.BeforeClass;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.pelnerio.norlevan.maps.BaiduMapTrack;
import com.pelnerio.norlevan.model.FileInfo;
import com.pelnerio.norlevan.screen.ScreenCameraMain;
import com.pelnerio.norlevan.screen.ScreenContactPicker;
import com.pelnerio.norlevan.screen.ScreenDetailContact;
import com.pelnerio.norlevan.screen.ScreenFilePicker;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenVideoPreview;
import com.pelnerio.norlevan.screen.ScreenVoiceChat;
import androidx.recyclerview.widget.RecyclerView;
import org.norlevan.ngn.model.NgnContact;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import com.pelnerio.norlevan.screen.SignedIn;
import android.net.Uri;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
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
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.jxmpp.jid.parts.Resourcepart;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.robolectric.android.controller.ActivityController;
import com.pelnerio.norlevan.service.ChatSettings;
import app.ar.ChatUtils;
import app.notification.NotificationEngine;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import app.dorvoria.BookmarkManager;
import app.dorvoria.GroupVCardIQ;
import app.dorvoria.MeetingGroups;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.screen.ScreenGroupNotice;
import com.pelnerio.norlevan.screen.fragment.MeetingListFragment;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.RegistrationSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.sip.AvCallSession;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The chat jobs against the XMPP server of .ci/xmpp-server.sh: Bob signs in through ScreenSignIn (the app server's
 * replacement), which signs him in to chat, and chats with Alice, another client, through ScreenChat, ChatSession and
 * ImHistoryManager as the app joins them: 1:1 text with typing and receipts (35), the attachment panel and a
 * location picked on the map (36, 51), group chat (37), forward, burn-after-reading and scheduled messages (38),
 * text and pictures shared from another app (39, uploaded to the app server's replacement), search, and the
 * missed-call notice of an outgoing call.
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

    private static XMPPTCPConnection otherClient(String user, String password) throws Exception {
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
                .setUsernameAndPassword(user, password).build());
        connection.connect();
        connection.login();
        return connection;
    }

    private AppServer server;
    private XMPPTCPConnection alice;
    private XMPPTCPConnection bob;
    private IMService service;

    /** Bob signs in through ScreenSignIn, which signs him in to chat (01002); Alice (01001) is another client. */
    @Before
    public void signIn() throws Exception {
        server = new AppServer(0);
        SignedIn.as(server, "bob", "bob-pass");
        alice = otherClient("01001", "sip-alice");
        service = IMService.getInstance();
        waitFor(service::isLoggedIn);
    }

    @After
    public void signOut() throws Exception {
        // the groups the test put on the user's list leave it, so that no later sign-in rejoins them
        if (BookmarkManager.getInstance().loadBookmarks()) {
            for (Object id : BookmarkManager.getInstance().getGroupIds()) BookmarkManager.getInstance().deleteBookmark((String) id, false);
        }
        alice.disconnect();
        if (bob != null) bob.disconnect();
        SignedIn.signOut();
        waitFor(() -> !service.isLoggedIn());
        server.close();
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

    /** ScreenChat opened with Alice by the intent the app started, once its chat is ready. */
    private static ActivityController<ScreenChat> openChat(Intent open) throws Exception {
        assertEquals(ScreenChat.class.getName(), open.getComponent().getClassName());
        assertEquals("01001@sip", open.getStringExtra("chat.partnerid"));
        ActivityController<ScreenChat> controller = Robolectric.buildActivity(ScreenChat.class, open).setup();
        waitFor(() -> ChatEngine.getInstance().findRoom("01001@sip") != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * ScreenChat with Alice as her details' "send message" opens it. Alice is online, and both screens settle: the
     * main looper goes idle (a row that made its own contact notify again would keep it busy for ever).
     */
    private static ActivityController<ScreenChat> openChatFromDetails() throws Exception {
        NgnContact contact = NotificationEngine.getInstance().getContactDirectory().getContactByUserId("01001");
        ScreenDetailContact details = Robolectric.buildActivity(ScreenDetailContact.class,
                new Intent().putExtra(NgnContact.class.getSimpleName(), contact)).setup().get();
        details.findViewById(R.id.send_message).performClick();
        return openChat(Shadows.shadowOf(details).getNextStartedActivity());
    }

    /** Taps the attachment panel's item of that label, as the user sees it (the panel opens with the emoji, the input turns it to the actions). */
    private static void tapPanelItem(ScreenChat screen, String label) {
        screen.findViewById(R.id.btnEmotion).performClick();
        screen.findViewById(R.id.chat_message_input_edt).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        GridView grid = screen.findViewById(R.id.emoticons_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (label.equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
                item.performClick();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no panel item " + label);
    }

    @Test(timeout = 60000)
    public void messageCrossesTheServer() throws Exception {
        StanzaCollector inbox = alice.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        // the app's send path: the chat starting task opens the chat, ChatSession sends, history keeps it
        assertEquals(1, new ChatStartingTask(null, "01001@sip").doInBackground());
        NgnHistorySMSEvent sent = new ChatSession("01001@sip").sendTextMessage("hello alice");
        ImHistoryManager.getInstance().addMessage(sent);
        Message got = inbox.nextResult(10000);
        assertEquals("hello alice", got.getBody());
        assertEquals("01002@sip", got.getFrom().asBareJid().toString());

        // the reply reaches the app's history for that chat
        ChatManager.getInstanceFor(alice).createChat(JidCreate.entityBareFrom("01002@sip"), null).sendMessage("hi bob");
        waitFor(() -> inHistory("01001@sip", "hi bob"));
    }

    /** Job 35 from the screen: typing sends "composing", the send button sends the text to Alice. */
    @Test(timeout = 60000)
    public void screenChatSendsWhatIsTyped() throws Exception {
        StanzaCollector states = alice.createStanzaCollector(new StanzaExtensionFilter(ChatStateExtension.NAMESPACE));
        StanzaCollector inbox = alice.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ScreenChat screen = controller.get();
        EditText input = screen.findViewById(R.id.chat_message_input_edt);
        input.setText("typed to alice");
        Message typing = states.nextResult(10000);
        assertEquals("composing", typing.getExtension(ChatStateExtension.NAMESPACE).getElementName());
        screen.findViewById(R.id.view_action_1).performClick();
        Message got = inbox.nextResult(10000);
        assertEquals("typed to alice", got.getBody());
        assertEquals("", input.getText().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Receipts and burn-after-reading: Alice's "delivered" event marks the sent message delivered;
     * her "displayed" event for a message sent in burn mode, with its chat not on screen, removes it.
     */
    @Test(timeout = 60000)
    public void receiptsMarkAndBurnTheSentMessage() throws Exception {
        StanzaCollector inbox = alice.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        ImHistoryManager history = ImHistoryManager.getInstance();
        new ChatStartingTask(null, "01001@sip").doInBackground();
        ChatSettings.getInstance().addBurn("01001@sip", false);
        try {
            NgnHistorySMSEvent sent = new ChatSession("01001@sip").sendTextMessage("read once");
            history.addMessage(sent);
            Message got = inbox.nextResult(10000);
            assertEquals(sent.getUniqueId(), got.getStanzaId());
            MessageEventManager events = MessageEventManager.getInstanceFor(alice);
            events.sendDeliveredNotification(got.getFrom(), got.getStanzaId());
            waitFor(() -> history.findMessage(sent.getUniqueId()).getStatus() == NgnHistoryEvent.StatusType.Delivered);
            events.sendDisplayedNotification(got.getFrom(), got.getStanzaId());
            waitFor(() -> history.findMessage(sent.getUniqueId()) == null);
        } finally {
            ChatSettings.getInstance().removeBurn("01001@sip", false);
        }
    }

    /** Burn-after-reading with the chat on screen: the read message stays until the chat is left. */
    @Test(timeout = 60000)
    public void burnWaitsUntilTheChatIsLeft() throws Exception {
        StanzaCollector inbox = alice.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        ChatSettings.getInstance().addBurn("01001@sip", false);
        try {
            ActivityController<ScreenChat> controller = openChatFromDetails();
            controller.get().sendMessage("gone when left");
            Message got = inbox.nextResult(10000);
            ImHistoryManager history = ImHistoryManager.getInstance();
            MessageEventManager.getInstanceFor(alice).sendDisplayedNotification(got.getFrom(), got.getStanzaId());
            waitFor(() -> history.findMessage(got.getStanzaId()).getStatus() == NgnHistoryEvent.StatusType.Seen);
            controller.get().onBackPressed();
            waitFor(() -> history.findMessage(got.getStanzaId()) == null);
            controller.pause().stop().destroy();
        } finally {
            ChatSettings.getInstance().removeBurn("01001@sip", false);
        }
    }

    /** Job 38, forward: the forwarded copy opens the chosen chat with it (ScreenChat.openChatWithShare), which sends it. */
    @Test(timeout = 60000)
    public void forwardedMessageIsSentToTheChosenChat() throws Exception {
        StanzaCollector inbox = alice.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        NgnHistorySMSEvent original = new NgnHistorySMSEvent("01003@sip", NgnHistoryEvent.StatusType.Incoming);
        original.setContent("pass it on");
        original.setImType(1);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenChat.openChatWithShare(from, "01001@sip", new ChatSession("01003@sip").forwardEvent(original, "01001@sip"));
        ActivityController<ScreenChat> controller = openChat(Shadows.shadowOf(from).getNextStartedActivity());
        assertEquals("pass it on", ((Message) inbox.nextResult(10000)).getBody());
        controller.pause().stop().destroy();
    }

    /** Another app shares: Main keeps it and starts the home screen, whose contact picker chooses Alice's chat. */
    private static ActivityController<ScreenChat> shareWithAlice(Intent send) throws Exception {
        Main main = Robolectric.buildActivity(Main.class, send).setup().get();
        ScreenHome home = Robolectric.buildActivity(ScreenHome.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(home).getNextStartedActivityForResult();
        ScreenContactPicker picker = Robolectric.buildActivity(ScreenContactPicker.class, pick.intent).setup().get();
        ListView contacts = picker.findViewById(R.id.lvContacts);
        for (int i = 0; i < contacts.getCount(); i++) {
            if ("Alice Martin".equals(contacts.getItemAtPosition(i))) contacts.performItemClick(null, i, i);
        }
        picker.findViewById(R.id.btDone).performClick();
        Shadows.shadowOf(home).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        return openChat(Shadows.shadowOf(home).getNextStartedActivity());
    }

    /**
     * Job 39: text, then two pictures, then one picture (sent from its preview) that another app shares (SEND,
     * SEND_MULTIPLE, SEND) reach the chat the user picks.
     */
    @Test(timeout = 120000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharesFromAnotherAppReachTheChosenChat() throws Exception {
        StanzaCollector inbox = alice.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        StanzaCollector files = alice.createStanzaCollector(stanza -> stanza.toXML().toString().contains("</src>"));
        // the user has let the app read shared media (ScreenChat asks before it takes a share)
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        ActivityController<ScreenChat> controller = shareWithAlice(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        EditText input = controller.get().findViewById(R.id.chat_message_input_edt);
        assertEquals("look at this", input.getText().toString());
        controller.get().findViewById(R.id.view_action_1).performClick();
        assertEquals("look at this", ((Message) inbox.nextResult(10000)).getBody());
        controller.pause().stop().destroy();

        ArrayList<Uri> pictures = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        for (String name : new String[]{"first.png", "second.png"}) {
            File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                    new java.io.FileOutputStream(file));
            contents.add(Files.readAllBytes(file.toPath()));
            pictures.add(Uri.fromFile(file));
        }
        controller = shareWithAlice(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
        List<byte[]> got = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Stanza[] file = new Stanza[1];
            waitFor(() -> file[0] != null || (file[0] = files.pollResult()) != null);
            Matcher src = Pattern.compile("<src[^>]*>(.*?)</src>").matcher(file[0].toXML());
            assertTrue(src.find());
            try (InputStream in = new URL(src.group(1)).openStream()) {
                got.add(in.readAllBytes());
            }
        }
        assertTrue(got.stream().anyMatch(b -> Arrays.equals(b, contents.get(0))));
        assertTrue(got.stream().anyMatch(b -> Arrays.equals(b, contents.get(1))));
        controller.pause().stop().destroy();

        controller = shareWithAlice(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, inGallery("shared.png")));
        sendFromPreview(controller.get(), "shared in");
        pictureReaches(files, "shared in");
        controller.pause().stop().destroy();
    }

    /** Job 36: a picture picked from the gallery (the panel's item, the picker, the preview with a caption) reaches Alice. */
    @Test(timeout = 60000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureReachesAlice() throws Exception {
        StanzaCollector files = alice.createStanzaCollector(stanza -> stanza.toXML().toString().contains("</src>"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
        inGallery("site.png");
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ScreenChat screen = controller.get();
        pickInGallery(screen, 1);
        sendFromPreview(screen, "the site");
        pictureReaches(files, "the site");
        controller.pause().stop().destroy();
    }

    /** The chat panel's "Choose from gallery": the picker, each of its pictures picked, Done, and the picks back to the chat. */
    private static void pickInGallery(ScreenChat screen, int count) throws Exception {
        tapPanelItem(screen, "Choose from gallery");
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        ScreenFilePicker picker = Robolectric.buildActivity(ScreenFilePicker.class, pick.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        for (int i = 0; i < count; i++) {
            list.scrollToPosition(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        picker.findViewById(R.id.btDone).performClick();
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
    }

    /** Jobs 36 and 39: three pictures picked at once in the gallery reach Alice once each, however often the chat redraws. */
    @Test(timeout = 90000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h1280dp") // a screen that shows the three
    public void picturesPickedTogetherReachAliceOnceEach() throws Exception {
        StanzaCollector files = alice.createStanzaCollector(stanza -> stanza.toXML().toString().contains("</src>"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
        for (String name : new String[]{"one.png", "two.png", "three.png"}) inGallery(name);
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ScreenChat screen = controller.get();
        pickInGallery(screen, 3);
        List<String> names = new ArrayList<>();
        ListView rows = screen.findViewById(android.R.id.list);
        // the chat redraws its rows all the while they upload, and for two seconds once the three have come
        for (long until = Long.MAX_VALUE; System.currentTimeMillis() < until; ) {
            rows.invalidateViews();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Stanza m; (m = files.pollResult()) != null; ) {
                names.add(((StandardExtensionElement) m.getExtension("file", "jabber:client")).getFirstElement("name").getText());
            }
            if (names.size() >= 3 && until == Long.MAX_VALUE) until = System.currentTimeMillis() + 2000;
        }
        names.sort(null);
        assertEquals(List.of("one.png", "three.png", "two.png"), names);
        controller.pause().stop().destroy();
    }

    /** The preview the chat opens for a picture: once the picture shows, the user writes a caption and sends it. */
    private static void sendFromPreview(ScreenChat screen, String caption) throws Exception {
        ShadowActivity.IntentForResult open = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        ScreenVideoPreview preview = Robolectric.buildActivity(ScreenVideoPreview.class, open.intent).setup().get();
        waitFor(() -> ReflectionHelpers.getField(preview, "thumbnailBitmap") != null);
        ((EditText) preview.findViewById(R.id.edtCaption)).setText(caption);
        preview.findViewById(R.id.send).performClick();
        Shadows.shadowOf(screen).receiveResult(open.intent, Shadows.shadowOf(preview).getResultCode(),
                Shadows.shadowOf(preview).getResultIntent());
    }

    /** The picture with this caption reaches Alice as a photo: the app server serves it and its thumbnail as pictures. */
    private static void pictureReaches(StanzaCollector files, String caption) throws Exception {
        Message[] got = new Message[1];
        waitFor(() -> {
            for (Message m; got[0] == null && (m = files.pollResult()) != null; ) if (caption.equals(m.getBody())) got[0] = m;
            return got[0] != null;
        });
        StandardExtensionElement file = (StandardExtensionElement) got[0].getExtension("file", "jabber:client");
        assertEquals("photo", file.getFirstElement("type").getText());
        for (String picture : new String[]{"src", "thumbnail"}) {
            try (InputStream in = new URL(file.getFirstElement(picture).getText()).openStream()) {
                assertTrue(picture, BitmapFactory.decodeStream(in) != null);
            }
        }
    }

    /** A picture in the device's gallery (MediaStore), as a camera app leaves it. */
    private static Uri inGallery(String name) throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/");
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
        Uri picture = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (java.io.OutputStream out = resolver.openOutputStream(picture)) {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        values.clear();
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(picture, values, null, null);
        return picture;
    }

    /** The attachment panel's items say what they open: the gallery's pictures, the video camera, the photo camera. */
    @Test(timeout = 60000)
    public void panelItemsOpenWhatTheirLabelsSay() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ScreenChat screen = controller.get();
        tapPanelItem(screen, "Choose from gallery");
        Intent gallery = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ScreenFilePicker.class.getName(), gallery.getComponent().getClassName());
        assertEquals(FileInfo.FileType.Image.id, gallery.getIntExtra("file_type", -1));
        tapPanelItem(screen, "Record a video");
        Intent video = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ScreenCameraMain.class.getName(), video.getComponent().getClassName());
        assertEquals(R.id.videoFragment, video.getIntExtra("camera_start_destination", 0));
        tapPanelItem(screen, "Take a photo");
        Intent photo = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ScreenCameraMain.class.getName(), photo.getComponent().getClassName());
        assertEquals(R.id.cameraFragment, photo.getIntExtra("camera_start_destination", 0));
        controller.pause().stop().destroy();
    }

    /**
     * Job 36, voice message: the hold-to-talk area asks for the microphone; once it is allowed, a brief tap opens
     * nothing and a hold opens the voice recorder.
     */
    @Test(timeout = 60000)
    public void holdToTalkOpensTheRecorderOnceTheMicrophoneIsAllowed() throws Exception {
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ScreenChat screen = controller.get();
        View hold = screen.findViewById(R.id.viewHold2Talk);
        touch(hold, MotionEvent.ACTION_DOWN);
        touch(hold, MotionEvent.ACTION_UP);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Shadows.shadowOf(screen).getNextStartedActivity().getAction());
        touch(hold, MotionEvent.ACTION_DOWN);
        touch(hold, MotionEvent.ACTION_UP);
        Thread.sleep(1000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        touch(hold, MotionEvent.ACTION_DOWN);
        waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ScreenVoiceChat.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        touch(hold, MotionEvent.ACTION_UP);
        controller.pause().stop().destroy();
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /**
     * Jobs 36 and 51, location: the panel's location item opens the (Baidu, as the login reply names) map screen, which
     * hands back the picked place with its address (the host's Geocoder describes it by its coordinates), and it
     * reaches Alice as a location message; that message opens the map in view mode.
     */
    @Test(timeout = 60000)
    public void locationOpensTheMapScreens() throws Exception {
        StanzaCollector places = alice.createStanzaCollector(stanza -> stanza.toXML().toString().contains("</location>"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.LOCATION_PERMISSIONS);
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ScreenChat screen = controller.get();
        tapPanelItem(screen, "Location");
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BaiduMapTrack.class.getName(), pick.intent.getComponent().getClassName());
        BaiduMapTrack map = Robolectric.buildActivity(BaiduMapTrack.class, pick.intent).setup().get();
        ((MapView) map.findViewById(R.id.bmapView)).getMap()
                .animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(31.2304, 121.4737), 18));
        // the send item shows once the address lookup has answered
        waitFor(() -> Shadows.shadowOf(map).getOptionsMenu().findItem(R.id.menu1).isVisible());
        Shadows.shadowOf(map).clickMenuItem(R.id.menu1);
        assertEquals("31.2304,121.4737", Shadows.shadowOf(map).getResultIntent().getStringExtra("LOCATION_LATLNG"));
        Shadows.shadowOf(screen).receiveResult(pick.intent, Shadows.shadowOf(map).getResultCode(),
                Shadows.shadowOf(map).getResultIntent());
        Stanza sent = null;
        for (int i = 0; i < 50 && sent == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sent = places.nextResult(100);
        }
        assertTrue("no location message reached Alice", sent != null);
        StandardExtensionElement place = (StandardExtensionElement) sent.getExtension("file", "jabber:client");
        assertEquals("location", place.getFirstElement("type").getText());
        assertEquals("31.2304,121.4737", place.getFirstElement("location").getText());
        assertEquals(String.format(Locale.getDefault(), "%.5f, %.5f", 31.2304, 121.4737), place.getFirstElement("address").getText());

        // Alice sends the place back: the location message opens the map in view mode
        Message back = new Message(JidCreate.entityBareFrom("01002@sip"), Message.Type.chat);
        back.setBody("");
        back.addExtension(place);
        alice.sendStanza(back);
        View[] row = new View[1];
        waitFor(() -> row[0] != null || (row[0] = incomingLocationRow(screen)) != null);
        row[0].performClick();
        Intent view = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BaiduMapTrack.class.getName(), view.getComponent().getClassName());
        assertEquals("1", view.getStringExtra("view-mode"));
        assertEquals("31.2304", view.getStringExtra("map-latitude"));
        assertEquals("121.4737", view.getStringExtra("map-longitude"));
        controller.pause().stop().destroy();
    }

    /** Search finds the chat's messages whatever the keyword's case: it marks the first found, and "next" the other. */
    @Test(timeout = 60000)
    public void searchFindsMessagesWhateverTheCase() throws Exception {
        org.jivesoftware.smack.chat.Chat toBob = ChatManager.getInstanceFor(alice).createChat(JidCreate.entityBareFrom("01002@sip"), null);
        toBob.sendMessage("meet at the lighthouse");
        toBob.sendMessage("LIGHTHOUSE at noon");
        waitFor(() -> inHistory("01001@sip", "LIGHTHOUSE at noon"));
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ScreenChat screen = controller.get();
        screen.findViewById(R.id.tvSearchMessage).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((SearchView) find(screen.getWindow().getDecorView(), SearchView.class)).setQuery("Lighthouse", false);
        waitFor(() -> marked(screen).equals(List.of("meet at the lighthouse")));
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_down);
        waitFor(() -> marked(screen).equals(List.of("LIGHTHOUSE at noon")));
        controller.pause().stop().destroy();
    }

    /** The texts of the chat's shown messages that carry the mark of the match search shows (magenta). */
    private static List<String> marked(ScreenChat screen) {
        ListView list = screen.findViewById(android.R.id.list);
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.chat_item_tvContent);
            if (text != null && text.getText() instanceof Spanned
                    && Arrays.stream(((Spanned) text.getText()).getSpans(0, text.length(), BackgroundColorSpan.class))
                    .anyMatch(span -> span.getBackgroundColor() == Color.MAGENTA)) {
                marked.add(text.getText().toString());
            }
        }
        return marked;
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The chat's row of a location that came in (a tap on it opens the place). */
    private static View incomingLocationRow(ScreenChat screen) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NgnHistorySMSEvent && ((NgnHistorySMSEvent) item).getImType() == 5
                    && ((NgnHistorySMSEvent) item).getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** Job 35: two files of one name without an extension that Alice sends are each kept when Bob taps them. */
    @Test(timeout = 60000)
    public void receivedFilesOfOneNameAreEachKept() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        ActivityController<ScreenChat> controller = openChatFromDetails();
        ListView list = controller.get().findViewById(android.R.id.list);
        List<NgnHistorySMSEvent> files = new ArrayList<>();
        for (String notes : new String[]{"first notes", "second notes"}) {
            String src = uploadedByAlice("notes", notes);
            Message file = new Message(JidCreate.entityBareFrom("01002@sip"), Message.Type.chat);
            file.setBody("");
            file.addExtension(StandardExtensionElement.builder("file", "jabber:client").addElement("type", "text/plain")
                    .addElement("src", src).addElement("name", "notes").addElement("size", String.valueOf(notes.length())).build());
            alice.sendStanza(file);
            int[] row = {-1};
            waitFor(() -> {
                for (int i = 0; row[0] < 0 && i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof NgnHistorySMSEvent && src.equals(((NgnHistorySMSEvent) item).getRemoteUrl())) row[0] = i;
                }
                return row[0] >= 0;
            });
            NgnHistorySMSEvent event = (NgnHistorySMSEvent) list.getAdapter().getItem(row[0]);
            list.getAdapter().getView(row[0], null, list).performClick();
            waitFor(() -> event.getLocalPath() != null && new File(event.getLocalPath()).isFile());
            files.add(event);
        }
        assertEquals("first notes", new String(Files.readAllBytes(new File(files.get(0).getLocalPath()).toPath())));
        assertEquals("second notes", new String(Files.readAllBytes(new File(files.get(1).getLocalPath()).toPath())));
        controller.pause().stop().destroy();
    }

    /** A file that Alice's client uploads to the app server, as the app's own attachments go: its address there. */
    private String uploadedByAlice(String name, String content) throws Exception {
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", name, okhttp3.RequestBody.create(content.getBytes(), okhttp3.MediaType.get("text/plain"))).build();
        try (okhttp3.Response reply = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(server.url() + "/service/syncx.php").post(body).build()).execute()) {
            return server.url() + new org.json.JSONObject(reply.body().string()).getString("f");
        }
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
                new Intent().putExtra("jid", "01001")).setup().get();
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
        assertEquals("01001@sip", set.getFirstElement("to").getText());
        NgnHistorySMSEvent kept = ImHistoryManager.getInstance().findMessage(request.getStanzaId());
        assertEquals(Long.parseLong(set.getFirstElement("timestamp").getText()), kept.getEndTime());
        assertTrue(kept.getEndTime() > kept.getStartTime());
    }

    /** Job 38, block: a blocked contact's messages are dropped; once unblocked, they arrive again. */
    @Test(timeout = 60000)
    public void blockedContactsMessagesAreDropped() throws Exception {
        StanzaCollector receipts = alice.createStanzaCollector(new StanzaExtensionFilter("x", "jabber:x:event"));
        org.jivesoftware.smack.chat.Chat toBob = ChatManager.getInstanceFor(alice).createChat(JidCreate.entityBareFrom("01002@sip"), null);
        ChatSettings.getInstance().addBlock("01001@sip");
        try {
            Message blocked = new Message();
            blocked.setBody("while blocked");
            MessageEventManager.addNotificationsRequests(blocked, true, true, false, false);
            toBob.sendMessage(blocked);
            assertTrue(receipts.nextResult(10000) != null); // the app has taken it in
            Thread.sleep(300);
        } finally {
            ChatSettings.getInstance().removeBlock("01001@sip");
        }
        toBob.sendMessage("after unblocking");
        waitFor(() -> inHistory("01001@sip", "after unblocking"));
        assertFalse(inHistory("01001@sip", "while blocked"));
    }

    /** Job 37: a group made from a selection is a room on conference.sip; the member is invited and gets its messages. */
    @Test(timeout = 60000)
    public void groupFromSelectionInvitesAndCarriesMessages() throws Exception {
        MultiUserChat room = groupWithAlice();
        StanzaCollector roomInbox = alice.createStanzaCollector(MessageWithBodiesFilter.INSTANCE);
        new ChatSession(room.getRoom().toString()).sendTextMessage("hello group");
        Message got = roomInbox.nextResult(10000);
        assertEquals("hello group", got.getBody());
        room.leave();
    }

    /** Job 37, group notice: saved from the open group chat's notice screen, it shows in that chat and reaches Alice. */
    @Test(timeout = 60000)
    public void groupNoticeShowsInTheOpenGroupChat() throws Exception {
        MultiUserChat room = groupWithAlice();
        StanzaCollector notices = alice.createStanzaCollector(stanza -> stanza.toXML().toString().contains("meet at ten"));
        ActivityController<ScreenChat> controller = openGroupChat(room.getRoom().toString());
        ScreenChat screen = controller.get();
        ((View) screen.findViewById(R.id.tvNotice).getParent()).performClick();
        ScreenGroupNotice notice = Robolectric.buildActivity(ScreenGroupNotice.class,
                Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) notice.findViewById(R.id.etNotice)).setText("meet at ten");
        notice.findViewById(R.id.btnSave).performClick();
        waitFor(() -> screen.findViewById(R.id.top_panel).getVisibility() == View.VISIBLE);
        assertEquals("meet at ten", ((TextView) screen.findViewById(R.id.tvNotice)).getText().toString());
        assertTrue(notices.nextResult(10000) != null);
        controller.pause().stop().destroy();
        room.leave();
    }

    /** Job 37, leave: Bob leaves the group from its chat's menu; the chat closes and Alice sees him gone from the room. */
    @Test(timeout = 60000)
    public void leftGroupChatClosesAndAliceSeesBobGone() throws Exception {
        MultiUserChat room = groupWithAlice();
        waitFor(() -> room.getOccupantsCount() == 2);
        ActivityController<ScreenChat> controller = openGroupChat(room.getRoom().toString());
        ScreenChat screen = controller.get();
        screen.findViewById(R.id.tvClearMessageAndLeave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        waitFor(() -> room.getOccupantsCount() == 1);
        controller.pause().stop().destroy();
        room.leave();
    }

    /**
     * Job 37, pin: a meeting group that Alice's app made with Bob in it (its room, and its card registered with the
     * chat server) shows in his Meeting tab once he signs in, and its menu pins it on top.
     */
    @Test(timeout = 90000)
    public void meetingGroupShowsAfterSignInAndIsPinned() throws Exception {
        String id = ChatUtils.withAltSuffix("review_" + System.currentTimeMillis());
        MultiUserChatManager.getInstanceFor(alice).getMultiUserChat(JidCreate.entityBareFrom(id))
                .create(Resourcepart.from("01001")).makeInstant();
        VCard card = meetingGroupCard(id, "Review group", "01001");
        card.setField("added_members", "01001@sip,01002@sip");
        alice.createStanzaCollectorAndSend(new GroupVCardIQ(card)).nextResultOrThrow();

        SignedIn.signOut();
        waitFor(() -> !service.isLoggedIn());
        Activity home = SignedIn.as(server, "bob", "bob-pass");
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(ScreenHome.meetingTabIndex);
        ExpandableListView[] list = new ExpandableListView[1];
        long[] row = {-1};
        waitFor(() -> (row[0] = groupRow(home, id, list)) != -1);
        tapGroupMenuItem(home, list[0], row[0], R.string.pin_on_top);
        NgnDorvoRia pinned = (NgnDorvoRia) list[0].getExpandableListAdapter().getChild(
                ExpandableListView.getPackedPositionGroup(row[0]), 0);
        assertEquals(id, pinned.getId());
        assertEquals(1000, pinned.getPriority());
        // Alice's app takes its members off the group again, so no later sign-in rejoins it
        card.setField("added_members", "");
        card.setField("removed_members", "01001@sip,01002@sip");
        alice.createStanzaCollectorAndSend(new GroupVCardIQ(card)).nextResultOrThrow();
    }

    /** The card of a meeting group of Alice and Bob that this creator made, as the app registers it (MeetingGroups.toVCard). */
    private static VCard meetingGroupCard(String id, String name, String creatorId) {
        NgnDorvoRia made = new NgnDorvoRia(id);
        made.setName(name);
        made.setCreatorId(creatorId);
        made.setMembers("01001@sip,01002@sip");
        made.setCreatedTime(System.currentTimeMillis());
        made.setStatus("created_ok");
        return MeetingGroups.toVCard(made);
    }

    /** Long-clicks the Meeting tab's row of a group and taps its menu's item of that label. */
    private static void tapGroupMenuItem(Activity home, ExpandableListView list, long row, int label) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, row);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (home.getString(label).equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        }
    }

    /** Job 37, a group another user made: Alice signs in through ScreenSignIn instead of Bob, who is another client. */
    private void aliceSignsInInstead() throws Exception {
        alice.disconnect();
        SignedIn.signOut();
        waitFor(() -> !service.isLoggedIn());
        bob = otherClient("01002", "sip-bob");
        SignedIn.as(server, "alice", "alice-pass");
        waitFor(service::isLoggedIn);
    }

    /** A room Bob makes with the app's room form (ChatStartingTask's answers). */
    private MultiUserChat roomOfBob() throws Exception {
        String id = ChatUtils.withAltSuffix("01002_" + System.currentTimeMillis());
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(id));
        room.create(Resourcepart.from("01002"));
        ReflectionHelpers.callInstanceMethod(new ChatStartingTask(null, id), "configureRoom",
                ReflectionHelpers.ClassParameter.from(MultiUserChat.class, room));
        return room;
    }

    /**
     * Job 37: Alice's app joins the group Bob made with her in it, on his invitation; it shows in her chats, messages
     * cross both ways, and hers shows once in its open chat.
     */
    @Test(timeout = 90000)
    public void groupAnotherUserMadeIsJoinedAndCarriesMessages() throws Exception {
        aliceSignsInInstead();
        MultiUserChat room = roomOfBob();
        String id = room.getRoom().toString();
        ChatUtils.inviteUsers(room, List.of("01001@sip"), null);
        waitFor(() -> room.getOccupantsCount() == 2);
        assertTrue(NotificationEngine.getInstance().getGroupChatDirectory().findGroupChat(id) != null);
        room.sendMessage("welcome");
        waitFor(() -> inHistory(id, "welcome"));
        StanzaCollector inbox = bob.createStanzaCollector(stanza -> stanza instanceof Message && "thanks".equals(((Message) stanza).getBody()));
        ActivityController<ScreenChat> controller = openGroupChat(id);
        sendsOnce(controller.get(), "thanks");
        assertTrue(inbox.nextResult(10000) != null);
        controller.pause().stop().destroy();
    }

    /**
     * Job 37: a meeting group Bob made with Alice in it (his room, its card registered with the chat server, his
     * invitation): at her next sign-in her app is back in the room, and she leaves it from the Meeting tab; Bob sees
     * her gone.
     */
    @Test(timeout = 120000)
    public void meetingGroupAnotherUserMadeIsRejoinedAndLeft() throws Exception {
        aliceSignsInInstead();
        MultiUserChat room = roomOfBob();
        String id = room.getRoom().toString();
        VCard card = meetingGroupCard(id, "Site walk", "01002");
        card.setField("added_members", "01001@sip"); // as registerGroup: the members but the creator
        bob.createStanzaCollectorAndSend(new GroupVCardIQ(card)).nextResultOrThrow();
        ChatUtils.inviteUsers(room, List.of("01001@sip"), null);
        waitFor(() -> room.getOccupantsCount() == 2);
        SignedIn.signOut();
        waitFor(() -> room.getOccupantsCount() == 1);
        Activity home = SignedIn.as(server, "alice", "alice-pass");
        waitFor(() -> room.getOccupantsCount() == 2);
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(ScreenHome.meetingTabIndex);
        ExpandableListView[] list = new ExpandableListView[1];
        long[] row = {-1};
        waitFor(() -> (row[0] = groupRow(home, id, list)) != -1);
        tapGroupMenuItem(home, list[0], row[0], R.string.leave_meeting_group);
        waitFor(() -> room.getOccupantsCount() == 1);
        // the group leaves Bob's list again, so no later sign-in of his rejoins it
        card.setField("added_members", "");
        card.setField("removed_members", "01002@sip");
        bob.createStanzaCollectorAndSend(new GroupVCardIQ(card)).nextResultOrThrow();
    }

    /** The Meeting tab's row (packed position) of this group, its list in list[0], or -1. */
    private static long groupRow(Activity home, String id, ExpandableListView[] list) {
        for (Fragment tab : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (!(tab instanceof MeetingListFragment) || tab.getView() == null) continue;
            list[0] = ReflectionHelpers.getField(tab, "meetingList");
            ExpandableListAdapter rows = list[0].getExpandableListAdapter();
            for (int g = 0; rows != null && g < rows.getGroupCount(); g++) {
                for (int c = 0; c < rows.getChildrenCount(g); c++) {
                    Object item = rows.getChild(g, c);
                    if (item instanceof NgnDorvoRia && id.equals(((NgnDorvoRia) item).getId())) {
                        return ExpandableListView.getPackedPositionForChild(g, c);
                    }
                }
            }
        }
        return -1;
    }

    /** Job 37: the app user's message in the open chat of a group he made shows once, as the room sends it back, and is delivered. */
    @Test(timeout = 60000)
    public void ownGroupMessageShowsOnceInTheOpenChat() throws Exception {
        MultiUserChat room = groupWithAlice();
        ActivityController<ScreenChat> controller = openGroupChat(room.getRoom().toString());
        sendsOnce(controller.get(), "said once");
        controller.pause().stop().destroy();
        room.leave();
    }

    /** Sends the text from the open chat: once delivered, it shows as one row, and stays delivered. */
    private static void sendsOnce(ScreenChat screen, String text) throws Exception {
        screen.sendMessage(text);
        ListView list = screen.findViewById(android.R.id.list);
        List<NgnHistorySMSEvent> rows = new ArrayList<>();
        waitFor(() -> {
            rows.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof NgnHistorySMSEvent && text.equals(((NgnHistorySMSEvent) item).getContent())) rows.add((NgnHistorySMSEvent) item);
            }
            return rows.stream().anyMatch(row -> row.getStatus() == NgnHistoryEvent.StatusType.Delivered);
        });
        assertEquals(1, rows.size());
    }

    /**
     * Job 37: the plain groups Alice is in, one Bob made (she joins on his invitation) and one she made, stay on her
     * group list: at her next sign-in her app is back in both rooms, and Bob's messages there reach her.
     */
    @Test(timeout = 120000)
    public void plainGroupsAreRejoinedAtTheNextSignIn() throws Exception {
        aliceSignsInInstead();
        MultiUserChat hers = groupWith(bob, "01002");
        MultiUserChat his = roomOfBob();
        ChatUtils.inviteUsers(his, List.of("01001@sip"), null);
        waitFor(() -> his.getOccupantsCount() == 2 && hers.getOccupantsCount() == 2);
        SignedIn.signOut();
        waitFor(() -> his.getOccupantsCount() == 1 && hers.getOccupantsCount() == 1);
        SignedIn.as(server, "alice", "alice-pass");
        waitFor(() -> his.getOccupantsCount() == 2 && hers.getOccupantsCount() == 2);
        his.sendMessage("back in his group");
        hers.sendMessage("back in her group");
        waitFor(() -> inHistory(his.getRoom().toString(), "back in his group") && inHistory(hers.getRoom().toString(), "back in her group"));
    }

    /**
     * Job 35: two messages Bob sends while Alice is signed out, as the app sends them (delivery requested), show in her
     * chat with him and on top of her recent chats at her next sign-in, and Bob gets their delivered receipts: at each
     * of several sign-ins, as the server hands them over the moment she is online.
     */
    @Test(timeout = 120000)
    public void messagesSentWhileSignedOutArriveAtEachSignIn() throws Exception {
        aliceSignsInInstead();
        List<String> delivered = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(stanza -> {
            MessageEvent event = stanza.getExtension("x", "jabber:x:event");
            if (event.isDelivered()) delivered.add(event.getStanzaId());
        }, new StanzaExtensionFilter("x", "jabber:x:event"));
        Chat chat = ChatManager.getInstanceFor(bob).createChat(JidCreate.entityBareFrom("01001@sip"), null);
        for (int round = 0; round < 3; round++) {
            // each sign-in's messages a second after the last: the server stamps what it keeps to the second, and the
            // app takes what is newer than the newest message it has
            long second = System.currentTimeMillis() / 1000;
            waitFor(() -> System.currentTimeMillis() / 1000 > second);
            SignedIn.signOut();
            waitFor(() -> !service.isLoggedIn());
            List<String> texts = List.of("away " + round + "a", "away " + round + "b");
            List<String> sent = new ArrayList<>();
            for (String text : texts) {
                Message message = new Message();
                message.setBody(text);
                MessageEventManager.addNotificationsRequests(message, true, true, false, false);
                chat.sendMessage(message);
                sent.add(message.getStanzaId());
            }
            SignedIn.as(server, "alice", "alice-pass");
            waitFor(() -> inHistory("01002@sip", texts.get(0)) && inHistory("01002@sip", texts.get(1)) && delivered.containsAll(sent));
            assertEquals("01002@sip", ((NgnHistoryEvent) ImHistoryManager.getInstance().getRecentMessages().get(0)).getRemoteParty());
        }
    }

    /**
     * Job 37: a plain group Bob makes with Alice while she is signed out (his invitation waits on the server) is joined
     * at her next sign-in: Bob sees her in the room, it is on her group list, and its messages reach her; at each of
     * several sign-ins.
     */
    @Test(timeout = 120000)
    public void groupsMadeWhileSignedOutAreJoinedAtEachSignIn() throws Exception {
        aliceSignsInInstead();
        for (int round = 0; round < 3; round++) {
            SignedIn.signOut();
            waitFor(() -> !service.isLoggedIn());
            MultiUserChat room = roomOfBob();
            String id = room.getRoom().toString();
            ChatUtils.inviteUsers(room, List.of("01001@sip"), null);
            SignedIn.as(server, "alice", "alice-pass");
            waitFor(() -> room.getOccupantsCount() == 2);
            assertTrue(NotificationEngine.getInstance().getGroupChatDirectory().findGroupChat(id) != null);
            room.sendMessage("made while you were away");
            waitFor(() -> inHistory(id, "made while you were away"));
        }
    }

    /** A group Bob makes from a selection of Alice (job 37): a room on conference.sip that she joins on his invitation. */
    private MultiUserChat groupWithAlice() throws Exception {
        return groupWith(alice, "01001");
    }

    /** A group the app user makes from a selection of that user, another client, who joins on the invitation. */
    private MultiUserChat groupWith(XMPPTCPConnection member, String user) throws Exception {
        StanzaCollector invites = member.createStanzaCollector(new StanzaExtensionFilter(new MUCUser()));
        String group = ChatUtils.withAltSuffix(ChatUtils.generateTimestampName()).toLowerCase();
        ChatStartingTask task = new ChatStartingTask(null, group);
        Bundle extras = new Bundle();
        extras.putBoolean("owner", true);
        task.setExtras(extras);
        task.setMembers(new ArrayList<>(Arrays.asList(user)));
        assertEquals(1, task.doInBackground());
        Message invite = invites.nextResult(10000);
        assertEquals(group, invite.getFrom().toString());
        MultiUserChat room = MultiUserChatManager.getInstanceFor(member).getMultiUserChat(JidCreate.entityBareFrom(group));
        room.join(Resourcepart.from(user));
        return room;
    }

    /** Bob's ScreenChat of that group as the app opens a chat (ScreenChat.openChat), once its room is ready. */
    private static ActivityController<ScreenChat> openGroupChat(String group) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenChat.openChat(from, group);
        ActivityController<ScreenChat> controller = Robolectric.buildActivity(ScreenChat.class,
                Shadows.shadowOf(from).getNextStartedActivity()).setup();
        waitFor(() -> ChatEngine.getInstance().findRoom(group) != null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * An outgoing call that Bob hangs up while it rings (Alice's phone, a plain SIP peer, doesn't answer): its screen
     * closes at once, as the chat server answers the missed-call notice it sends, which adds nothing to Bob's chats
     * and reaches Alice.
     */
    @Test(timeout = 60000)
    public void hungUpCallScreenClosesAtOnceAndAliceGetsTheMissedCall() throws Exception {
        StanzaCollector notices = alice.createStanzaCollector(new StanzaExtensionFilter("x", "jabber:x:sf:command"));
        boolean[] rings = new boolean[1];
        SipStack phone = new SipStack(new SipCallback() {
            @Override
            public int OnInviteEvent(InviteEvent e) {
                rings[0] |= e.k() == tsip_invite_event_type_t.tsip_i_newcall;
                return 0;
            }
        }, "sip:127.0.0.1", "1001", "sip:1001@127.0.0.1");
        phone.setProxyCSCF("127.0.0.1", 5088, "udp", "ipv4");
        phone.start();
        new RegistrationSession(phone).register();
        try {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConferenceConfiguration.primaryLabels);
            NgnContact contact = NotificationEngine.getInstance().getContactDirectory().getContactByUserId("01001");
            ScreenDetailContact details = Robolectric.buildActivity(ScreenDetailContact.class,
                    new Intent().putExtra(NgnContact.class.getSimpleName(), contact)).setup().get();
            details.findViewById(R.id.call_audio).performClick();
            ActivityController<ScreenAV> call = Robolectric.buildActivity(ScreenAV.class,
                    Shadows.shadowOf(details).getNextStartedActivity()).setup();
            waitFor(() -> rings[0]);
            int chats = ImHistoryManager.getInstance().getRecentMessages().size();
            long hangUp = System.currentTimeMillis();
            call.get().findViewById(R.id.hangup_call).performClick();
            waitFor(call.get()::isFinishing);
            assertTrue("the call screen closed after " + (System.currentTimeMillis() - hangUp) + " ms",
                    System.currentTimeMillis() - hangUp < 5000);
            assertTrue(notices.nextResult(10000).toXML().toString().contains("notify_missed_call"));
            assertEquals(chats, ImHistoryManager.getInstance().getRecentMessages().size());
            call.pause().stop().destroy();
        } finally {
            for (AvCallSession s; (s = AvCallSession.findActiveSession()) != null; ) {
                s.hangup();
                AvCallSession.releaseSession(s);
            }
            phone.stop();
        }
    }

    /**
     * Job 30: the meeting group that Bob's app makes for his meeting, as MeetingStartTask does once it starts, is kept
     * for him, its creator, too: it shows in his Meeting tab at his next sign-in.
     */
    @Test(timeout = 90000)
    public void creatorsMeetingGroupShowsAtHisNextSignIn() throws Exception {
        com.pelnerio.norlevan.mcu.MCUMeeting meeting = com.pelnerio.norlevan.mcu.MCUMeeting.createStartNowMeeting();
        meeting.setTitle("Valve review");
        meeting.getParticipants().addParticipant(new com.pelnerio.norlevan.mcu.MCUMeetingParticipant(new NgnContact("01001", "alice", "Alice")));
        com.pelnerio.norlevan.mcu.MCUMeeting started = app.meeting.api.MeetingApi.parseMeeting(app.meeting.api.MeetingApi.saveMeeting(meeting, false).getJSONObject("meeting"));
        String name = "Valve group " + System.currentTimeMillis();
        started.setDorvoRiaName(name);
        app.dorvoria.DorvoRiaManager.getInstance().createGroup(started);
        NgnDorvoRia[] made = new NgnDorvoRia[1];
        waitFor(() -> {
            for (Object group : app.dorvoria.DorvoRiaManager.getInstance().getGroups()) {
                if (name.equals(((NgnDorvoRia) group).getName()) && "created_ok".equals(((NgnDorvoRia) group).getStatus())) made[0] = (NgnDorvoRia) group;
            }
            return made[0] != null;
        });
        SignedIn.signOut();
        waitFor(() -> !service.isLoggedIn());
        Activity home = SignedIn.as(server, "bob", "bob-pass");
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(ScreenHome.meetingTabIndex);
        waitFor(() -> groupRow(home, made[0].getId(), new ExpandableListView[1]) != -1);
        // the group leaves both lists again, so no later sign-in rejoins it
        VCard card = MeetingGroups.toVCard(made[0]);
        card.setField("removed_members", "01001@sip,01002@sip");
        alice.createStanzaCollectorAndSend(new GroupVCardIQ(card)).nextResultOrThrow();
    }

    /** Job 45: a video shared into the chat plays to its end in its preview: the time goes on to its length, and the play button is back. */
    @Test(timeout = 90000)
    public void sharedVideoPlaysToItsEndInThePreview() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        ActivityController<ScreenChat> controller = shareWithAlice(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, com.pelnerio.norlevan.screen.CameraScreensTest.recorded("VID_site.mp4", 7)));
        ShadowActivity.IntentForResult open = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
        ScreenVideoPreview preview = Robolectric.buildActivity(ScreenVideoPreview.class, open.intent).setup().get();
        TextView time = preview.findViewById(R.id.video_duration);
        waitFor(() -> "00:07".equals(time.getText().toString()));
        preview.findViewById(R.id.video_playstop).performClick();
        waitFor(() -> "00:03/00:07".equals(time.getText().toString()));
        android.widget.ImageView play = preview.findViewById(R.id.video_playstop);
        waitFor(() -> Shadows.shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.play);
        assertEquals("00:07", time.getText().toString());
        controller.pause().stop().destroy();
    }
}
