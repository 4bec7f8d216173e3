/*
 * Holds the recording error codes and turns a code into a localized message.
 */
package com.selvovel.glass3.core.camera;

import android.content.Context;

import com.selvovel.glass3.core.R;
import com.selvovel.glass3.library.ResultCode;

public class RecordErrorCode {
    public static final int AUDIO_ENCODER_ERROR = -10602;
    public static final int MUXER_START_ERROR = -10603;
    public static final int OTHER_ERROR = -10605;
    public static final int RENDERER_ERROR = -10604;
    public static final int VIDEO_ENCODER_ERROR = -10601;

    public RecordErrorCode(int i) {
    }

    public static String getErrorMessage(Context context, int i) {
        // Checks -10604, -10603, -10602 and -10601 in turn, each mapped to its own string
        // resource; any other code, OTHER_ERROR (-10605) included, goes to
        // ResultCode.getErrorMessage. For example, -10602 yields the audio encoder error string.
        return i != -10604 ? i != -10603 ? i != -10602 ? i != -10601 ? ResultCode.getErrorMessage(context, i) : context.getString(R.string.selvovel_core_video_encoder_error) : context.getString(R.string.selvovel_core_audio_encoder_error) : context.getString(R.string.selvovel_core_muxer_start_error) : context.getString(R.string.selvovel_core_renderer_error);
    }
}
