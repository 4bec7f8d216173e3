/*
 * Limits annotated audio profile ints to music mode 0 or talk mode 1, and the annotation is kept
 * only in class files.
 */
package com.selvovel.glass3.library.audio;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        AudioProfileMode.AUDIO_MUSIC_MODE,
        AudioProfileMode.AUDIO_TALK_MODE
})
@Retention(RetentionPolicy.CLASS)
public @interface AudioProfileMode {
    int AUDIO_MUSIC_MODE = 0;
    int AUDIO_TALK_MODE = 1;
}
