package com.pelnerio.norlevan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.github.pwittchen.networkevents.library.NetworkEventsConfig;
import com.pelnerio.norlevan.im.Utils.ScheduleMessage;

import app.ar.ChatUtils;

/** The rules the chat jobs rest on, without a server: history paging, receipt states, scheduling requests and replies. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private static NgnHistorySMSEvent message(String party, String id, long time) {
        NgnHistorySMSEvent event = new NgnHistorySMSEvent(party, NgnHistoryEvent.StatusType.Outgoing);
        event.setContent(id);
        event.setUniqueId(id);
        event.setImType(1);
        event.setStartTime(time);
        event.setEndTime(time);
        return event;
    }

    /** Paging back from the newest, as the chat screen loads older history, hands out each message once, in order. */
    @Test
    public void historyPagesCoverTheChatOnce() {
        ImHistoryManager history = ImHistoryManager.getInstance();
        String party = "pager@sip";
        long day = System.currentTimeMillis();
        List<String> stored = new ArrayList<>();
        for (int i = 0; i < 95; i++) {
            history.addMessage(message(party, "page-" + i, day + i));
            stored.add("page-" + i);
        }
        List<String> shown = new ArrayList<>();
        int loaded = 0;
        for (List page; !(page = history.getPagedMessages(party, loaded)).isEmpty(); loaded += page.size()) {
            List<String> texts = new ArrayList<>();
            for (Object event : page) {
                if (((NgnHistorySMSEvent) event).getImType() == 1) texts.add(((NgnHistorySMSEvent) event).getContent());
            }
            shown.addAll(0, texts);
        }
        assertEquals(stored, shown);
        for (String id : stored) history.removeMessageById(party, id);
    }

    /** Receipts only move a message forward: a late "sent" does not undo "delivered". */
    @Test
    public void receiptStatesNeverGoBack() {
        ImHistoryManager history = ImHistoryManager.getInstance();
        NgnHistorySMSEvent event = message("receipts@sip", "receipt-1", System.currentTimeMillis());
        history.addMessage(event);
        history.updateMessageState("receipt-1", NgnHistoryEvent.StatusType.Delivered);
        history.updateMessageState("receipt-1", NgnHistoryEvent.StatusType.Sent);
        assertEquals(NgnHistoryEvent.StatusType.Delivered, history.findMessage("receipt-1").getStatus());
        history.removeMessageById("receipts@sip", "receipt-1");
    }

    /** A scheduled photo's set request is well-formed XML to service.sip that carries the time, the recipient and the file. */
    @Test
    public void scheduledMediaRequestIsWellFormed() throws Exception {
        ScheduleMessage request = new ScheduleMessage();
        request.setRecipient("chatbob@sip");
        request.setTimestamp("1900000000000");
        request.setType("photo");
        request.setSrc("http://127.0.0.1/files/a.jpg");
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(request.toXML().toString())));
        assertEquals("service.sip", xml.getDocumentElement().getAttribute("to"));
        assertEquals("set", xml.getElementsByTagName("action").item(0).getTextContent());
        assertEquals("1900000000000", xml.getElementsByTagName("timestamp").item(0).getTextContent());
        assertEquals("http://127.0.0.1/files/a.jpg", xml.getElementsByTagName("src").item(0).getTextContent());
    }

    /** The scheduling service's replies are told apart: an id answers a set, a bare code a delete, a list a query. */
    @Test
    public void schedulingRepliesAreToldApart() {
        Bundle set = ScheduleMessage.parseResponse("{\"code\":0,\"id\":\"m1\"}");
        assertEquals("Set", set.getString("type"));
        assertEquals("m1", set.getString("id"));
        assertEquals("Delete", ScheduleMessage.parseResponse("{\"code\":0}").getString("type"));
        assertEquals("Get", ScheduleMessage.parseResponse("{\"list\":[]}").getString("type"));
    }

    /** Connected to Wi-Fi without the Internet, the network service joins a saved network that a scan finds. */
    @Test
    public void withoutTheInternetAScannedSavedNetworkIsJoined() {
        Robolectric.setupService(IMNetworkService.class);
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Plant-4\"";
        wifi.addNetwork(saved);
        ScanResult inRange = new ScanResult();
        inRange.SSID = "Plant-4";
        Shadows.shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(inRange)));
        // the answer of NetworkEvents' Internet check on Wi-Fi
        app.sendBroadcast(new Intent(NetworkEventsConfig.INTENT).putExtra(NetworkEventsConfig.INTENT_EXTRA, false));
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        assertNotNull(Shadows.shadowOf(wifi).getLastEnabledNetwork());
    }

    /** A group's member list holds whole ids: a joiner whose id ends another member's is added as he joins. */
    @Test
    public void joinerWhoseIdEndsAnotherMembersIsAdded() {
        assertEquals("101001@sip,01001@sip", ChatUtils.updateGroupMembers("101001@sip", "01001@sip", false));
    }
}
