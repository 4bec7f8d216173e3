/*
 * Builds a set-type IQ whose child element is vCard in the sf:group namespace and carries a
 * group's vCard fields. The serializer writes a jid attribute taken from the vCard's Jabber id. It
 * then writes one child element for each listed field that has a non-empty value, in a fixed
 * order.
 */
package app.dorvoria;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class GroupVCardIQ extends IQ {
    private VCard vcard;

    public GroupVCardIQ(VCard vCard) {
        super("vCard", "sf:group");
        super.setType(IQ.Type.set);
        this.vcard = vCard;
    }

    /**
     * Null or empty values are skipped; for key group_name with value A&B this appends "
     * <group_name>A&amp;B</group_name>".
     */
    private void appendField(StringBuilder builder, String key) {
        String value = vcard.getField(key);
        if (!TextUtils.isEmpty(value)) {
            builder.append(String.format(" <%s>%s</%s>", key, StringUtils.escapeForXml(value), key));
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        String jid = vcard.getJabberId();
        // The trailing ">" closes the start tag that Smack leaves half open, so the field elements
        // that follow become its children.
        xml.append(String.format(" jid='%s'>", jid != null ? StringUtils.escapeForXml(jid) : null));
        StringBuilder builder = new StringBuilder();
        appendField(builder, "JABBERID");
        appendField(builder, "avatar");
        appendField(builder, "created_time");
        appendField(builder, "creator");
        appendField(builder, "members");
        appendField(builder, "group_name");
        appendField(builder, "status");
        appendField(builder, "added_members");
        appendField(builder, "removed_members");
        appendField(builder, "changed_title");
        xml.append(builder.toString());
        return xml;
    }
}
