package app.dorvoria;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A set IQ telling the server the priority of one group bookmark (the public meeting group gets
 * its own, the private ones 0), in the same sf:group storage element as the other bookmark IQs.
 */
public class PriorityIq extends IQ {
    private String jid;
    private String priority;

    public PriorityIq() {
        super("query", "sf:group");
        setType(Type.set);
    }

    public void setPriorityUpdate(String jid, String priority) {
        this.jid = jid;
        this.priority = priority;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.append("<storage action='priority'><conference jid='" + StringUtils.escapeForXml(jid)
                + "' priority='" + StringUtils.escapeForXml(priority) + "'></conference></storage>");
        return xml;
    }
}
