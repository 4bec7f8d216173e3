/*
 * Splits a flat list of dial items into two sections, CONTACT for contact items and HISTORY for
 * everything else, and renders them with CONTACT always first. The constructor groups the list as
 * given; updateItems first removes repeated contacts in place, then rebuilds both the group map
 * and the ordered name list before notifying. Group positions index the ordered name list, whose
 * strings are also the keys of the group map and the header titles. Child rows show either a call
 * history event or a contact in the same row layout.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.notification.NotificationEngine;
import app.util.UiHelper;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.dialer.DialItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.utils.DateTimeUtils;

/**
 * Expandable adapter showing dial items grouped into contacts and call history. Child rows use a
 * view holder so recycled rows need no new view lookups.
 */
public class DialItemAdapter extends BaseExpandableListAdapter {

    /**
     * Provides reference to the parent activity;
     */
    private Activity activity;

    private Map groups = new HashMap();
    private List groupNames = new ArrayList();
    /**
     * Holds the caller's list itself; updateItems also edits the list passed in while
     * deduplicating.
     */
    private List items;
    private LayoutInflater inflater;

    public DialItemAdapter(Activity activity, List historyEvents) {
        super();
        this.activity = activity;
        this.items = historyEvents;
        buildGroups();
        this.inflater = LayoutInflater.from(this.activity);
    }

    /**
     * Keeps the first contact item for each contact key and removes every later one; non-contact
     * items are untouched. Example: contact keys a, b, a, a come out as a, b.
     */
    private List removeDuplicateContacts(List items) {
        for (int i = 0; i < items.size(); i++) {
            DialItem item = (DialItem) items.get(i);
            if (item.getType() == DialItem.Type.Contact) {
                NgnContact ngnContact = (NgnContact) item.getData();
                String key = ngnContact.getKey();
                for (int j = i + 1; j < items.size(); j++) {
                    DialItem laterItem = (DialItem) items.get(j);
                    if (laterItem.getType() == DialItem.Type.Contact) {
                        NgnContact laterContact = (NgnContact) laterItem.getData();
                        String laterKey = laterContact.getKey();
                        if (key.equals(laterKey)) {
                            items.remove(j);
                            // Steps back because the removal shifts the next item into index j.
                            j--;
                        }
                    }
                }
            }
        }
        return items;
    }

    private void buildGroups() {
        // Sentinel name that no item can produce, so the first item always starts a group.
        String currentGroup = "@_#_@";
        List currentItems = null;
        for (Object o : items) {
            DialItem di = (DialItem) o;
            String groupName = di.getType() == DialItem.Type.Contact ? "CONTACT" : "HISTORY";
            if (!currentGroup.equals(groupName)) {
                if (currentItems != null)
                    this.groups.put(currentGroup, currentItems);
                // Reuses the list already stored for this group, so interleaved runs merge: items
                // C1, H1, C2 give CONTACT [C1, C2] and HISTORY [H1].
                currentItems = (List) this.groups.get(groupName);
                if (currentItems == null)
                    currentItems = new ArrayList();
            }
            currentItems.add(di);
            currentGroup = groupName;
        }
        if (currentItems != null)
            this.groups.put(currentGroup, currentItems);

        // HashMap order is arbitrary, so CONTACT is forced to index 0 and HISTORY is appended
        // after it.
        for (String key : (Set<String>) this.groups.keySet()) {
            if (key.equals("CONTACT")) {
                groupNames.add(0, key);
            } else {
                groupNames.add(groupNames.size(), key);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void updateItems(List items) {
        // Deduplication mutates and keeps the passed list; groups and names are cleared before
        // rebuilding so no stale section survives.
        this.items = removeDuplicateContacts(items);
        this.groups.clear();
        this.groupNames.clear();
        buildGroups();
        notifyDataSetChanged();
    }

    @Override
    public DialItem getChild(int groupPosition, int childPosition) {
        String group = this.getGroup(groupPosition);
        List childItems = (List) this.groups.get(group);
        return (DialItem) childItems.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View view, ViewGroup parent) {
        HistoryItemHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.screen_tab_history_item_av, parent, false);
            holder = new HistoryItemHolder(view);
            view.setTag(holder);
        } else {
            holder = (HistoryItemHolder) view.getTag();
        }

        holder.bind(getChild(groupPosition, childPosition));

        // Hides the divider only under the last child of a group.
        holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String group = this.getGroup(groupPosition);
        // An empty group name counts as having no children.
        if (TextUtils.isEmpty(group))
            return 0;

        List childItems = (List) this.groups.get(group);

        return childItems.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return (String) groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_list_header_selector, parent, false);
        }

        String group = getGroup(groupPosition);
        if (TextUtils.isEmpty(group))
            return convertView;

        TextView tvTitle = (TextView) convertView.findViewById(R.id.view_list_header_title);
        int count = getChildrenCount(groupPosition);
        // Example: a CONTACT group with 3 children is titled "CONTACT (3)"; a group with none
        // shows the bare name.
        tvTitle.setText(count > 0 ? group + " (" + count + ")" : group);

        ExpandableListView elv = (ExpandableListView) parent;
        // Every group is expanded whenever its header is drawn, so sections cannot stay collapsed;
        // parent must be an ExpandableListView for this cast.
        elv.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    private class HistoryItemHolder {
        ImageView typeIcon;
        TextView remoteNameView;
        TextView dateView;
        TextView missedView;
        ImageView avatarView;
        public View bottomRow;

        public HistoryItemHolder(View v) {
            typeIcon = (ImageView) v.findViewById(R.id.screen_tab_history_item_av_imageView_type);
            remoteNameView = (TextView) v.findViewById(R.id.screen_tab_history_item_av_textView_remote);
            dateView = (TextView) v.findViewById(R.id.screen_tab_history_item_av_textView_date);
            missedView = (TextView) v.findViewById(R.id.tvMissingCall);
            avatarView = (ImageView) v.findViewById(R.id.ivAvatar);
            bottomRow = v.findViewById(R.id.bottom_row);
        }

        public void bind(DialItem item) {
            // History items show call direction, time and the caller found by remote party;
            // contact items show two lines of name text and hide the call-only views.
            if (item.getType() == DialItem.Type.History) {
                NgnHistoryEvent e = (NgnHistoryEvent) item.getData();
                NgnHistoryEvent.StatusType type = e.getStatus();

                typeIcon.setVisibility(View.VISIBLE);
                missedView.setVisibility((type == NgnHistoryEvent.StatusType.Missed) ? View.VISIBLE : View.GONE);
                // Failed calls reuse the outgoing icon, and Missed and Seen share the missed icon;
                // only Missed also shows the missed label.
                switch (type) {
                    case Outgoing:
                        typeIcon.setImageResource(R.drawable.events_type_calls_outgoing_32);
                        break;
                    case Incoming:
                        typeIcon.setImageResource(R.drawable.events_type_calls_incoming_32);
                        break;
                    case Failed:
                        typeIcon.setImageResource(R.drawable.events_type_calls_outgoing_32);
                        break;
                    case Missed:
                    case Seen:
                        typeIcon.setImageResource(R.drawable.events_type_calls_missed_32);
                        break;
                }

                Date dt = new Date(e.getStartTime());
                String displayTime = DateTimeUtils.formatDate(dt.getTime(), false);
                dateView.setText(displayTime);

                // Resolves the remote party to a contact through the notification engine's contact
                // service, which supplies the name and avatar.
                NgnContact contact = NotificationEngine.getInstance().getContactService().findContact(e.getRemoteParty());
                String remoteName = contact.getDisplayName();
                remoteNameView.setText(remoteName);
                UiHelper.setAvatarImage(activity, contact, avatarView);

            } else if (item.getType() == DialItem.Type.Contact) {
                NgnContact e = (NgnContact) item.getData();
                remoteNameView.setText(e.getDisplayName());
                // For contacts the date field is reused for a second line of text from
                // UiHelper.getContactDisplayName.
                dateView.setText(UiHelper.getContactDisplayName(e));
                UiHelper.setAvatarImage(activity, e, avatarView);
                typeIcon.setVisibility(View.GONE);
                missedView.setVisibility(View.GONE);
            }
        }
    }

}
