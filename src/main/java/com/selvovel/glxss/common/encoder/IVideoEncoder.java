/*
 * Declares a video encoder interface whose single method reports whether a frame will soon be
 * available.
 */
package com.selvovel.glxss.common.encoder;

public interface IVideoEncoder {

    boolean frameAvailableSoon();
}
