package app.binding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The meeting-information sheet that call_meeting_video includes as sheetIncludeMeetingInfo. Its
 * layout (meeting_info_panel) is the one MeetingInfoPanelBinding binds.
 */
public final class SheetMeetingInfoBinding {
    private SheetMeetingInfoBinding() {
    }

    @NonNull
    public static MeetingInfoPanelBinding bind(@NonNull View rootView) {
        return MeetingInfoPanelBinding.bind(rootView);
    }
}
