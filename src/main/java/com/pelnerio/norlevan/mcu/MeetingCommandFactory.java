/*
 * Builds the JSON command messages that a meeting client sends for meeting control, remote
 * guidance, peer-to-peer calls, screen-share drawing and polling. Every public method starts from
 * newRequest or newRequestWithId. That call stamps an id, the local user as sender and a message
 * type, then sets routing from the constructor's direct and target values. The method then adds
 * its command fields and may replace that routing. setPrivateTarget always does so, and
 * addGuidanceTarget does so only in broadcast mode, which needs guidanceInfo to be set first.
 * Request ids come from a shared counter, and microphoneCommand also keeps a one-time track-update
 * flag across calls.
 */
package com.pelnerio.norlevan.mcu;

import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;

import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.model.UserIdentityCardInfo;

import drawing.DrawMessage;

import java.util.List;

import javax.crypto.spec.IvParameterSpec;

import app.notification.NotificationEngine;

import oauth.OAuthClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.StringUtil;

/**
 * Factory used to generate command messages.
 */
public class MeetingCommandFactory {
	  /**
	   * Sender id stamped on every message, read once from NotificationEngine at construction;
	   * later identity changes are not picked up.
	   */
	  private String localUserId;
	  private Integer requestCounter = new Integer(0);
	  /**
	   * Set through setGuidanceInfo; broadcast-mode guidance commands and a few others dereference
	   * it, so it must be set before they are called.
	   */
	  private RemoteGuidanceInformation guidanceInfo;
	  /**
	   * Chosen at construction for the factory's whole life: true routes messages to one peer, and
	   * many methods pick the "p2p" type or skip private targeting when it is true.
	   */
	  private boolean direct;
	  /**
	   * Peer id written as the "target" of every message built in direct mode, unless a method
	   * overwrites it.
	   */
	  private String target;
	  /**
	   * Becomes true the first time the local user turns their own microphone on, so later unmute
	   * messages carry track_update "0".
	   */
	  private boolean trackUpdateSent = false;

	/**
	 * Messages built later read these values, so a factory made for one peer keeps routing to that
	 * peer.
	 */
	public MeetingCommandFactory(boolean direct, String target) {
	    this.direct = direct;
	    this.target = target;
	    this.localUserId = NotificationEngine.getInstance().getUserIdentity();
	}

	/**
	 * Always lets newRequestWithId generate the id.
	 */
	private JsonMessage newRequest(String type) {
	    return newRequestWithId(null, type);
	}

	/**
	 * An empty or null id is replaced by the current time in milliseconds, an underscore and the
	 * next counter value; for example, the third generated id ends in "_3". Messages are broadcast
	 * unless the factory was built in direct mode, in which case they go to the fixed target.
	 */
	private JsonMessage newRequestWithId(String id, String type) {
	    if (TextUtils.isEmpty(id)) {
	        synchronized (requestCounter) {
	            id = System.currentTimeMillis() + "_" + (++requestCounter);
	        }
	    }
	    JsonMessage message = new JsonMessage(id, localUserId, type);
	    if (direct) {
	        message.putValue("mode", "direct");
	        message.putValue("target", target);
	    } else {
	        message.putValue("mode", "broadcast");
	    }
	    return message;
	}

	/**
	 * Only broadcast messages are narrowed to a private send to the guided user from guidanceInfo.
	 * In direct mode the message already goes to the single peer, so it is left unchanged.
	 */
	private JsonMessage addGuidanceTarget(JsonMessage message) {
	    // When direct is false, guidanceInfo must be non-null here or this call throws.
	    if (!direct) {
	        setPrivateTarget(message, guidanceInfo.getmVictim());
	    }
	    return message;
	}

	/**
	 * Overwrites whatever routing newRequestWithId set, so callers invoke it after building the
	 * request. It is static because it uses only its arguments.
	 */
	private static void setPrivateTarget(JsonMessage message, String target) {
	    message.putValue("mode", "private");
	    message.putValue("target", target);
	}
	
	/**
	 * Shared by all drawing commands: it copies width and color when present, then adds the
	 * geometry fields each shape needs. The caller then sets the "command" field, and the id
	 * argument may be empty to get a generated one.
	 */
	private JsonMessage buildDrawCommand(String id, String type, DrawMessage draw) {
		JsonMessage message = newRequestWithId(id, type);
		message.putValue("action", draw.action);
		if (!TextUtils.isEmpty(draw.width)) {
			message.putValue("width", draw.width);
		}
		if (!TextUtils.isEmpty(draw.color)) {
			message.putValue("color", draw.color);
		}
		// Text positions are sent as given, while the text itself is URL-encoded so separators
		// inside it cannot break the message.
		if (draw.action.equals("draw>text")) {
			message.putValue("position", draw.position);
			message.putValue("value", StringUtil.urlEncode(draw.value));
		} else if (draw.action.equals("draw>line") ||
				draw.action.equals("draw>arrow")) {
			message.putValue("value", draw.value);
		} else if (draw.action.equals("draw>rectangle") ||
				draw.action.equals("draw>ellipse")) {
			// A rectangle or ellipse given only as two corner points in value ("x1,y1>x2,y2") is
			// turned into a top-left position and a positive size. For example, "10,20>4,30" gives
			// position "4.0,20.0" and size "6.0,10.0". A value without ">" or without commas
			// throws here.
			if (TextUtils.isEmpty(draw.position) || TextUtils.isEmpty(draw.size)) {
				// convert from value
			    String[] vv = draw.value.split(">");
			    String[] start = vv[0].split(",");
			    String[] end = vv[1].split(",");
			    PointF startPoint = new PointF(Float.parseFloat(start[0]), 
			    		Float.parseFloat(start[1]));
			    PointF endPoint = new PointF(Float.parseFloat(end[0]), 
			    		Float.parseFloat(end[1]));
			    message.putValue("position", 
		    			(endPoint.x > startPoint.x ? startPoint.x : endPoint.x) + "," + 
		    			(endPoint.y > startPoint.y ? startPoint.y : endPoint.y));
			    message.putValue("size", 
		    			Math.abs(endPoint.x - startPoint.x) + "," + 
		    			Math.abs(endPoint.y - startPoint.y));
			} else {
				message.putValue("position", draw.position);
				message.putValue("size", draw.size);
			}
		} else if (draw.action.equals("tick") ||
				draw.action.equals("cross")) {
			message.putValue("position", draw.position);
		}
		return message;
	}

	/**
	 * Only the exposure index is sent; the message keeps the default routing from
	 * newRequestWithId.
	 */
	public JsonMessage exposureUpdate(String streamId, String exposureIndex) {
		JsonMessage message = newRequestWithId(null, "remoteguidance");
		message.putValue("command", "exposure_update");
		message.putValue("value", exposureIndex);
		return message;
	}
	
	public JsonMessage flashlightUpdate(String streamId, String enabled) {
		JsonMessage message = newRequestWithId(null, "remoteguidance");
		message.putValue("command", "flashlight_update");
		message.putValue("value", enabled);
		return message;
	}
	
	/**
	 * Maps the boolean to the "1"/"0" string form used by flashlightUpdate.
	 */
	public JsonMessage flashlightUpdateFlag(boolean enabled) {
		return flashlightUpdate(null, enabled ? "1" : "0");
	}
	
	public void setGuidanceInfo(RemoteGuidanceInformation info) {
		this.guidanceInfo = info;
	}
	
	/**
	 * Sends the focus action with the stream id in the "resolution" field, then routes it
	 * privately to the guided user when broadcasting.
	 */
	public JsonMessage focusCommand(String action, String streamId) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "focus");
		message.putValue("value", action);
		message.putValue("resolution", streamId);
		return addGuidanceTarget(message);
	}
	
	public JsonMessage focusModeUpdate(String streamId, boolean enabled) {
		JsonMessage message = newRequestWithId(null, "remoteguidance");
		message.putValue("command", "focus_mode_update");
		message.putValue("value", enabled ? "1" : "0");
		return message;
	}
	
	/**
	 * The caller may supply the message id, so a freeze command can reuse an existing id; an empty
	 * id gets a generated one. "type" is added only when non-empty.
	 */
	public JsonMessage freezeCommand(String id, String freezeId, String action, String type) {
		JsonMessage message = newRequestWithId(id, "remoteguidance");
		message.putValue("command", "freeze");
		message.putValue("freezeid", freezeId);
		message.putValue("action", action);
		if (!TextUtils.isEmpty(type)) {
			message.putValue("type", type);
		}
		return message;
	}
	
	/**
	 * An empty streamId means the command is for the remote-guidance peer. Any other streamId is a
	 * meeting command sent privately to that stream's owner, but only when not already in direct
	 * mode.
	 */
	public JsonMessage goToCameraPosition(String streamId, int position) {
		boolean guidance = TextUtils.isEmpty(streamId);
		JsonMessage message = newRequest(guidance ? "remoteguidance" : "meeting");
		message.putValue("command", "go_to_camera_position");
		message.putValue("value", String.valueOf(position));
		if (guidance) {
			addGuidanceTarget(message);
		} else if (!direct) {
			setPrivateTarget(message, streamId);
		}
		return message;
	}

	/**
	 * Builds the grant form of grant_expert with value "1" and the current camera settings as
	 * "1"/"0" strings. The refreshRate argument is written under the "exposure" key. revokeExpert
	 * builds the matching value "0" form.
	 */
	public JsonMessage grantExpert(String experts, boolean focusMode, boolean flashlight, float zoom, int refreshRate) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "grant_expert");
		message.putValue("expert", experts);
		message.putValue("value", "1");
		message.putValue("focus_mode", focusMode ? "1" : "0");
		message.putValue("flashlight", flashlight ? "1" : "0");
		message.putValue("zoom", String.valueOf(zoom));
		message.putValue("exposure", String.valueOf(refreshRate));
		return message;
	}

	/**
	 * The message type follows the factory mode: "p2p" for direct, "meeting" otherwise.
	 */
	public JsonMessage holdConference(boolean state) {
		JsonMessage message = newRequest(direct ? "p2p" : "meeting");
		message.putValue("command", "hold_conference");
		message.putValue("value", state ? "1" : "0");
		return message;
	}

	/**
	 * The generated id is replaced: direct mode uses the caller's identityId and broadcast mode
	 * uses the current millisecond time. The message is then always sent privately to "to",
	 * whatever the factory mode. errorCode is included only when it is positive.
	 */
	public JsonMessage verifyIdentity(String identityId, String to, int result, int errorCode) {
		JsonMessage message = newRequest(direct ? "p2p" : "meeting");
		message.putValue("id", 
				direct ? identityId : String.valueOf(System.currentTimeMillis()));
		setPrivateTarget(message, to);
		message.putValue("code", "0");
		message.putValue("command", "verify_identity");
		message.putValue("value", String.valueOf(result));
		if (errorCode > 0) {
			message.putValue("errorCode", String.valueOf(errorCode));
		}
		return message;
	}
	
	/**
	 * Same id and routing rules as verifyIdentity, but the identity card's JSON content is sent
	 * encrypted in the "identity" field.
	 */
	public JsonMessage verifyIdentityEncrypted(String identityId, String to, UserIdentityCardInfo info) {
		JsonMessage message = newRequest(direct ? "p2p" : "meeting");
		message.putValue("id", 
				direct ? identityId : String.valueOf(System.currentTimeMillis()));
		setPrivateTarget(message, to);
		message.putValue("command", "verify_identity");
		String content = info.toJsonContent();
		// the key bytes double as the IV
		final byte[] iv = new byte[8];
		System.arraycopy("CHANGEME".getBytes(), 0, iv, 0, 8);
        IvParameterSpec algorithmParameterSpec = new IvParameterSpec(iv);
        // If encryption throws, the stack trace is printed and the message is still returned,
        // without an "identity" field.
        try {
        	String encrypted = OAuthClient.encrypt("CHANGEME", algorithmParameterSpec, content, null);
			message.putValue("identity", encrypted);
        } catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Mode is forced to "direct", but a "target" key is present only if the factory itself is in
	 * direct mode. Each invitee becomes one JSON entry in the "value" array. Its scheme is chosen
	 * in order: a gateway invitee with both SIP and H.323 data gets "sip" or "h323" according to
	 * bdco; otherwise an empty SIP URI gives "h323" and a non-empty one gives "sip".
	 */
	public JsonMessage invitePolycom(List<NgnContact> invitees, boolean ipGateway, boolean bdco) {
		JsonMessage message = newRequest("meeting");
		message.putValue("mode", "direct");
		message.putValue("command", "invite_polycom");
		JSONArray invitation = new JSONArray();
		for (NgnContact invitee : invitees) {
			JSONObject contact = new JSONObject();
			try {
				String sip_uri = invitee.getH323SipUri();
				if (ipGateway && invitee.isIncludeSipAndH323Information()) {
					contact.put("scheme", bdco ? "sip" : "h323");
				} else if (TextUtils.isEmpty(sip_uri)) {
					contact.put("scheme", "h323");
				} else {
					contact.put("scheme", "sip");
				}
				// Every entry carries a fixed "768" bandwidth alongside the invitee's own receive
				// and send bandwidths.
				contact.put("bandwidth", "768");
				contact.put("ip", invitee.getH323IpAddress());
				contact.put("e164", invitee.getH323E164());
				contact.put("alias", invitee.getH323Alias());
				contact.put("display_name", invitee.getH323DisplayName());
				contact.put("sip_uri", sip_uri);
				contact.put("recv_bw", invitee.getCallBandwidth());
				contact.put("snd_bw", invitee.getGatewayBandwidth());
				Size vs = invitee.getGatewayVideoSize();
				contact.put("video_width", String.valueOf(vs.getWidth()));
				contact.put("video_height", String.valueOf(vs.getHeight()));
			} catch (JSONException e) {
				// A JSON error aborts the whole invitation instead of skipping one contact.
				throw new RuntimeException(e);
			}
			invitation.put(contact);
		}
		message.putJsonArray("value", invitation);
		return message;
	}
	
	/**
	 * Addressed directly to the controller, with the stream to remove in stream_id.
	 */
	public JsonMessage kickStream(String streamId, String controllerId) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		message.putValue("target", controllerId);
		message.putValue("type", "kick_stream");
		message.putValue("state", "1");
		message.putValue("stream_id", streamId);
		return message;
	}
	
	/**
	 * Sends the laser on/off flag privately to the guided user when broadcasting.
	 */
	public JsonMessage laserCommand(boolean action) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "laser");
		message.putValue("value", action ? "1" : "0");
		return addGuidanceTarget(message);
	}
	
	public JsonMessage laserUpdate(String streamId, String pos) {
		JsonMessage message = newRequestWithId(null, "remoteguidance");
		message.putValue("command", "laser_update");
		message.putValue("value", pos);
		return message;
	}
	
	public JsonMessage locationUpdate(String latlng) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "location_update");
		message.putValue("latlng", latlng);
		return addGuidanceTarget(message);
	}
	
	/**
	 * Outside direct mode the command goes to the stream's owner, with "permission" "high" when
	 * the local user targets themselves. track_update is "1" only the first time the local user
	 * turns their own microphone on. For example, a first self-unmute gives "1" and sets
	 * trackUpdateSent, while a later self-unmute or any mute gives "0". streamId must be non-null.
	 */
	public JsonMessage microphoneCommand(String streamId, boolean state) {
		JsonMessage message = newRequest(direct ? "p2p" : "meetingcontrol");
		if (!direct) {
			message.putValue("mode", "direct");
			message.putValue("target", streamId);
			if (localUserId.equals(streamId)) {
				message.putValue("permission", "high");
			}
		}
		message.putValue("type", "microphone");
		message.putValue("state", state ? "1" : "0");
		message.putValue("track_update", 
				(!streamId.equals(localUserId) || !state || trackUpdateSent) ? "0" : "1");
		if (state && streamId.equals(localUserId)) {
			trackUpdateSent = true;
		}
		return message;
	}
	
	/**
	 * Note the inverted flag: state true is sent as "0" and false as "1". Users listed in a
	 * non-empty whitelist go in "exception".
	 */
	public JsonMessage microphoneAllCommand(boolean state, String whitelist) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		message.putValue("target", "all");
		if (!TextUtils.isEmpty(whitelist)) {
			message.putValue("exception", whitelist);
		}
		message.putValue("type", "microphone");
		message.putValue("state", state ? "0" : "1");
		message.putValue("track_update", "0");
		return message;
	}
	
	public JsonMessage notifyNewMembers(String userIds) {
		JsonMessage message = newRequest("meeting");
		message.putValue("command", "notify_new_members");
		message.putValue("value", userIds);
		return message;
	}
	
	/**
	 * Mode is forced to "direct" and the paged user ids go in stream_ids.
	 */
	public JsonMessage paging(String userIds) {
		JsonMessage message = newRequest("meeting");
		message.putValue("mode", "direct");
		message.putValue("command", "paging");
		message.putValue("stream_ids", userIds);
		return message;
	}
	
	/**
	 * action 1 sends "start" and -1 sends "stop"; any other number leaves out the action key.
	 * Routing follows the same guidance or private-stream rule as goToCameraPosition.
	 */
	public JsonMessage panTiltCamera(String streamId, int action, String direction, String angle) {
		boolean guidance = TextUtils.isEmpty(streamId);
		JsonMessage message = newRequest(guidance ? "remoteguidance" : "meeting");
		message.putValue("command", "pan_tilt_camera");
		if (action == 1) {
    	    	message.putValue("action", "start");
    	} else if (action == -1) {
    	    	message.putValue("action", "stop");
    	}
		message.putValue("value", direction);
		message.putValue("speed", angle);
		if (guidance) {
			addGuidanceTarget(message);
		} else if (!direct) {
			setPrivateTarget(message, streamId);
		}
		return message;
	}
	
	/**
	 * In broadcast mode the query goes privately to the stream owner; requestID is not written
	 * into the message.
	 */
	public JsonMessage queryCameraCapability(String streamId, String requestID) {
		JsonMessage message = newRequest(direct ? "p2p" : "meeting");
		if (!direct) {
			setPrivateTarget(message, streamId);
		}
		message.putValue("command", "query_camera_capability");
		return message;
	}
	
	/**
	 * The victim argument only picks a private recipient when non-empty, while the "victim" field
	 * in the body carries the donger argument.
	 */
	public JsonMessage raiseHand(String victim, boolean state, String donger) {
		JsonMessage message = newRequest("meetingcontrol");
		if (!TextUtils.isEmpty(victim)) {
			setPrivateTarget(message, victim);
		}
		message.putValue("command", "raise_hand");
		message.putValue("victim", donger);
		message.putValue("value", state ? "1" : "0");
		return message;
	}
	
	/**
	 * When victim is "any", no state is sent. adminIds is added only when non-empty.
	 */
	public JsonMessage recordingCommand(String victim, boolean state, String adminIds) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		if (!TextUtils.isEmpty(adminIds)) {
			message.putValue("admin_ids", adminIds);
		}
		message.putValue("victim", victim);
		message.putValue("type", "recording");
		if (!"any".equals(victim)) {
			message.putValue("state", state ? "1" : "0");
		}
		return message;
	}
	
	/**
	 * When requestID is non-empty it overwrites the generated id so the report answers that query.
	 * Every bundle entry except "camera_info" is copied as a string into camera_capability, and
	 * camera_info is parsed as a JSON object of its own. If anything throws, the stack trace is
	 * printed and the message is returned with whatever was added so far.
	 */
	public JsonMessage reportCameraCapability(String requestID, String to, 
			Bundle capabilities) {
		JsonMessage message = newRequest(direct ? "p2p" : "meeting");
		if (!TextUtils.isEmpty(requestID)) {
			message.putValue("id", requestID);
		}
		if (!direct && !TextUtils.isEmpty(to)) {
			setPrivateTarget(message, to);
		}
		message.putValue("command", "report_camera_capability");
		try {
			JSONObject intents = new JSONObject();
			String extraInformation = "";
			for (String key : capabilities.keySet()) {
				if (!"camera_info".equals(key)) {
					intents.put(key, capabilities.getString(key));
				} else {
					extraInformation = capabilities.getString("camera_info");
				}
			}
			message.putJsonObject("camera_capability", intents);
			if (!TextUtils.isEmpty(extraInformation)) {
				message.putJsonObject("camera_info", new JSONObject(extraInformation));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	public JsonMessage requestLocation() {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "request_location");
		return addGuidanceTarget(message);
	}
	
	/**
	 * Always sent privately to the victim, whatever the factory mode.
	 */
	public JsonMessage openCamera(String victim) {
		JsonMessage message = newRequest("meetingcontrol");
		setPrivateTarget(message, victim);
		message.putValue("command", "open_camera");
		return message;
	}
	
	public JsonMessage unmuteMicrophone(String victim) {
		JsonMessage message = newRequest("meetingcontrol");
		setPrivateTarget(message, victim);
		message.putValue("command", "unmute_microphone");
		return message;
	}
	
	/**
	 * Sent with default routing and no guidance target.
	 */
	public JsonMessage reportArCoreState(String state) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "ar_core");
		message.putValue("action", "report_state");
		message.putValue("state", state);
		return message;
	}
	
	public JsonMessage revokeExpert(String expert) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "grant_expert");
		message.putValue("expert", expert);
		message.putValue("value", "0");
		return message;
	}
	
	/**
	 * With an empty streamId the command goes to the guided user and carries guidanceInfo's stream
	 * id. Otherwise it is sent privately to streamId even in direct mode, which differs from
	 * goToCameraPosition.
	 */
	public JsonMessage exposureCommand(String streamId, String value) {
		boolean guidance = TextUtils.isEmpty(streamId);
		JsonMessage message = newRequest(guidance ? "remoteguidance" : "meeting");
		message.putValue("command", "exposure");
		message.putValue("value", value);
		if (guidance) {
			addGuidanceTarget(message);
			message.putValue("stream_id", guidanceInfo.getmStreamId());
		} else if (!guidance) {
			setPrivateTarget(message, streamId);
		}
		return message;
	}
	
	public JsonMessage saveRoomExtra(String extra) {
		JsonMessage message = newRequest("meeting");
		message.putValue("command", "save_room_extra");
		message.putValue("value", extra);
		return message;
	}
	
	public JsonMessage flashlightCommand(boolean flash) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "flashlight");
		message.putValue("value", flash ? "1" : "0");
		return addGuidanceTarget(message);
	}
	
	/**
	 * userId becomes the message id, and peerId always becomes the private recipient.
	 */
	public JsonMessage drawtoolCommand(String userId, String peerId, String action, String value) {
		JsonMessage message = newRequestWithId(userId, "screenshare");
		message.putValue("command", "drawtool");
		setPrivateTarget(message, peerId);
		message.putValue("action", action);
		if (!TextUtils.isEmpty(value)) {
			message.putValue("type", value);
		}
		return message;
	}
	
	/**
	 * Routing to target is set last, overwriting the default mode.
	 */
	public JsonMessage adjustVideo(String target, String victim, String value) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("command", "adjust_video");
		message.putValue("value", value);
		message.putValue("victim", victim);
		setPrivateTarget(message, target);
		return message;
	}
	
	/**
	 * Same shape as recordingCommand, with type "screensharing": state is left out for victim
	 * "any".
	 */
	public JsonMessage screenSharingCommand(String victim, boolean state, String adminIds) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		if (!TextUtils.isEmpty(adminIds)) {
			message.putValue("admin_ids", adminIds);
		}
		message.putValue("victim", victim);
		message.putValue("type", "screensharing");
		if (!"any".equals(victim)) {
			message.putValue("state", state ? "1" : "0");
		}
		return message;
	}
	
	/**
	 * Same routing rules as exposureCommand; the guidance path requires guidanceInfo to be set.
	 */
	public JsonMessage antibanding(String streamId, String value) {
		boolean guidance = TextUtils.isEmpty(streamId);
		JsonMessage message = newRequest(guidance ? "remoteguidance" : "meeting");
		message.putValue("command", "antibanding");
		message.putValue("value", value);
		if (guidance) {
			addGuidanceTarget(message);
			message.putValue("stream_id", guidanceInfo.getmStreamId());
		} else if (!guidance) {
			setPrivateTarget(message, streamId);
		}
		return message;
	}
	
	/**
	 * When a location is given, latitude and longitude are sent as a JSON object. The address is
	 * sent with single quotes removed and then URL-encoded, and a null address becomes an empty
	 * string. The message is always sent privately to "to".
	 */
	public JsonMessage sendPhoto(String to, String fileUrl, String itemCode, long time, LocationInfo loc) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "send_photo");
		message.putValue("file_url", fileUrl);
		message.putValue("item_code", itemCode);
		message.putValue("time", time);
		if (loc != null) {
			JSONObject location = new JSONObject();
			try {
				location.put("lat", loc.latitude);
				location.put("lon", loc.longitude);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			message.putValue("location", location);
			String fullAdd = loc.fullAdd;
			if (fullAdd == null) {
				fullAdd = "";
			}
			message.putValue("position", StringUtil.urlEncode(fullAdd.replaceAll("'", "")));
		}
		setPrivateTarget(message, to);
		return message;
	}
	
	/**
	 * "type" is added only when non-empty, and routing stays the default.
	 */
	public JsonMessage arAnnotate(String action, String type) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "ar_annotate");
		message.putValue("action", action);
		if (!TextUtils.isEmpty(type)) {
			message.putValue("type", type);
		}
		return message;
	}
	
	/**
	 * The camera preset name is URL-encoded and sent only when non-empty. Routing follows the
	 * goToCameraPosition rule.
	 */
	public JsonMessage setCameraPosition(String streamId, int index, String name) {
		boolean guidance = TextUtils.isEmpty(streamId);
		JsonMessage message = newRequest(guidance ? "remoteguidance" : "meeting");
		message.putValue("command", "set_camera_position");
		message.putValue("value", String.valueOf(index));
		if (!TextUtils.isEmpty(name)) {
			message.putValue("name", StringUtil.urlEncode(name));
		}
		if (guidance) {
			addGuidanceTarget(message);
		} else if (!direct) {
			setPrivateTarget(message, streamId);
		}
		return message;
	}
	
	/**
	 * Sent directly to the banned participant, with state "1" or "0".
	 */
	public JsonMessage banParticipant(String banId, boolean state) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		message.putValue("target", banId);
		message.putValue("type", "ban");
		message.putValue("state", state ? "1" : "0");
		return message;
	}
	
	public JsonMessage muteSpeaker(String target, boolean state) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		message.putValue("target", target);
		message.putValue("type", "mute_speaker");
		message.putValue("state", state ? "1" : "0");
		return message;
	}
	
	/**
	 * Same routing as microphoneCommand, but without the track_update field or its flag.
	 */
	public JsonMessage cameraCommand(String streamId, boolean state) {
		JsonMessage message = newRequest(direct ? "p2p" : "meetingcontrol");
		if (!direct) {
			message.putValue("mode", "direct");
			message.putValue("target", streamId);
			if (localUserId.equals(streamId)) {
				message.putValue("permission", "high");
			}
		}
		message.putValue("type", "camera");
		message.putValue("state", state ? "1" : "0");
		return message;
	}
	
	/**
     * return broadcast message for spotlight command or private message for sync spotlight command
     */
	public JsonMessage spotlight(boolean action, String victim, String target) {
		// A non-empty target switches the message to a private sync_spotlight that names both
		// victim and target. An empty target gives a broadcast spotlight whose value is the
		// victim. This mode overwrites the direct-mode routing from newRequest.
		JsonMessage message = newRequest("meeting");
		final String cmd = !TextUtils.isEmpty(target) ? "sync_spotlight" : "spotlight";
		message.putValue("mode", 
				TextUtils.isEmpty(target) ? "broadcast" : 
					"private");
		message.putValue("command", cmd);
		message.putValue("action", action ? "start" : 
			"stop");
		if (cmd.equals("spotlight")) {
			message.putValue("value", victim);
		} else {
			message.putValue("victim", victim);
			message.putValue("target", target);
		}
		
		return message;
	}
	
	public JsonMessage remoteGuidanceCommand(String cmd, String param, String target) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", cmd);
		if (!TextUtils.isEmpty(param)) {
			message.putValue("value", param);
		}
		// The four capture-photo progress commands skip the guidance target. They go privately to
		// the given target only in broadcast mode and only when target is non-empty. Every other
		// command goes to the guided user.
		if (!cmd.equals("capture_photo_ready") && 
				!cmd.equals("capture_photo_finished") &&
				!cmd.equals("cancel_capture_photo") &&
				!cmd.equals("countdown_capture_photo")) {
			addGuidanceTarget(message);
		} else if (!direct && !TextUtils.isEmpty(target)) {
			setPrivateTarget(message, target);
		}
		return message;
	}
	
	/**
	 * The frame url and video resolution travel with the freeze id so receivers can show the same
	 * frozen frame.
	 */
	public JsonMessage freezeStart(String freezeId, String url, String video) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "freeze");
		message.putValue("action", "start");
		message.putValue("freezeid", freezeId);
		message.putValue("file_url", url);
		message.putValue("resolution", video);
		return message;
	}
	
	/**
	 * report_state "1" is always sent together with the quality choice.
	 */
	public JsonMessage capturePhoto(boolean highQuality) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "capture_photo");
		message.putValue("value", highQuality ? "hq" : 
			"normal");
		message.putValue("report_state", "1");
		return addGuidanceTarget(message);
	}
	
	/**
	 * All four polling settings are passed through as given strings, in direct mode.
	 */
	public JsonMessage startPolling(String period, String count, String polling, String fixed) {
		JsonMessage message = newRequest("meetingpolling");
		message.putValue("mode", "direct");
		message.putValue("action", "start");
		message.putValue("period", period);
		message.putValue("count", count);
		message.putValue("fixed", fixed);
		message.putValue("polling", polling);
		return message;
	}
	
	/**
	 * The user whose role changes is written over "target", so direct mode's own target is
	 * replaced.
	 */
	public JsonMessage changeRole(String userId, String role) {
		JsonMessage message = newRequest("meeting");
		message.putValue("mode", "direct");
		message.putValue("command", "change_role");
		message.putValue("target", userId);
		message.putValue("role", role);
		return message;
	}
	
	public JsonMessage arAnnotateToggle(boolean state) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "ar_annotate");
		message.putValue("action", state ? "start" : 
			"stop");
		return message;
	}
	
	public JsonMessage changePolicy(int policy) {
		JsonMessage message = newRequest("meeting");
		message.putValue("mode", "direct");
		message.putValue("command", "change_policy");
		message.putValue("policy", String.valueOf(policy));
		return message;
	}
	
	public JsonMessage arCoreToggle(boolean state) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "ar_core");
		message.putValue("action", state ? "start" : 
			"stop");
		return message;
	}
	
	/**
	 * Routing stays the default from newRequest.
	 */
	public JsonMessage permissionChat(String action) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("command", "permission_chat");
		message.putValue("value", action);
		return message;
	}
	
	public JsonMessage freezeStop(String freezeId) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "freeze");
		message.putValue("action", "stop");
		message.putValue("freezeid", freezeId);
		return message;
	}
	
	public JsonMessage permissionChatWaitingRoom(String action) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("command", "permission_chat_waiting_room");
		message.putValue("value", action);
		return message;
	}
	
	public JsonMessage stopPolling() {
		JsonMessage message = newRequest("meetingpolling");
		message.putValue("mode", "direct");
		message.putValue("action", "stop");
		return message;
	}
	
	/**
	 * Like microphoneAllCommand, the flag is inverted: action true sends state "0".
	 */
	public JsonMessage disableAllCameras(boolean action, String whitelist) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		message.putValue("target", "all");
		if (!TextUtils.isEmpty(whitelist)) {
			message.putValue("exception", whitelist);
		}
		message.putValue("type", "camera");
		message.putValue("state", action ? "0" : "1");
		return message;
	}
	
	public JsonMessage switchCamera() {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "switch_camera");
		return addGuidanceTarget(message);
	}
	
	/**
	 * An update sends update_remote_guidance without the master flag; otherwise the value carries
	 * "1" for master or "0".
	 */
	public JsonMessage remoteGuidanceState(String victim, String guidanceId, boolean master, boolean update) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", update ? "update_remote_guidance" : 
			"remote_guidance");
		message.putValue("victim", victim);
		message.putValue("stream_id", guidanceId);
		if (!update) {
			message.putValue("value", master ? "1" : "0");
		}
		return message;
	}
	
	/**
	 * In broadcast mode it is sent privately to the victim; in direct mode it goes to the
	 * factory's peer.
	 */
	public JsonMessage syncChairman(String victim, JSONObject extra) {
		JsonMessage message = newRequest("meeting");
		if (!direct) {
			setPrivateTarget(message, victim);
		}
		message.putValue("command", "sync_chairman");
		message.putValue("chairman_extras", extra);
		return message;
	}
	
	/**
	 * The target time is sent as a decimal string, with default routing.
	 */
	public JsonMessage countdown(String victim, long target) {
		JsonMessage message = newRequest("meeting");
		message.putValue("victim", victim);
		message.putValue("command", "countdown");
		message.putValue("value", String.valueOf(target));
		return message;
	}
	
	/**
	 * Always sent privately to guidanceId. The extra object is added under the key extraName only
	 * when the name is non-empty and extra is non-null with at least one entry.
	 */
	public JsonMessage syncRemoteGuidance(String guidanceId, JSONObject free, String presentation,
			String extraName, JSONObject extra) {
		JsonMessage message = newRequest("remoteguidance");
		setPrivateTarget(message, guidanceId);
		message.putValue("command", "sync_remote_guidance");
		message.putValue("remote_guidance_session", free);
		if (!TextUtils.isEmpty(extraName) && extra != null && extra.length() > 0) {
			message.putValue(extraName, extra);
		}
		message.putValue("experts", presentation);
		return message;
	}
	
	/**
	 * userId serves as the message id passed to buildDrawCommand, so an empty userId gets a
	 * generated id.
	 */
	public JsonMessage arAnnotateDraw(String userId, DrawMessage draw) {
		JsonMessage message = buildDrawCommand(userId, "remoteguidance", draw);
		message.putValue("command", "ar_annotate");
		message.putValue("resolution", draw.resolution);
		if (!TextUtils.isEmpty(draw.type)) {
			message.putValue("type", draw.type);
		}
		return message;
	}

	/**
	 * accept is passed through unchanged as the state string.
	 */
	public JsonMessage waitingRoomCommand(String waitingRoomId, String accept) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		message.putValue("target", waitingRoomId);
		message.putValue("type", "waiting_room");
		message.putValue("state", accept);
		return message;
	}
	
	/**
	 * Same as arAnnotateDraw but tagged with the ar_core command.
	 */
	public JsonMessage arCoreDraw(String userId, DrawMessage draw) {
		JsonMessage message = buildDrawCommand(userId, "remoteguidance", draw);
		message.putValue("command", "ar_core");
		message.putValue("resolution", draw.resolution);
		if (!TextUtils.isEmpty(draw.type)) {
			message.putValue("type", draw.type);
		}
		return message;
	}
	
	/**
	 * The kick type string becomes "state", sent directly to kickId.
	 */
	public JsonMessage kickParticipant(String kickId, String type) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("mode", "direct");
		message.putValue("target", kickId);
		message.putValue("type", "kick");
		message.putValue("state", type);
		return message;
	}
	
	public JsonMessage waitingRoomMode(String state) {
		JsonMessage message = newRequest("meetingcontrol");
		message.putValue("command", "waiting_room_mode");
		message.putValue("value", state);
		return message;
	}

	/**
	 * Adds the freeze id so the drawing is attached to that frozen frame.
	 */
	public JsonMessage freezeDraw(String id, String freezeId, DrawMessage draw) {
		JsonMessage message = buildDrawCommand(id, "remoteguidance", draw);
		message.putValue("command", "freeze");
		message.putValue("freezeid", freezeId);
		if (!TextUtils.isEmpty(draw.type)) {
			message.putValue("type", draw.type);
		}
		return message;
	}
	
	/**
	 * Unlike drawtoolCommand, no private target is set, so routing stays the default.
	 */
	public JsonMessage drawtoolAction(String userId, String action, String shape) {
		JsonMessage message = newRequestWithId(userId, "screenshare");
		message.putValue("command", "drawtool");
		message.putValue("action", action);
		if (!TextUtils.isEmpty(shape)) {
			message.putValue("type", shape);
		}
		return message;
	}
	
	/**
	 * The drawing is always sent privately to peerId.
	 */
	public JsonMessage drawtoolDraw(String id, String peerId, DrawMessage draw) {
		JsonMessage message = buildDrawCommand(id, "screenshare", draw);
		message.putValue("command", "drawtool");
		setPrivateTarget(message, peerId);
		if (!TextUtils.isEmpty(draw.type)) {
			message.putValue("type", draw.type);
		}
		return message;
	}

	/**
	 * The zoom level is sent as a decimal string, privately to the guided user when broadcasting.
	 */
	public JsonMessage zoom(int value) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "zoom");
		message.putValue("value", String.valueOf(value));
		return addGuidanceTarget(message);
	}
	
	/**
	 * Unlike drawtoolDraw, it keeps default routing.
	 */
	public JsonMessage drawtoolShape(String id, DrawMessage draw) {
		JsonMessage message = buildDrawCommand(id, "screenshare", draw);
		message.putValue("command", "drawtool");
		if (!TextUtils.isEmpty(draw.type)) {
			message.putValue("type", draw.type);
		}
		return message;
	}

	/**
	 * Requires guidanceInfo to be set even in direct mode, because its stream id is always read.
	 */
	public JsonMessage zoomAdjust(String adjust) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "zoom");
		message.putValue("adjust", adjust);
		message.putValue("stream_id", guidanceInfo.getmStreamId());
		return addGuidanceTarget(message);
	}
	
	public JsonMessage focusModeCommand(boolean mode) {
		JsonMessage message = newRequest("remoteguidance");
		message.putValue("command", "focus_mode");
		message.putValue("value", mode ? "1" : "0");
		return addGuidanceTarget(message);
	}
	
	/**
	 * The streamId argument is not written; only the zoom value is sent, with default routing.
	 */
	public JsonMessage zoomUpdate(String streamId, String zoom) {
		JsonMessage message = newRequestWithId(null, "remoteguidance");
		message.putValue("command", "zoom_update");
		message.putValue("value", zoom);
		return message;
	}
}
