/*
 * Swaps each remote participant's stream id for its relative stream id whenever the layout handler
 * reports a new active video stream count, carrying any displayed renderer over to the new id. All
 * of the work runs while holding the lock on the joined-member list. The first pass walks a
 * snapshot of the paging ids and appends relative ids to the paging list, and the second pass
 * rewrites joined-member entries in place. Then the new count is recorded on the meeting manager,
 * paging is refreshed if the paging list did not shrink, and the MCU client is refreshed.
 */
package com.pelnerio.norlevan.screen;

import android.text.TextUtils;

import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.MeetingLayoutHandler;

import org.norlevan.ngn.model.ParticipantStreamInfo;

import debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

class ActiveStreamSizeListener implements MeetingLayoutHandler.IndexListener{
    final ScreenGroupCallListener owner;

    ActiveStreamSizeListener(ScreenGroupCallListener owner) {
        this.owner=owner;
    }

    @Override
    public void onIndexChanged(int streamSize) {
        DebugLog.log(ScreenGroupCall.getCallSession(owner.screen).getLogger(), "SGC @onUpdateActiveStreamSize streamSize = "+streamSize+" listMemberIdHasJoined = "+ScreenGroupCall.getJoinedMemberIds(owner.screen)+" mPagingIds = "+ScreenGroupCall.getPagingIds(owner.screen));
        // Locks the joined-member list object itself, so the in-place set calls in the second loop
        // cannot interleave with any other block that locks the same list.
        synchronized (ScreenGroupCall.getJoinedMemberIds(owner.screen)) {
            boolean hasScreenDisplay = owner.screen.isScreenDisplayed();
            // Iterating a copy lets the loop append relative ids to the live paging list without
            // modifying the collection being walked. The copy's size is also the baseline for the
            // refresh check at the end.
            final List<String> temp = new ArrayList<String>();
            temp.addAll(ScreenGroupCall.getPagingIds(owner.screen));
            for (String streamId : temp) {
                if (streamId.equals(ScreenGroupCall.getLocalStreamId(owner.screen))) {
                    continue;
                }

                ParticipantStreamInfo stream = ScreenGroupCall.getMcuClient(owner.screen).getStream(streamId);
                // Audio-only streams are always skipped. With a count of 1, primary streams are
                // left alone; with 0, non-primary streams are. For example, count 1 with a primary
                // stream skips it, while count 0 with that same stream processes it. Counts of 2
                // or more skip nothing by role.
                if (stream.isAudioOnly()
                        || streamSize == 1 && stream.isPrimary()
                        || streamSize == 0 && !stream.isPrimary()) {
                    continue;
                }

                String relativeId = stream.getRelativeStreamId();
                // A stream without a relative id cannot be switched, so it is logged and left
                // under its current id.
                if (TextUtils.isEmpty(relativeId)) {
                    DebugLog.log(ScreenGroupCall.getCallSession(owner.screen).getLogger(), "SGC @onUpdateActiveStreamSize #1 RELATIVE STREAM IS NULL streamId = "+streamId);
                    continue;
                }

                if (hasScreenDisplay && ScreenGroupCall.isStreamDisplayed(owner.screen,streamId)){
                    VideoViewRenderer streamRenderer=ScreenGroupCall.getStreamRenderer(owner.screen,streamId);
                    ScreenGroupCall.attachRenderer(owner.screen,relativeId,streamRenderer);
                    // The relative id is appended and the original id is not removed here, so the
                    // paging list grows by one for each displayed stream handled.
                    ScreenGroupCall.getPagingIds(owner.screen).add(relativeId);
                    ScreenGroupCall.updatePagingRenderer(owner.screen,relativeId,streamRenderer);
                }
            }

            // An index loop is used because the body replaces entries via set(i, ...). That call
            // does not change the list size.
            for (int i = 0; i < ScreenGroupCall.getJoinedMemberIds(owner.screen).size(); i++) {
                final String streamId = ScreenGroupCall.getJoinedMemberIds(owner.screen).get(i);
                if (streamId.equals(ScreenGroupCall.getLocalStreamId(owner.screen))) {
                    continue;
                }

                ParticipantStreamInfo stream = ScreenGroupCall.getMcuClient(owner.screen).getStream(streamId);
                if (stream.isAudioOnly()
                        || streamSize == 1 && stream.isPrimary()
                        || streamSize == 0 && !stream.isPrimary()) {
                    continue;
                }

                String relativeId = stream.getRelativeStreamId();
                if (TextUtils.isEmpty(relativeId)) {
                    DebugLog.log(ScreenGroupCall.getCallSession(owner.screen).getLogger(), "SGC @onUpdateActiveStreamSize #3 RELATIVE STREAM IS NULL streamId = "+streamId);
                    continue;
                }

                if (hasScreenDisplay && ScreenGroupCall.isStreamDisplayed(owner.screen,streamId)){
                    VideoViewRenderer streamRenderer=ScreenGroupCall.getStreamRenderer(owner.screen,streamId);
                    ScreenGroupCall.attachRenderer(owner.screen,relativeId,streamRenderer);
                }
                // The entry is rewritten even when the stream is not displayed, so the joined list
                // always moves to relative ids for every non-skipped stream.
                ScreenGroupCall.getJoinedMemberIds(owner.screen).set(i, relativeId);
            }
            DebugLog.log(ScreenGroupCall.getCallSession(owner.screen).getLogger(), "SGC @onUpdateActiveStreamSize DONE listMemberIdHasJoined = "+ScreenGroupCall.getJoinedMemberIds(owner.screen));
            ScreenGroupCall.getMeetingManager(owner.screen).setVideoStreamSize(streamSize);
            // Display state is read again here rather than reusing hasScreenDisplay. Paging is
            // refreshed only when the live paging list is at least as long as the snapshot taken
            // before the first loop.
            if (owner.screen.isScreenDisplayed() && temp.size()<=ScreenGroupCall.getPagingIds(owner.screen).size())
                ScreenGroupCall.refreshPaging(owner.screen,ScreenGroupCall.getPagingIds(owner.screen));

            ScreenGroupCall.getMcuClient(owner.screen).refresh();
        }
    }
}
