/*
 * Builds an IQ whose query child, in the sf:group namespace, lists member items, each with an
 * optional affiliation and jid attribute. Items are added while holding a lock on the list and are
 * written in insertion order when the IQ is serialized.
 */
package app.ar;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class GroupMembersIq extends IQ {

	private List items = new ArrayList();

	public GroupMembersIq() {
		super("query", "sf:group");
	}

	public void addItem(MemberItem member) {
		synchronized (items) {
			items.add(member);
		}
	}


	/**
	 * Writes each member as an item element. Attribute values are XML-escaped.
	 */
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {

		// Closes the query start tag so the items follow as its children.
		xml.rightAngleBracket();
		StringBuilder builder = new StringBuilder();
		for ( MemberItem item : (List<MemberItem>) getItems()) {
			builder.append(item.toXmlString());
		}
		xml.append(builder.toString());
		return xml;
	}


	public List getItems() {
		synchronized (items) {
			return items;
		}
	}

	public static class MemberItem
	{
		private String jid;
		private String affiliation;

		public MemberItem(String affiliation)
		{
			this.affiliation = affiliation;
		}

		public String getAffiliation() {
			return affiliation;
		}

		public String getJid() {
			return jid;
		}
		public void setJid(String jid) {
			this.jid = jid;
		}

		/**
		 * Null attributes are left out: affiliation member with jid a@b gives <item
		 * affiliation='member' jid='a@b'/>, and with no jid it gives just <item
		 * affiliation='member'/>.
		 */
		public String toXmlString() {
			StringBuilder sb = new StringBuilder();

			sb.append("<item");
			if( getAffiliation() != null)
			{
				sb.append(" affiliation='").append(StringUtils.escapeForXml(getAffiliation())).append("'");
			}
			if( getJid() != null)
			{
				sb.append(" jid='").append(StringUtils.escapeForXml(getJid())).append("'");
			}

			sb.append("/>");
			return sb.toString();
		}
	}

}
