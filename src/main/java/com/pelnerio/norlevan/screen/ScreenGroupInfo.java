package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.facepro.R;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnDorvoRia;

import app.ar.ChatUtils;
import app.notification.NotificationEngine;

/**
 * A meeting group (extra "group"): its name and its members by their contact names.
 */
public class ScreenGroupInfo extends BaseScreen {

    /** Whether the signed-in user created the group (the creator deletes it; members leave it). */
    public static boolean isCreatorOf(NgnDorvoRia group) {
        String self = NotificationEngine.getInstance().getUserIdentity();
        return !TextUtils.isEmpty(self) && self.equals(ChatUtils.normalizeAddress(group.getCreatorId()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_simple_list);
        NgnDorvoRia group = (NgnDorvoRia) getIntent().getSerializableExtra("group");
        ((TextView) findViewById(R.id.tvHeader)).setText(group.getName());
        List<String> names = new ArrayList<>();
        String members = group.getMembers();
        if (!TextUtils.isEmpty(members)) {
            String[] ids = members.replace(" ", "").split(",");
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ChatUtils.normalizeAddress(ids[i]);
            }
            for (NgnContact contact : NotificationEngine.getInstance().getContactService().getContactsByIds(ids)) {
                names.add(contact.getDisplayName());
            }
        }
        ((ListView) findViewById(android.R.id.list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
