/*
 * Parses a group vCard extension from the server into an NgnDorvoRia, reading until the closing x
 * tag, and returns it wrapped in a GroupElement. Scalar fields map directly onto the group.
 * Members come from the users element when it is present, and otherwise from members. After
 * parsing, the current user may be dropped from the member list, using ids held in two fields that
 * each parse call resets first.
 */
package app.dorvoria;

import android.text.TextUtils;

import app.ar.ChatUtils;
import app.notification.NotificationEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Custom logic for parsing a group's VCard data received from the server.
 */
public class VCardGroupProvider extends ExtensionElementProvider<ExtensionElement> {
    /**
     * Normalized comma-separated id lists from the latest parse call, read by selfExcludedUsers
     * once the loop ends.
     */
    private String userIds;
    private String memberIds;

    /**
     * Carries the parsed group to the caller; toXML returns an empty string, so this element
     * serializes to nothing.
     */
    public static class GroupElement implements ExtensionElement {
        private NgnDorvoRia group;

        public GroupElement(NgnDorvoRia group) {
            this.group = group;
        }

        public NgnDorvoRia getGroup() {
            return group;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return "http://jabber.org/protocol/muc#vcard";
        }

        @Override
        public CharSequence toXML() {
            return "";
        }
    }


    /**
     * Returns a non-empty list only when both lists are present and the current user's suffixed id
     * is in users but not in members. For example, members "b,c", users "me,b,c" and id "me" give
     * "b,c". Every other case returns "".
     */
    private String selfExcludedUsers() {
        if (TextUtils.isEmpty(memberIds) || TextUtils.isEmpty(userIds)) {
            return "";
        }

        final String myId = ChatUtils.withDefaultSuffix(NotificationEngine.getInstance().getUserIdentity());

        if (Arrays.asList(memberIds.split(",")).contains(myId) || !Arrays.asList(userIds.split(",")).contains(myId)) {
            return "";
        }

        final List<String> excluded = new ArrayList<>();
        String[] chunks = userIds.split(",");
        for (int i = 0; i < chunks.length; i++) {
            if (!chunks[i].equals(myId)) {
                excluded.add(chunks[i]);
            }
        }
        return TextUtils.join(",", excluded);
    }

    @Override
    public ExtensionElement parse(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
        NgnDorvoRia group = new NgnDorvoRia();
        userIds = null;
        memberIds = null;
        boolean done = false;
        boolean usersArrived = false;
        // started is set by the vCard start tag, and status elements seen before it are skipped.
        boolean started = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("vCard")) {
                    started = true;
                } else if (parser.getName().equals("created_time")) {
                    try {
                        // The padToMillis output is parsed as a long; any exception, such as from
                        // non-numeric text, falls back to the current time.
                        group.setCreatedTime(Long.valueOf(MeetingGroups.padToMillis(parser.nextText())));
                    }catch (Exception ex){
                        ChatUtils.logDebug("FAIL PARSE CREATE_TIME FIELD: "+ex.getMessage());
                        group.setCreatedTime(System.currentTimeMillis());
                    }
                } else if (parser.getName().equals("JABBERID")) {
                    group.setId(parser.nextText());
                } else if (parser.getName().equals("creator")) {
                    group.setCreatorId(parser.nextText());
                } else if (parser.getName().equals("members")) {
                    memberIds = parser.nextText();
                    memberIds = MeetingGroups.normalizeMembers(memberIds);

                    // users outranks members: members are applied only if users has not arrived
                    // yet, and a later users element overwrites them.
                    if (!usersArrived) {
                        group.setMembers(memberIds);
                    }
                } else if (parser.getName().equals("status")) {
                    if(started){
                        String status = parser.nextText();
                        // An empty status becomes created_ok and the spelling deleteed becomes
                        // deleted; other values pass through unchanged.
                        if(TextUtils.isEmpty(status)){
                            status = "created_ok";
                        } else if(status.equals("deleteed")){
                            status = "deleted";
                        }
                        group.setStatus(status);
                    }
                } else if (parser.getName().equals("group_name")) {
                    group.setName(parser.nextText());
                } else if (parser.getName().equals("users")) {
                    userIds = parser.nextText();
                    userIds = MeetingGroups.normalizeMembers(userIds);
                    group.setMembers(userIds);
                    usersArrived = true;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only an end tag named x stops the loop; the depth argument is not consulted.
                if (parser.getName().equals("x")) {
                    done = true;
                }
            }
        }

        //exclude self once all user ids and member ids have arrived
        String excludedMembers = selfExcludedUsers();
        // An empty result leaves the members set during parsing unchanged.
        if(!TextUtils.isEmpty(excludedMembers)){
            group.setMembers(excludedMembers);
        }

        return new GroupElement(group);
    }
}
