package com.pelnerio.norlevan.mcu;

import android.os.Build;
import android.text.TextUtils;

import org.norlevan.ngn.model.ParticipantStreamInfo;
import org.norlevan.ngn.sip.AvCallSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for the list of stream to show.
 */
public class StreamInfoManager {
    /**
     * Optional; read into a local before use so a concurrent setLogger(null) cannot cause a null
     * dereference mid-call.
     */
    AvCallSession.CallLogWriter logger;
    /**
     * all normal stream info list
     */
    Map<String, ParticipantStreamInfo> normalStreams = new ConcurrentHashMap<>();
    /**
     * all small size stream info list
     */
    Map<String, ParticipantStreamInfo> smallStreams = new ConcurrentHashMap<>();


    /**
     * get list of active StreamInfo "STREAM"
     *
     * @param streamSize requested stream size
     * @param isHidden   whether hide video to less than NORMAL size
     * @return The active stream list
     */
    public List<String> getActiveStreamIds(int streamSize, boolean isHidden) {
        List<String> result = new ArrayList<>();
        // Map.forEach needs API 24; older devices iterate over a copy of the key set, and a stream
        // removed meanwhile yields a null value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            normalStreams.forEach((streamId, streamInfo) -> collectStreamId(isHidden, streamSize, result, streamId, streamInfo));
        } else {
            for (String streamId : new ArrayList<>(normalStreams.keySet())) {
                ParticipantStreamInfo streamInfo = normalStreams.get(streamId);
                if (streamInfo != null) {
                    collectStreamId(isHidden, streamSize, result, streamId, streamInfo);
                }
            }
        }
        AvCallSession.CallLogWriter logger = this.logger;
        if (logger != null) {
            logger.log("PSIM @getActiveStreamId streamSize = " + streamSize + " isHidden ? " + isHidden + " result = " + result + " mMapNormalStreamInfo = " + normalStreams.keySet() + " mMapSmallStreamInfo = " + smallStreams.keySet());
        }
        return result;
    }

    /**
     * Find the streamInfo
     */
    public ParticipantStreamInfo findStream(String participantId, String streamId) {
        // The small map is checked first; if missing, a normal-size entry is found or created, so
        // the result is never null.
        ParticipantStreamInfo result = getOrCreateStream(participantId, streamId, false, ParticipantStreamInfo.smallSize);
        if (result == null) {
            result = getOrCreateStream(participantId, streamId, true, ParticipantStreamInfo.normalSize);
        }
        return result;
    }

    /**
     * Get stream by name, else create it.
     *
     * @param participantId participantId
     * @param streamId      streamId, find it in map first
     * @param createNew     create new StreamInfo if not found
     * @param size          stream size
     * @return Return StreamInfo object if find in map or create_new = true, else return null
     */
    public ParticipantStreamInfo getOrCreateStream(String participantId, String streamId, boolean createNew, String size) {
        boolean isSmall = ParticipantStreamInfo.smallSize.equals(size);
        Map<String, ParticipantStreamInfo> dstMap = isSmall ? smallStreams : normalStreams;
        // find exists streamInfo
        ParticipantStreamInfo streamInfo = dstMap.get(streamId);
        if (streamInfo == null && createNew) {
            // not find, create one
            if (TextUtils.isEmpty(participantId)) {
                // Without a participant id, the part of the stream id before the first "_" is
                // used, e.g. "p12_cam" gives "p12"; an id with no "_" is used whole.
                participantId = streamId.contains("_") ? streamId.substring(0, streamId.indexOf("_")) : streamId;
            }

            streamInfo = ParticipantStreamInfo.create(participantId, streamId);
	        // A new entry starts in the destroyed state, so it counts as closed until real details
	        // are merged in.
	        streamInfo.closeReason = ParticipantStreamInfo.destroyedReason;
            // be careful! streamInfo.type is unknown here!
            streamInfo.setSize(size);
            // and save it to map for reuse next time.
            if (ParticipantStreamInfo.smallSize.equals(size)) {
                smallStreams.put(streamId, streamInfo);
            } else {
                normalStreams.put(streamId, streamInfo);
            }
        }
        return streamInfo;
    }

    /**
     * Add stream to normal list and small list
     *
     * @param newStreamInfo stream info,{@link ParticipantStreamInfo}
     */
    public void addStream(ParticipantStreamInfo newStreamInfo) {
        if (newStreamInfo.isSmall()) {
            mergeSmallStream(newStreamInfo);
        } else {
            mergeNormalStream(newStreamInfo);
        }
        AvCallSession.CallLogWriter logger = this.logger;
        if (logger != null) {
            logger.log("PSIM @getActiveStreamId mMapNormalStreamInfo = " + normalStreams.keySet() + " mMapSmallStreamInfo = " + smallStreams.keySet());
        }
    }

    /**
     * clear all cached normal and small streams manually
     */
    public void clearStreams() {
        smallStreams.clear();
        normalStreams.clear();
    }

    /**
     * remove a cached small stream
     *
     * @param streamId stream Id
     */
    public void removeSmallStream(String streamId) {
        smallStreams.remove(streamId);
    }

    /**
     * Set the writer used for debug logging
     *
     * @param logger log writer
     */
    public void setLogger(AvCallSession.CallLogWriter logger) {
        this.logger = logger;
    }

    /**
     * Set video being muted except whitelist
     *
     * @param mute    is muted
     * @param whiteId stream that should not be muted.
     */
    public void setStreamsMuted(boolean mute, String whiteId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            normalStreams.forEach((streamId, streamInfo) -> applyMuteState(whiteId, mute, streamId, streamInfo));
        } else {
            for (String streamId : new ArrayList<>(normalStreams.keySet())) {
                // whiteId must not be null, since equals is called on it.
                if (!whiteId.equals(streamId)) {
                    ParticipantStreamInfo streamInfo = normalStreams.get(streamId);
                    if (streamInfo != null && streamInfo.isOwnVideo() && !streamInfo.isClosed()) {
                        streamInfo.setVideoMuted(mute);
                    }
                }
            }
        }
    }

    /**
     * update small stream binding status
     */
    public void updateStreamState(ParticipantStreamInfo streamInfo, String sourceStreamId) {
        if (streamInfo.isSmall()) {
            // A small stream that is no longer own is dropped and its source is unlinked; an own
            // one is linked both ways with its source.
            if (!streamInfo.isOwnStream()) {
                // unbind the small stream from its source stream
                removeSmallStream(streamInfo.streamId);
                // findStream creates the source entry if needed, so info is never null.
                ParticipantStreamInfo info = findStream(streamInfo.participantId, sourceStreamId);
                info.setParentId("");
            } else {
                // bind the small stream and its source stream to each other
                streamInfo.setParentId(sourceStreamId);
                ParticipantStreamInfo info = findStream(streamInfo.participantId, sourceStreamId);
                info.setParentId(streamInfo.streamId);
            }
        } else if (streamInfo.isOwnVideo()) {
            if (!streamInfo.isOwnStream()) {
                streamInfo.setParentId("");
            }
        }
    }

    private void mergeNormalStream(ParticipantStreamInfo streamInfo) {

        ParticipantStreamInfo stored = getOrCreateStream(streamInfo.participantId, streamInfo.streamId, false, ParticipantStreamInfo.normalSize);
        if (stored == null) {
            normalStreams.put(streamInfo.streamId, streamInfo);
        } else {
            //Only update some parameters
            stored.updateDetails(streamInfo.streamType, streamInfo.size, streamInfo.state, "", "");
        }
    }

    private void mergeSmallStream(ParticipantStreamInfo streamInfo) {

        ParticipantStreamInfo stored = getOrCreateStream(streamInfo.participantId, streamInfo.streamId, false, ParticipantStreamInfo.smallSize);
        if (stored == null) {
            smallStreams.put(streamInfo.streamId, streamInfo);
            // Only a newly stored small stream gets bound to its parent.
            updateStreamState(streamInfo, streamInfo.parentId);

        } else {
            stored.updateDetails(streamInfo.streamType, streamInfo.size, streamInfo.state, "", "");
        }
    }

    // region Nested private methods

    private static void collectStreamId(boolean hidden, int streamSize, List<String> result, String streamId, ParticipantStreamInfo streamInfo) {
        if (streamInfo.isClosed() || (!streamInfo.isOwnStream() && hidden)) {
            return;
        }

        // For size 1 the parent id of a linked stream is reported instead of its own id; screen
        // shares are reported only through that path.
        if (streamSize == 1 && streamInfo.hasParentId()) {
            result.add(streamInfo.getParentId());

        } else if (!streamInfo.isScreenShare()) {
            result.add(streamId);
        }
    }

    private static void applyMuteState(String whiteId, boolean mute, String streamId, ParticipantStreamInfo streamInfo) {
        if (!whiteId.equals(streamId) && streamInfo.isOwnVideo() && !streamInfo.isClosed()) {
            streamInfo.setVideoMuted(mute);
        }
    }

    // endregion Nested private methods
}
