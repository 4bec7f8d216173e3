package com.selvovel.glxss.common.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Audio channel counts of a stream. */
@Retention(RetentionPolicy.SOURCE)
public @interface AudioChannelType {
    int MONO = 1;
    int STEREO = 2;
}
