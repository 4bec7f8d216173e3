package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ImHistoryManager;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;

import app.ar.ChatUtils;
import app.notification.NotificationEngine;

/**
 * Where to forward a message: the recent conversations, newest first, other than the one it comes
 * from (extra KEY_MY_GROUP_ID_WHEN_FORWARDING); the one picked goes back as "chatId".
 */
public class ScreenForwardMessage extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_simple_list);
        ((TextView) findViewById(R.id.tvHeader)).setText(R.string.forward);
        String from = getIntent().getStringExtra("KEY_MY_GROUP_ID_WHEN_FORWARDING");
        final List<String> chats = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Object event : ImHistoryManager.getInstance().getRecentMessages()) {
            String party = ((NgnHistoryEvent) event).getRemoteParty();
            if (TextUtils.isEmpty(party) || party.equals(from) || chats.contains(party)
                    || party.contains("system_notification")) {
                continue;
            }
            chats.add(party);
            names.add(nameOf(party));
        }
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("chatId", chats.get(position)));
            finish();
        });
    }

    private static String nameOf(String party) {
        if (ChatEngine.isGroupJid(party)) {
            String name = ChatEngine.getInstance().getGroupName(party);
            return TextUtils.isEmpty(name) ? ChatUtils.normalizeAddress(party) : name;
        }
        NgnContact contact = NotificationEngine.getInstance().getContactService().findContact(ChatUtils.normalizeAddress(party));
        return contact != null ? contact.getDisplayName() : ChatUtils.normalizeAddress(party);
    }
}
