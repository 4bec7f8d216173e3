/*
 * Parses a bookmark-storage IQ into a BookmarkResultIQ with one BookmarkEntry per conference
 * element. A pull loop keeps per-conference state across events. A conference start tag records
 * jid and autojoin, a vcard start creates a new group object, and child tags fill that group's
 * fields. The conference end tag attaches a copy of the group to the entry and resets the state.
 * The loop ends at the closing query tag.
 */
package com.pelnerio.norlevan.im.mgroup;

import android.text.TextUtils;

import app.ar.ChatUtils;

import app.dorvoria.BookmarkEntry;
import app.dorvoria.BookmarkResultIQ;
import app.dorvoria.MeetingGroups;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookmarkStorageIQProvider extends IQProvider<BookmarkResultIQ>
{
    /**
     * The conference tag is matched case-sensitively and the vcard tag case-insensitively.
     */
    private final String vcardTag = "vcard";
    private final String conferenceTag = "conference";
    private final String jidAttribute = "jid";
    private final String autojoinAttribute = "autojoin";

    /**
     * Builds a fresh group object field by field. The created time is passed through
     * MeetingGroups.toMillis again on the way.
     */
    private NgnDorvoRia copyGroup(NgnDorvoRia newInstance)
    {
        NgnDorvoRia group = new NgnDorvoRia();

        group.setId(newInstance.getId());
        group.setAvatar(newInstance.getAvatar());
        group.setCreatedTime(MeetingGroups.toMillis(newInstance.getCreatedTime()));
        group.setCreatorId(newInstance.getCreatorId());
        group.setMembers(newInstance.getMembers());
        group.setName(newInstance.getName());
        group.setPriority(newInstance.getPriority());
        group.setStatus(newInstance.getStatus());
        group.setListMembers(newInstance.getListMembers());

        return group;
    }

    @Override
    public BookmarkResultIQ parse(XmlPullParser parser, int ret) throws IOException, XmlPullParserException
    {
        BookmarkResultIQ result = new BookmarkResultIQ();
        boolean allBookmarksRead = false;
        // getAttributeValue returns null for a missing jid attribute, so an entry can be built
        // with a null jid.
        String jid = "";
        // Overwritten at every conference start tag, so this initial value never reaches an entry.
        boolean isAutoJoin = true;
        boolean vcardFound = false;
        // Once a users element is seen for the current conference, later members elements are
        // ignored. Either order of members and users therefore ends with the users value.
        boolean hasMemebersNode = false;

        // Stays null for a conference without a vcard, and that entry then gets a null group.
        NgnDorvoRia newInstance = null;

        while (!allBookmarksRead) {
            switch (parser.next()) {

                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(conferenceTag))
                    {
                        jid = parser.getAttributeValue("", jidAttribute);
                        // A missing autojoin attribute is treated as false.
                        isAutoJoin = "true".equals(parser.getAttributeValue("", autojoinAttribute));
                    }
                    else if (parser.getName().equalsIgnoreCase(vcardTag))
                    {
                        newInstance = new NgnDorvoRia();
                        vcardFound = true;

                    }
                    else
                    {

                        if (parser.getName().equals("created_time"))
                        {
                            try
                            {
                                // A non-numeric or empty value throws, and the catch below logs it
                                // and falls back to the current time.
                                newInstance.setCreatedTime(MeetingGroups.toMillis(Long.valueOf(parser.nextText())));
                            }
                            catch (Exception e)
                            {
                                ChatUtils.logDebug("FAIL PARSE CREATE_TIME FIELD, JID = " + jid + "," + e.getMessage());
                                newInstance.setCreatedTime(System.currentTimeMillis());
                            }
                        }
                        else if (parser.getName().equals("creator"))
                        {
                            newInstance.setCreatorId(parser.nextText());
                        }
                        else if (parser.getName().equals("group_name"))
                        {
                            newInstance.setName(parser.nextText());
                        }
                        else if (parser.getName().equals("JABBERID"))
                        {
                            newInstance.setId(parser.nextText());
                        }
                        else if (parser.getName().equals("status"))
                        {
                            // Unlike the other fields, status is applied only after a vcard start
                            // tag has been seen in this conference.
                            if (vcardFound)
                            {
                                String status = parser.nextText();
                                if (TextUtils.isEmpty(status))
                                {
                                    // An empty status becomes "created_ok", and the exact text
                                    // "deleteed" becomes "deleted"; any other value is kept as is.
                                    status = "created_ok";
                                }
                                else
                                {
                                    if (status.equals("deleteed")) status = "deleted";
                                }

                                newInstance.setStatus(status);
                            }
                        }
                        else if (parser.getName().equals("members"))
                        {
                            // Normalized even when it will be discarded because a users element
                            // already set the members.
                            String members = MeetingGroups.normalizeMembers(parser.nextText());
                            if (!hasMemebersNode)
                            {
                                newInstance.setMembers(members);
                            }
                        }
                        else if (parser.getName().equals("users"))
                        {
                            String members = MeetingGroups.normalizeMembers(parser.nextText());

                            newInstance.setMembers(members);
                            hasMemebersNode = true;

                        }


                    }

                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals(conferenceTag)) {
                        BookmarkEntry conference = new BookmarkEntry(jid);
                        conference.setAutoJoin(isAutoJoin);

                        // A conference without a vcard gets a null group rather than a copy.
                        NgnDorvoRia newValue = (newInstance != null) ? copyGroup(newInstance) : null;

                        conference.setGroup(newValue);

                        result.addBookmark(conference);
                        // Cleared so the next conference starts with no group, no vcard and no
                        // users override.
                        newInstance = null;
                        vcardFound = false;
                        hasMemebersNode = false;

                    } else if (parser.getName().equals("query")) {
                        allBookmarksRead = true; // break out of while loop now that we are done reading
                    }

                    break;
            }
        }

        return result;

    }

}
