/*
 * Shows contacts in an expandable list with one section per index character, '#' then A to Z, and
 * filters them by name or first phone number. The constructor copies the section map, sorts each
 * section's list in place by display name, and collects every contact into a flat list that the
 * filter searches. Group positions are turned back into map keys through the index string, so
 * position 0 reads the '#' section and position 1 the 'A' section. Filtering empties every section
 * list, refills it from the flat list, then notifies the list view.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.UiHelper;
import com.pelnerio.facepro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.NgnContact;

public class ContactIndexAdapter extends BaseExpandableListAdapter implements Filterable {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Group position n maps to the section keyed by the nth character here; the map must hold a
     * key for every character up to getGroupCount() - 1, since a missing key gives null and the
     * lookup fails.
     */
    private String indexLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private Map<String, List<NgnContact>> sections;
    /**
     * Flat copy of all contacts in section order; filtering always starts from this because the
     * section lists themselves are emptied and refilled.
     */
    private List<NgnContact> sortedContacts = new ArrayList<>();
    int headerLayoutRes = 0;
    private LayoutParams headerParams;
    private LayoutParams hiddenParams;
    /**
     * Last constraint that matched anything; while it is non-empty, child rows highlight it inside
     * names.
     */
    private String filterText = "";

    public ContactIndexAdapter(Activity activity, Map<String, List<NgnContact>> contacts) {
        this.context = activity;
        this.sections = new LinkedHashMap<String, List<NgnContact>>();
        groupSections(contacts);
        this.inflater = LayoutInflater.from(activity);

        // Get height of the section header.
        final float pxHeaderHeight = activity.getResources().getDimension(R.dimen.section_gap_size);

        // Precreate layout params for the section headers and set the height.
        // We keep one layout each for "no height" and header height, so we can
        // just swap between the two on demand.
        headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) pxHeaderHeight);
        hiddenParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);

        // Default section header layout.
        headerLayoutRes = R.layout.view_list_header_selector;
    }

    private void groupSections(Map<String, List<NgnContact>> contacts) {
        // The section map shares the caller's list objects, so the sorting below and later
        // filtering change the caller's lists too.
        sections.putAll(contacts);
        sortedContacts.clear();

        for(Map.Entry entry: contacts.entrySet()){
            // Sorts in place with String.compareTo, which is case-sensitive, so "Zoe" comes before
            // "adam".
            Collections.sort((List<NgnContact>)entry.getValue(), new Comparator<NgnContact>() {
                @Override
                public int compare(NgnContact o1, NgnContact o2) {
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            });
            // Appended after sorting, so the flat list follows each section's name order, section
            // by section in map iteration order.
            sortedContacts.addAll((List<NgnContact>)entry.getValue());
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Example: groupPosition 2 reads the list stored under key "B".
        NgnContact contact = sections.get("" + indexLetters.charAt(groupPosition)).get(childPosition);
        return contact;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View view, ViewGroup parent) {
        ChildViewHolder holder;

        // New rows store their holder as the tag, so recycled rows skip the findViewById calls.
        if (view == null) {
            view = this.inflater.inflate(R.layout.view_contact_item_phone, parent, false);

            holder = new ChildViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.contact_item_name);
            holder.avatarView = (ImageView) view.findViewById(R.id.contact_item_avatar);
            holder.checkedView = (ImageView) view.findViewById(R.id.contact_item_checked);
            holder.bottomRow = view.findViewById(R.id.bottom_row);
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }

        NgnContact contact = (NgnContact) getChild(groupPosition, childPosition);
        // A null child returns the row unchanged, leaving whatever a recycled row showed before.
        if (contact == null) {
            return view;
        }

        // With an active filter the matched term is highlighted inside the name.
        if(filterText.isEmpty())
            holder.nameView.setText(contact.getDisplayName());
        else
            holder.nameView.setText(UiHelper.highlightSearchTerm(contact.getDisplayName(), filterText, null));

        // The check mark is made INVISIBLE rather than GONE, so it keeps its space in the row when
        // hidden.
        if (contact.hasNorlevanId()) {
            holder.checkedView.setVisibility(View.VISIBLE);
        } else {
            holder.checkedView.setVisibility(View.INVISIBLE);
        }

        UiHelper.setAvatarImage(context, contact, holder.avatarView);

        // Only hide the bottom divider line if it's the last item
        holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.INVISIBLE : View.VISIBLE);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.get("" + indexLetters.charAt(groupPosition)).size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get("" + indexLetters.charAt(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // Every map entry counts as a group, including empty sections, which getGroupView
        // collapses.
        return sections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        TextHolder holder;

        if (view == null) {
            // Inflated without a parent, so layout params are set by hand; they are swapped below
            // on every call.
            view = this.inflater.inflate(headerLayoutRes, null);
            view.setLayoutParams(headerParams);
            holder = new TextHolder();
            holder.label = (TextView) view.findViewById(R.id.view_list_header_title);
            view.setTag(holder);
        } else {
            holder = (TextHolder) view.getTag();
        }

        int sectionSize = getChildrenCount(groupPosition);
        // Empty sections, common after filtering, get zero-height params and GONE so they take no
        // space while group positions stay aligned with indexLetters.
        if (sectionSize > 0) {
            view.setLayoutParams(headerParams);
            view.setVisibility(View.VISIBLE);

            holder.label.setVisibility(View.VISIBLE);
            holder.label.setText("" + indexLetters.charAt(groupPosition));
        } else {
            view.setLayoutParams(hiddenParams);
            view.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the views of a child row so that recycled rows need no new view lookups.
     */
    private static class ChildViewHolder {
        TextView nameView;
        ImageView avatarView;
        ImageView checkedView;
        public View bottomRow;
    }

    Filter filter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // A null constraint leaves values null and count 0, which publishResults treats as no
            // change.
            FilterResults results = new FilterResults();

            // Match contacts by display name or first phone number
            List<NgnContact> filteredContacts = new ArrayList<>();
            if (constraint != null && sortedContacts != null) {
                for (int i = 0; i < sortedContacts.size(); i++) {
                    NgnContact bi = sortedContacts.get(i);
                    // Case-insensitive substring match on the display name, or on the first phone
                    // number; a contact with no phone numbers matches by name only.
                    if (bi.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())
                            || (!bi.getPhoneNumbers().isEmpty()
                            && bi.getPhoneNumbers().get(0).getNumber().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                        // Example: constraint "ANN" is lowercased to "ann" and matches "Joanne";
                        // an empty constraint matches every contact, since any string contains "".
                        filteredContacts.add(bi);
                    }
                }

                results.values = filteredContacts;
                results.count = filteredContacts.size();
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Null values come only from a null constraint; the sections are then left as they
            // were.
            List categories = (ArrayList) results.values;
            if(categories == null){
                return;
            }
            // Every section list is emptied first, so sections with no matches end up empty and
            // their headers collapse.
            for(Map.Entry entry: sections.entrySet()){
                ((List)entry.getValue()).clear();
            }

            for(NgnContact contact: (List<NgnContact>) categories){
               // Contacts whose sort index has no section are dropped from the filtered view.
               if(sections.containsKey(contact.getSortIndex())){
                    sections.get(contact.getSortIndex()).add(contact);
               }
            }

            // filterText changes only when something matched; with no matches the sections stay
            // empty, the old highlight term is kept, and the list is invalidated instead of
            // refreshed. An empty constraint sets filterText to "" and so turns highlighting off.
            if (results.count > 0) {
                filterText = constraint.toString();
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };
}
