package com.selvovel.glass3.library.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The output pixel formats of a rendered camera stream. */
@Retention(RetentionPolicy.SOURCE)
public @interface YuvFormat {
    int I420 = 1;
    int NV12 = 2;
    int NV21 = 3;
    int YV12 = 4;
    int RGBA = 9;
}
