package app.binding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * The speaker-setting sheet that call_meeting_video includes as sheetSpeakerSetting. Its layout
 * (audio_route) is the one AudioRouteBinding binds, as in call_audio.
 */
public final class SheetSpeakerSettingBinding {
    private SheetSpeakerSettingBinding() {
    }

    @NonNull
    public static AudioRouteBinding bind(@NonNull View rootView) {
        return AudioRouteBinding.bind(rootView);
    }
}
