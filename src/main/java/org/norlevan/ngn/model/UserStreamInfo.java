/*
 * Describes one media stream of a call: where it comes from (the factories use source 1 default, 2
 * screencast, 3 camera, 4 external), whether it is sent or received, its ids, its audio and video
 * flags and its encoder settings. The factory methods set the source and flags, and callers then
 * adjust the public fields and ids. The two static methods turn a collection of these into a JSON
 * string holding a "streams" array with one "encoder" entry per stream. Neither serializer changes
 * the objects it reads.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoCapturer;

public class UserStreamInfo {

	/**
	 * The source code is fixed at construction and only read back through the is... checks. The
	 * direction is 1 for send and 2 for receive.
	 */
	private int source = 1;
	private int direction = 1;
	private String streamId = "";
	private String relatedStreamId = "";
	public boolean videoOn;
	public boolean audioOn;

	/**
	 * Encoder settings that callers may set directly. Only bitrateMultiplier and videoCodec are
	 * read by the serializers here.
	 */
	public int sizeId = 11;
	public float bitrateMultiplier = 1.0f;
	public String videoCodec = "any";


	public VideoCapturer capturer;

	/**
	 * The stream id comes from the current time in milliseconds, so two infos built in the same
	 * millisecond get the same id unless setStreamId replaces one.
	 */
	private UserStreamInfo(int source, boolean isSend) {
		streamId = String.valueOf(System.currentTimeMillis());
		this.source = source;
		this.direction = isSend ? 1 : 2;
	}

	/**
	 * Builds {"streams":[...]} from only the streams that have audio or video on. An entry gets
	 * video_codec only when video is on and audio_codec only when audio is on.
	 */
	public  static String toEncoderJsonEnabled(Collection<UserStreamInfo> infos, boolean isPublisher) {

		try {
			JSONObject mainObj = new JSONObject();
			JSONArray streams = new JSONArray();

			UserStreamInfo userStreamInfo;
			JSONObject streamObj;
			for (Iterator i = infos.iterator(); i.hasNext(); ) {

				userStreamInfo = (UserStreamInfo) i.next();
				streamObj = new JSONObject();

				// streams with neither video nor audio are left out
				if (!userStreamInfo.videoOn && !userStreamInfo.audioOn) {
					continue;
				}

				streamObj.put("stream_id", userStreamInfo.getStreamId());
				if (!TextUtils.isEmpty(userStreamInfo.getRelatedStreamId())) {
					// The key is only written when a related id is set, so an empty related id
					// leaves it out of the entry.
					streamObj.put("relative_streams_id", userStreamInfo.getRelatedStreamId());
				}

				streamObj.put("type", "encoder");
				// The flag is sent as the text "1" or "0", not as a JSON boolean.
				streamObj.put("is_screencast", userStreamInfo.isScreencast() ? "1" : "0");

				if (userStreamInfo.videoOn) {
					// A screencast always gets H264, whatever videoCodec holds. Any other source
					// uses its own videoCodec, which defaults to "any".
					String codec = userStreamInfo.isScreencast() ? "H264" : userStreamInfo.videoCodec;
					streamObj.put("video_codec", codec);
				}
				if (userStreamInfo.audioOn) {
					streamObj.put("audio_codec", "OPUS");
				}
				// The float is sent as text, so the default 1.0f becomes "1.0".
				streamObj.put("video_bitrate_multiplier_id", String.valueOf(userStreamInfo.bitrateMultiplier));
				streams.put(streamObj);
			}

			mainObj.put("streams", streams);
			return mainObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null only when a JSONException was thrown while building the string.
		return null;
	}

	/**
	 * Unlike toEncoderJsonEnabled, this never writes video_codec and never skips a stream.
	 */
	public  static String toEncoderJson(Collection<UserStreamInfo> infos, boolean isPublisher) {

		try {
			JSONObject mainObj = new JSONObject();
			JSONArray streams = new JSONArray();

			UserStreamInfo userStreamInfo;
			JSONObject streamObj;
			// The loop's update clause appends streamObj after each body runs, so every stream is
			// added, including ones with both flags off. A screencast with audio gives stream_id,
			// type "encoder", is_screencast "1", audio_codec "OPUS" and
			// video_bitrate_multiplier_id "1.0".
			for (Iterator i = infos.iterator(); i.hasNext(); streams.put(streamObj)) {

				userStreamInfo = (UserStreamInfo) i.next();
				streamObj = new JSONObject();
				streamObj.put("stream_id", userStreamInfo.getStreamId());
				if (!TextUtils.isEmpty(userStreamInfo.getRelatedStreamId())) {
					streamObj.put("relative_streams_id", userStreamInfo.getRelatedStreamId());
				}

				streamObj.put("type", "encoder");
				streamObj.put("is_screencast", userStreamInfo.isScreencast() ? "1" : "0");

				if (userStreamInfo.audioOn) {
					streamObj.put("audio_codec", "OPUS");
				}
				streamObj.put("video_bitrate_multiplier_id", String.valueOf(userStreamInfo.bitrateMultiplier));
			}

			mainObj.put("streams", streams);
			return mainObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static UserStreamInfo createDefault(boolean isSend) {
		return new UserStreamInfo(1, isSend);
	}

	public static UserStreamInfo createCameraVideo(boolean isSend) {
		UserStreamInfo userStreamInfo = new UserStreamInfo(3, isSend);
		userStreamInfo.videoOn = true;
		return userStreamInfo;
	}

	public static UserStreamInfo createExternalVideo(boolean isSend) {
		UserStreamInfo userStreamInfo = new UserStreamInfo(4, isSend);
		userStreamInfo.videoOn = true;
		return userStreamInfo;
	}

	public static UserStreamInfo createScreencastWithAudio(boolean isSend) {
		UserStreamInfo userStreamInfo = new UserStreamInfo(2, isSend);
		userStreamInfo.videoOn = true;
		userStreamInfo.audioOn = true;
		return userStreamInfo;
	}

	public String getRelatedStreamId() {
		return relatedStreamId;
	}

	public String getStreamId() {
		return streamId;
	}

	/**
	 * Returns the same value as getStreamId; there is no separate session id.
	 */
	public String getSessionId() {
		return streamId;
	}

	public boolean isSend() {
		return direction == 1;
	}

	public boolean isSourceDefault() {
		return this.source == 1;
	}

	public boolean isSourceCustom() {
		return this.source == 4;
	}

	public boolean isScreencast() {
		return this.source == 2;
	}

	public boolean isSourceThree() {
		return source == 3;
	}

	public boolean isReceive() {
		return direction == 2;
	}

	public void setCapturer(VideoCapturer capturer) {
		this.capturer = capturer;
	}

	public void setRelatedStreamId(String relatedStreamId) {
		this.relatedStreamId = relatedStreamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public String toString() {
		// The related id appears as pId only when it is non-empty. The "type" field prints the raw
		// direction number, 1 or 2.
		return "UserStreamInfo{source=" + this.source + ", type=" + this.direction + ", sid=\'" + this.streamId + '\'' + (TextUtils.isEmpty(this.relatedStreamId) ? "" : ", pId=\'" +
				this.relatedStreamId + '\'') + ", isVideoOn=" + this.videoOn + ", isAudioOn=" + this.audioOn + '}';
	}

}
