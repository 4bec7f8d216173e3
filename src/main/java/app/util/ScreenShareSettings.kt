/*
 * Keeps screen-share options in a JSONObject loaded lazily from the session store's
 * SCREENSHARE_SETTING string and cached for the process. Getters read keys with fallback defaults:
 * 30 fps, sample buffer 256, video size 720, and prefer-quality false. Each setter updates the
 * cached object, then writes the whole JSON back as one string.
 */
package app.util

import org.json.JSONObject

object ScreenShareSettings {

    private const val SAMPLE_BUFFER_KEY = "key_sample_buffer"
    private const val PREFER_VIDEO_QUALITY_KEY = "key_prefer_video_quality"
    private const val PREFER_VIDEO_QUALITY_DEFAULT = false
    private const val VIDEO_SIZE_KEY = "key_video_size"
    private const val FRAME_RATE_KEY = "key_frame_rate"

    /**
     * Filled on the first getSettings call; the setters go through getSettings so it is loaded
     * before use.
     */
    private lateinit var screenShareSettings: JSONObject

    @JvmStatic
    val frameRate
        get() = getSettings().optInt(FRAME_RATE_KEY, 30)

    @JvmStatic
    val sampleBuffer
        get() = getSettings().optLong(SAMPLE_BUFFER_KEY, 256L)

    @JvmStatic
    fun getSettings(): JSONObject {
        // Later calls return the cached object, so changes written to the store by other code are
        // not picked up.
        if (::screenShareSettings.isInitialized) {
            return screenShareSettings
        }
        // A null, empty or blank stored value starts a fresh object, so every getter returns its
        // default. Malformed text makes JSONObject throw JSONException here.
        val stored = app.engine.SessionManager.getStore().getString("SCREENSHARE_SETTING", "")
        screenShareSettings = if (stored.isNullOrBlank())
            JSONObject()
        else
            JSONObject(stored)
        return screenShareSettings
    }

    @JvmStatic
    val videoSize
        get() = getSettings().optInt(VIDEO_SIZE_KEY, 720)

    @JvmStatic
    val isPreferVideoQuality
        get() = getSettings().optBoolean(PREFER_VIDEO_QUALITY_KEY, PREFER_VIDEO_QUALITY_DEFAULT)

    @JvmStatic
    fun setFrameRate(frameRate: Int) {
        getSettings().put(FRAME_RATE_KEY, frameRate)
        saveSettings()
    }

    @JvmStatic
    fun setPreferVideoQuality(preferVideoQuality: Boolean) {
        getSettings().put(PREFER_VIDEO_QUALITY_KEY, preferVideoQuality)
        saveSettings()
    }

    @JvmStatic
    fun setSampleBuffer(sampleBuffer: Long) {
        getSettings().put(SAMPLE_BUFFER_KEY, sampleBuffer)
        saveSettings()
    }

    private fun saveSettings() {
        app.engine.SessionManager.getStore().putString("SCREENSHARE_SETTING", screenShareSettings.toString(), true)
    }

    @JvmStatic
    fun setVideoSize(videoSize: Int) {
        getSettings().put(VIDEO_SIZE_KEY, videoSize)
        saveSettings()
    }
}
