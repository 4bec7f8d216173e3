package app.binding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The participants sheet that call_meeting_video includes as sheetIncludeParticipant. Its layout
 * (sheet_participant) is the one CallTimerView binds, so binding it gives a CallTimerView.
 */
public final class SheetParticipantBinding {
    private SheetParticipantBinding() {
    }

    @NonNull
    public static CallTimerView bind(@NonNull View rootView) {
        return CallTimerView.bind(rootView);
    }
}
