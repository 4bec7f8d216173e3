/*
 * Declares four integer display stream format codes, 0 to 3. The constructor ignores its argument
 * and keeps no state.
 */
package com.selvovel.glass3.library.lcd;

public class DisplayStreamFormat {

    public final static int DISPLAY_STREAM_FORMAT_YV12_1080P = 0;
    public final static int DISPLAY_STREAM_FORMAT_720P = 1;
    public final static int DISPLAY_STREAM_FORMAT_480P = 2;
    public final static int DISPLAY_STREAM_FORMAT_640X400 = 3;

    public DisplayStreamFormat(int displayFormat)
    {


    }
}
