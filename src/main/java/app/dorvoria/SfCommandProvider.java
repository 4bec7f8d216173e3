/*
 * Parses and builds the jabber:x:sf:command message extension, whose x element carries one
 * command: a group invite, a burn marker or a missed-call notice. parse collects known child texts
 * into a map and returns an SfCommandExtension wrapping the matching command. The static send
 * helpers attach a new extension to a message, and the fromMessage helpers read it back by kind.
 */
package app.dorvoria;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.ar.MessageHolder;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.norlevan.ngn.media.NgnMediaType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SfCommandProvider extends ExtensionElementProvider {
    
    /**
     * The match is case-insensitive and falls back to AudioVideo: "VIDEO" gives Video, and
     * "screen" gives AudioVideo.
     */
    private NgnMediaType parseMediaType(String mediaType) {
        NgnMediaType result = NgnMediaType.AudioVideo;
        if (mediaType.equalsIgnoreCase(NgnMediaType.Audio.name())) {
            result = NgnMediaType.Audio; 
        } else if (mediaType.equalsIgnoreCase(NgnMediaType.Video.name())) {
            result = NgnMediaType.Video;
        }
        return result;
    }
    
    /**
     * Only these five element names have their text captured; other start tags are passed over
     * without reading their text.
     */
    private boolean isParamName(String name) {
        return name.equals("action") ||
               name.equals("inviter") ||
               name.equals("invitee") ||
               name.equals("mediatype") ||
               name.equals("call_code");
    }
    
    @Override
    public ExtensionElement parse(XmlPullParser parser, int initialDepth) 
            throws IOException, XmlPullParserException {
        // Keys are element names. A repeated element keeps only its last text.
        Map commands = new HashMap();
        boolean done = false;
        int eventType;
        while (!done) {
            eventType = parser.next();     
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // burn acts as a flag: its presence records "1", and its content is not read.
                if (name.equals("burn")) {
                    commands.put("burn", "1");
                } else {
                    if (isParamName(name)) { 
                        // nextText leaves the parser on this element's end tag, so the next call
                        // to next moves past it.
                        commands.put(name, parser.nextText());
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("x")) {
                    done = true;
                }
            }
        }
        
        // An action takes precedence over burn. invite_more builds an invite from inviter and
        // invitee, and notify_missed_call builds a missed-call command from mediatype and
        // call_code. Any other action returns null, even when burn is present.
        if (commands.containsKey("action")) {
            if (((String) commands.get("action")).equals("invite_more")) {
                return new SfCommandExtension(new GroupInviteCommand(
                        (String) commands.get("inviter"), (String) commands.get("invitee")));
            } else if (((String) commands.get("action")).equals("notify_missed_call")) {
                   String mediaType = (String) commands.get("mediatype");
                   String callCode = (String) commands.get("call_code");
                   return new SfCommandExtension(new MissedCallCommand(
                           parseMediaType(mediaType), callCode));
            } 
        } else if (commands.containsKey("burn")) {
            return new SfCommandExtension(new BurnCommand()); 
        }
        
        return null;
    }
    
    /**
     * Each constructor sets exactly one command, and the other two getters return null; the
     * fromMessage helpers rely on this to tell the kinds apart.
     */
    public static class SfCommandExtension implements ExtensionElement {
        
        private GroupInviteCommand group;
        private BurnCommand burn;
        private MissedCallCommand direct;

        public BurnCommand getBurn() {
            return burn;
        }

        public GroupInviteCommand getGroupNotify() { 
            return group;
        }
        
        public MissedCallCommand getDirectNotify() { 
            return direct;
        }
        
        public SfCommandExtension(GroupInviteCommand group) {
            this.group = group;
        }

        public SfCommandExtension(BurnCommand burn) {
            this.burn = burn;
        }
        
        public SfCommandExtension(MissedCallCommand direct) {
            this.direct = direct;
        } 
        
        public String getElementName() {
            return "x"; 
        }

        public String getNamespace() {
            return "jabber:x:sf:command";
        }

        /**
         * Writes the x element, then a group_notify, burn or direct_notify wrapper around the
         * command's child elements, and closes x inside the chosen branch.
         */
        public CharSequence toXML() {
            XmlStringBuilder buf = new XmlStringBuilder(this);
            buf.rightAngleBracket();

            if (group != null) {
                buf.openElement("group_notify");
                buf.optElement(group);
                buf.closeElement("group_notify");
                buf.closeElement(this);
            } else if (burn != null) {
                buf.openElement("burn");
                buf.optElement(burn);
                buf.closeElement("burn");
                buf.closeElement(this);
            } else if (direct != null) {
                buf.openElement("direct_notify");
                buf.optElement(direct);
                buf.closeElement("direct_notify");
                buf.closeElement(this);
            }
            return buf;
        } 
    }
    
    public static abstract class NotificationCommand implements Element {
        protected String action;

        private XmlStringBuilder buildXml() {
            XmlStringBuilder buf = new XmlStringBuilder();
            buf.optElement("action", action);
            return buf;
        }
        
        /**
         * Returns the group invite from the message's sf command extension, or null if there is no
         * extension or it holds another kind. The cast expects that extension to come from this
         * provider.
         */
        public static NotificationCommand fromMessage(Message message) {
            ExtensionElement element = message.getExtension("jabber:x:sf:command");
            if (element != null) {
                SfCommandExtension sfCommandExtension = (SfCommandExtension) element;
                
                GroupInviteCommand command = sfCommandExtension.getGroupNotify();
                if (command != null) {
                    return command;
                }  
            }
            return null;
        } 
        
        protected  void setAction(String action) {
            this.action= action;
        }
         
        public CharSequence toXML() {
            return buildXml();
        }  
    } 
    
    /**
     * Handles the action element the same way as NotificationCommand and serves as the base class
     * for the missed-call command.
     */
    public static abstract class ActionCommand implements Element {
        protected String action;

        private XmlStringBuilder buildXml() {
            XmlStringBuilder buf = new XmlStringBuilder();
            buf.optElement("action", action);
            return buf;
        }
        
        
        protected  void setAction(String action) {
            this.action= action;
        }
         
        public CharSequence toXML() {
            return buildXml();
        }  
    }
    
    public static class MissedCallCommand extends ActionCommand {
        private NgnMediaType mediaType;
        private String callCode;
        
        
        public MissedCallCommand(NgnMediaType mediaType, String callCode) {
            this.mediaType = mediaType;
            this.callCode = callCode;
            setAction("notify_missed_call");
        }
        
        /**
         * Changes the message in place, clearing its body and attaching the extension; it does not
         * send the message.
         */
        public static void sendMissedCall(Message message, NgnMediaType mediaType, String callCode) {
            message.setBody("");

            SfCommandExtension extension = new SfCommandExtension(new MissedCallCommand(mediaType, callCode));

            message.addExtension(extension);
        }
         
        public static MissedCallCommand fromMessage(Message message) {
            ExtensionElement element = message.getExtension("jabber:x:sf:command");
            if (element != null) {
                SfCommandExtension sfCommandExtension = (SfCommandExtension) element;
                    
                MissedCallCommand command = sfCommandExtension.getDirectNotify();
                if (command != null) {
                    return command;
                }  
            }
            return null;
        } 
        
        public String getCallCode() {
            return callCode;
        } 
        
        public NgnMediaType getMediaType() {
            return mediaType;
        } 
        
        /**
         * Extends the base action element: for Video and code "abc" it adds
         * <mediatype>video</mediatype><call_code>abc</call_code>. mediaType must be non-null here.
         */
        public CharSequence toXML() {
            XmlStringBuilder buf = (XmlStringBuilder) super.toXML(); 
            buf.optElement("mediatype", mediaType.name().toLowerCase());
            buf.optElement("call_code", getCallCode());
            return buf;
        }  
    }
    
    public static class GroupInviteCommand extends NotificationCommand {
        
        private String inviter;
        private String invitee;
        
        public GroupInviteCommand(String inviter, String invitee) {
            this.inviter = inviter;
            this.invitee = invitee;
            this.setAction("invite_more");
        }
        
        /**
         * Only attaches the invite to the holder's message; the invite serializes as action
         * invite_more plus inviter and invitee inside group_notify.
         */
        public static void sendInvite(MessageHolder holder, String inviter, String invitee) {
            GroupInviteCommand groupInviteCommand = new GroupInviteCommand(inviter, invitee);
            SfCommandExtension extension = new SfCommandExtension(groupInviteCommand);
            holder.getMessage().addExtension(extension);
        } 
        
        public String getInvitee() {
            return invitee;
        }
        
        public String getInviter() {
            return inviter;
        }
        
        public CharSequence toXML() {
            XmlStringBuilder buf = (XmlStringBuilder) super.toXML(); 
            buf.optElement("inviter", getInviter());
            buf.optElement("invitee", getInvitee());
            return buf;
        } 
    }
    
    /**
     * Has no fields and writes no content; its meaning comes only from the burn wrapper element.
     */
    public static class BurnCommand implements Element {
        
        public BurnCommand() {
            
        }
         
        public static void sendBurn(MessageHolder holder) {
            SfCommandExtension extension = new SfCommandExtension(new BurnCommand());
            holder.getMessage().addExtension(extension);
        } 
        
        /**
         * Returns the getter result directly, which is null when the extension carries a different
         * command.
         */
        public static BurnCommand fromMessage(Message message) {
            ExtensionElement element = message.getExtension("jabber:x:sf:command");
            if (element != null) {
                SfCommandExtension sfCommandExtension = (SfCommandExtension) element;
                
                return sfCommandExtension.getBurn(); 
            }
            return null;
        }
        

        public CharSequence toXML() {
            XmlStringBuilder buf = new XmlStringBuilder();
            return buf;
        } 
    }
}
