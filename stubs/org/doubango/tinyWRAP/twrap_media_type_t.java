// Stand-in for the doubango engine's media type enum (org.doubango.tinyWRAP, not served). The SIP stand-in marks
// audio calls twrap_media_audio and audio/video calls twrap_media_audiovideo; the app also names the others.
package org.doubango.tinyWRAP;

public enum twrap_media_type_t {
    twrap_media_audio,
    twrap_media_video,
    twrap_media_audiovideo,
    twrap_media_audio_video
}
