/*
 * Declares an empty interface for audio encoders, with no methods.
 */
package com.selvovel.glxss.common.encoder;

public interface IAudioEncoder {
}
