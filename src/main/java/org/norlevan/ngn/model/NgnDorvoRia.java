/*
 * Serializable group record holding a name, id, creator, status, priority, creation time, avatar
 * and a comma-separated member string. getListMembers turns that string into contacts via the
 * session's contact service and caches them in listMembers. getKeyFromMemberIds then sorts that
 * cached list and joins its user ids into one key. Status starts as STATUS_CREATED_OK, and
 * setStatus maps null to an empty string.
 */
package org.norlevan.ngn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.engine.SessionManager;

public class NgnDorvoRia implements Serializable
{
	public static final String STATUS_CREATED_OK = "created_ok";
	public static final String STATUS_CREATED_NOK = "created_nok";
    public static final String STATUS_DELETED = "deleted";
	
	private static final long serialVersionUID = 1L;
	private String name;
	private String id;
	private String creatorId;
	private String status = STATUS_CREATED_OK;
	private int priority;
	private long createdTime;	
	private String members;
	private List<NgnContact> listMembers;
	private String avatar;
	
	public NgnDorvoRia()
	{
		super();
	}
	
	public NgnDorvoRia(String id)
	{
		this();
		setId(id);
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String groupName)
	{
		this.name = groupName;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String groupId)
	{
		this.id = groupId;
	}
	
	public String getCreatorId()
	{
		return creatorId;
	}
	
	public void setCreatorId(String groupCreatorId)
	{
		this.creatorId = groupCreatorId;
	}
	
	public String getStatus()
	{
		return status;
	}
 
	public void setStatus(String groupStatus)
	{
		// Null is stored as "", and the field starts non-null, so getStatus never returns null.
		this.status = groupStatus== null?"":groupStatus;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public void setPriority(int groupPriority)
	{
		this.priority = groupPriority;
	}
	
	public long getCreatedTime()
	{
		return createdTime;
	}
	
	public void setCreatedTime(long groupCreatedTime)
	{
		this.createdTime = groupCreatedTime;
	}
		
	/**
	 * Debug text only; it prints "null-members" when no list is cached and does not load one.
	 */
	public String getInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(id)
			.append(", " + name).append("] ")
			.append(creatorId)
			.append(", " + createdTime)
			.append(", status:" + status)
			.append(", pri:" + priority)
			.append(", members: " + members)
			.append(", member size: " + (listMembers==null?"null-members": listMembers.size()));

		return sb.toString();
	}
	
	/**
	 * Rebuilds the list on every call. It splits members on commas, cuts each entry containing "@"
	 * down to the part before its last "@", looks the ids up through the contact service and
	 * stores a new copy in listMembers. For example, "u1@host,u2" asks for ["u1", "u2"].
	 */
	public List<NgnContact> getListMembers() {
		
		String[] memberArray = getMembers().split(",");
		List<String> listNumbers = new ArrayList<String>();
		for (String member : memberArray) {
			if (member.contains("@")) {
				listNumbers.add(parseName(member));
			} else {
				listNumbers.add(member);
			}
			
		}
		listMembers = new ArrayList<>(SessionManager.getInstance().getContactService().getContactsByUserIds(listNumbers));
		return listMembers;
	}
	
	public void setListMembers(List<NgnContact> listMember) {
		this.listMembers = listMember;
	}

	/**
	 * Returns the text before the last "@". It gives "" when there is no "@" or the "@" is the
	 * first character, and null for null input; "a@b@c" gives "a@b".
	 */
	public static String parseName(String uri) {
		if(uri == null)
			return null;
		String dn = "";
		int dns = uri.lastIndexOf("@");
		if (dns > 0) {
			dn = uri.substring(0, dns);
		}
		return dn;
	}
	
	/**
	 * Loads members on first use, then sorts the cached listMembers in place by user id, ignoring
	 * case, and joins the ids with no separator; ids "b" and "A" give "Ab". The sort leaves
	 * listMembers reordered for later readers, and an empty result gives "".
	 */
	public String getKeyFromMemberIds() {
		
		StringBuilder sb = new StringBuilder();
		if (listMembers == null) {
			getListMembers();
		}
		
		if (listMembers == null || listMembers.isEmpty()) {
			return "";
		}
		
		Collections.sort(listMembers, new Comparator<NgnContact>() {
			public int compare(NgnContact c1, NgnContact c2) {
				
				return c1.getUserId().compareToIgnoreCase(c2.getUserId());
			}
		});
		
		for (NgnContact item : listMembers) {
			sb.append(item.getUserId());
		}
		
		return sb.toString();
	}
	
	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
}
