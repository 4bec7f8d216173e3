/*
 * Builds an outgoing chat message addressed to "service.sip" that carries a schedule-event element
 * for a set, get or delete action, and turns JSON replies into a Bundle. Callers choose the action
 * (Set by default) and fill fields through the setters before serializing. toXML serializes an
 * empty Smack Message with this stanza's id and splices the media extension, the action element
 * and the body in before its closing tag. A static map, shared by all instances, holds one
 * ScheduleRequest per key. Each static lookup creates the entry if it is absent and clears its
 * stored result before returning it.
 */
package com.pelnerio.norlevan.im.Utils;

import android.os.Bundle;
import android.text.TextUtils;

import app.ar.ChatUtils;

import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleMessage extends Stanza
{
	/**
	 * Keys are "get", "delete" or "set_" plus a message id. Only removeSetRequest takes entries
	 * out, so the get and delete holders persist once created.
	 */
	private static Map requests = new TreeMap();

	/**
	 * The two %s slots take the timestamp and the recipient in that order; toXML XML-escapes both
	 * before formatting.
	 */
	final String setTemplate = "<x xmlns=\"jabber:x:schedule_event\"><action>set</action><timestamp>%s</timestamp><to>%s</to></x>";
	final String getTemplate = "<x xmlns=\"jabber:x:schedule_event\"><action>get</action></x>";
	final String deleteTemplate = "<x xmlns=\"jabber:x:schedule_event\"><action>delete</action><ids>%s</ids></x>";

	/**
	 * Added only for the Set action, and only when both type and src are non-empty.
	 */
	final String mediaTemplate = "<extension><type>media</type></extension><file><type>%s</type><src>%s</src></file>";
	private String type;
	private ActionType action;
	private String timestamp;
	private String to;
	private String src;
	private String ids;
	private String body;

	public ScheduleMessage()
	{
		// A random id that toXML copies onto the wrapper Message, so the sent stanza carries it.
		this.setStanzaId(ChatUtils.randomId());
		action = ActionType.Set;
	}

	/**
	 * Returns true only when an entry for this message id existed and was removed.
	 */
	public static boolean removeSetRequest(String messageId)
	{
		String key = "set_" + messageId;

		if (requests.containsKey(key))
		{
			requests.remove(key);
			return true;
		}
		return false;
	}

	/**
	 * Repeated calls return the same shared holder, with its result reset to null each time.
	 */
	public static ScheduleRequest deleteRequest()
	{
		String key = "delete";

		if (!requests.containsKey(key))
		{
			requests.put(key, new ScheduleMessage.ScheduleRequest(ScheduleMessage.ActionType.Delete));
		}

		ScheduleRequest req = (ScheduleMessage.ScheduleRequest) requests.get(key);
		req.setResult(null);
		return req;

	}

	private String getIds()
	{
		return ids;
	}

	public static ScheduleRequest getRequest()
	{
		String key = "get";

		if (!requests.containsKey(key))
		{
			requests.put(key, new ScheduleMessage.ScheduleRequest(ScheduleMessage.ActionType.Get));
		}

		ScheduleRequest req = (ScheduleMessage.ScheduleRequest) requests.get(key);
		req.setResult(null);
		return req;
	}

	/**
	 * Each distinct message id gets its own holder under "set_" plus the id; calling again with
	 * the same id reuses that holder and clears its result.
	 */
	public static ScheduleRequest getSetRequest(String messageId)
	{
		String key = "set_" + messageId;

		if (!requests.containsKey(key))
		{
			requests.put(key, new ScheduleMessage.ScheduleRequest(ScheduleMessage.ActionType.Get));
		}

		ScheduleRequest req = (ScheduleMessage.ScheduleRequest) requests.get(key);
		req.setResult(null);
		return req;
	}

	/**
	 * Picks the reply kind from the keys present. "code" with "id" gives type Set, "code" without
	 * "id" gives Delete, and no "code" but "list" gives Get with the raw JSON kept. For example,
	 * {"code":0,"id":"a1"} gives type "Set", id "a1" and code 0. JSON with neither key gives an
	 * empty Bundle. Malformed JSON returns null.
	 */
	public static Bundle parseResponse(String jsonString)
	{
		Bundle result = new Bundle();
		try
		{

			JSONObject data = new JSONObject(jsonString);
			if (data.has("code"))
			{
				if (data.has("id"))
				{
					result.putString("type", ActionType.Set.name());
					result.putString("id", data.has("id") ? data.getString("id") : "");
				}
				else
				{
					result.putString("type", ActionType.Delete.name());
				}

				// getInt throws JSONException for a non-numeric code, which makes the method
				// return null.
				result.putInt("code", data.getInt("code"));
			}
			else if (data.has("list"))
			{
				result.putString("type", ActionType.Get.name());
				result.putString("list", jsonString);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}

		return result;
	}

	public String getType()
	{
		return type;
	}

	;

	public String getSrc()
	{
		return src;
	}

	;

	public String getRecipient()
	{
		return to;
	}

	;

	public String getTimestamp()
	{
		return timestamp;
	}

	;

	public void setAction(ActionType action)
	{
		this.action = action;
	}

	public void setIds(String ids)
	{
		this.ids = ids;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setSrc(String src)
	{
		this.src = src;
	}

	public void setRecipient(String to)
	{
		this.to = to;
	}

	public void setTimestamp(String tmstp)
	{
		this.timestamp = tmstp;
	}

	public void setBody(String msgBody)
	{
		this.body = msgBody;
	}

	/**
	 * Returns the same text that toXML builds.
	 */
	@Override
	public String toString()
	{
		return this.toXML().toString();
	}

	@Override
	public XmlStringBuilder toXML()
	{
		XmlStringBuilder xml = new XmlStringBuilder();
		String extension = null;
		String actionData = null;

		Message stanza = new Message();
		stanza.setType(Message.Type.chat);
		stanza.setTo("service.sip");
		stanza.setStanzaId(this.getStanzaId());

		// The serialized empty message is used as a shell, split at its closing tag so the extra
		// elements sit inside it.
		String stanzaData = stanza.toXML().toString();

		if (action == ActionType.Set)
		{
			actionData = String.format(setTemplate, StringUtils.escapeForXml(getTimestamp()), StringUtils.escapeForXml(getRecipient()));
			if (!TextUtils.isEmpty(getSrc()) && !TextUtils.isEmpty(getType()))
			{
				extension = String.format(mediaTemplate, StringUtils.escapeForXml(getType()), StringUtils.escapeForXml(getSrc()));
			}
		}
		else if (action == ActionType.Get)
		{
			actionData = getTemplate;
		}
		else if (action == ActionType.Delete)
		{
			actionData = String.format(deleteTemplate, StringUtils.escapeForXml(getIds()));
		}

		// insert the extension, action and body right before the closing </message> tag
		int stanzaEnd = stanzaData.indexOf("</message>");
		StringBuilder stanzaParts = new StringBuilder();

		stanzaParts.append(stanzaData.substring(0, stanzaEnd));
		if(!TextUtils.isEmpty(extension)) {
			stanzaParts.append(extension);
		}
		if(!TextUtils.isEmpty(actionData))
			stanzaParts.append(actionData);

		// Appended last, after the extension and action elements, and escaped like the other
		// inserted values.
		if (!TextUtils.isEmpty(body))
		{
			stanzaParts.append("<body>" + StringUtils.escapeForXml(body) + "</body>");
		}

		stanzaParts.append(stanzaData.substring(stanzaEnd));

		return xml.append(stanzaParts.toString());

	}

	public enum ActionType
	{
		Set, Get, Delete
	}

	/**
	 * Holds the Bundle result for one pending request; the static lookups set it back to null, and
	 * setResult stores the response.
	 */
	public static class ScheduleRequest
	{
		private Bundle result;
		private String label;
		private ActionType action;

		public ScheduleRequest(ActionType actionType)
		{
			this.action = actionType;
		}

		public Bundle getResult()
		{
			return result;
		}

		public void setResult(Bundle result)
		{
			this.result = result;
		}

		public void setLabel(String label)
		{
			this.label = label;
		}

	}
}
