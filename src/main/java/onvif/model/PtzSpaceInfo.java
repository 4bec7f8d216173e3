/*
 * Plain holder with public fields for one PTZ space: token, name, timeout text, pan/tilt, tilt,
 * zoom and speed ranges, and default vectors.
 */
package onvif.model;

import android.util.Range;

import javax.vecmath.Vector2f;

public class PtzSpaceInfo {
    public String token;
    public String name;
    public String timeout;
    public Range panTiltRange;
    public Range tiltRange;
    public Range zoomRange;
    public Range speedRange;
    public Vector2f defaultPanTilt;
    public Vector2f defaultZoom;
}
