package app.ar;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * One conversation the chat engine knows: the Smack handle (a 1:1 Chat or a MultiUserChat), and for
 * a room its subject, members, display names and whether we were kicked or banned.
 */
public class ChatRoom {

	private final Object handle;
	private final String jid;
	private String subject;
	private String memberNames = "";
	private List members = new ArrayList();
	private boolean kicked;
	private boolean banned;

	public ChatRoom(MultiUserChat muc) {
		this.handle = muc;
		this.jid = muc.getRoom().toString();
		this.subject = muc.getSubject();
	}

	public ChatRoom(Chat chat, String jid) {
		this.handle = chat;
		this.jid = jid;
	}

	public Object getHandle() {
		return handle;
	}

	public Object getChat() {
		return handle;
	}

	public MultiUserChat getMuc() {
		return handle instanceof MultiUserChat ? (MultiUserChat) handle : null;
	}

	public String getJid() {
		return jid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean hasSubject() {
		return !TextUtils.isEmpty(subject);
	}

	public List getMembers() {
		return members;
	}

	public void setMembers(List members) {
		this.members = members != null ? members : new ArrayList();
	}

	public void setMemberNames(String memberNames) {
		this.memberNames = memberNames;
	}

	/** The subject when the room has one, else the member names, else the jid's user part. */
	public String getDisplayName() {
		if (hasSubject()) {
			return subject;
		}
		if (!TextUtils.isEmpty(memberNames)) {
			return memberNames;
		}
		return app.util.StringParts.getPartBeforeAt(jid);
	}

	public boolean isKicked() {
		return kicked;
	}

	public boolean isBanned() {
		return banned;
	}

	public void markKicked() {
		kicked = true;
	}

	public void markBanned() {
		banned = true;
	}
}
