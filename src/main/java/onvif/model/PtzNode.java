/*
 * Holds one PTZ node's capabilities: its token, the value ranges of the absolute, relative,
 * continuous and speed spaces for pan/tilt and zoom, and whether a home position is supported.
 * Setters fill it in. Only the continuous-velocity ranges and the two vectors can be read back,
 * and describe renders the token, ranges and home flag as text.
 */
package onvif.model;

import android.util.Range;

import javax.vecmath.Vector2f;

public final class PtzNode {
    private String token;
    /**
     * Every range field is null until its setter runs, and describe then prints it as null.
     */
    private android.util.Range relativePanTiltTranslationSpaceYRange;
    private android.util.Range relativeZoomTranslationSpaceXRange;
    private android.util.Range continuousPanTiltVelocitySpaceXRange;
    private android.util.Range continuousPanTiltVelocitySpaceYRange;
    private android.util.Range continuousZoomVelocitySpaceXRange;
    private android.util.Range panTiltSpeedSpaceXRange;
    private android.util.Range zoomSpeedSpaceXRange;
    private boolean homeSupported = false;
    /**
     * Both vectors start at (0, 0), and no setter replaces them.
     */
    private Vector2f panTiltVector = new Vector2f(0.0f, 0.0f);
    private Vector2f zoomVector = new Vector2f(0.0f, 0.0f);
    private android.util.Range absolutePanTiltPositionSpaceXRange;


    private android.util.Range absolutePanTiltPositionSpaceYRange;
    private android.util.Range absoluteZoomPositionSpaceXRange;
    private android.util.Range relativePanTiltTranslationSpaceXRange;


    /**
     * Returns the stored range reference, null if never set.
     */
    public final android.util.Range getContinuousPanTiltVelocitySpaceXRange() {
        return this.continuousPanTiltVelocitySpaceXRange;
    }


    public final android.util.Range getContinuousPanTiltVelocitySpaceYRange() {
        return this.continuousPanTiltVelocitySpaceYRange;
    }

    public final android.util.Range getContinuousZoomVelocitySpaceXRange() {
        return this.continuousZoomVelocitySpaceXRange;
    }


    /**
     * Returns the field itself, so a caller that changes the vector changes the node's own vector.
     */
    public final Vector2f getPanTiltVector() {
        return this.panTiltVector;
    }


    public final Vector2f getZoomVector() {
        return this.zoomVector;
    }

    /**
     * One line per field, each range rendered by its toString or as null; the two vectors are left
     * out.
     */
    public final String describe() {
        return "PTZNode token = " + this.token + "\n absolutePanTiltPositionSpaceXRange = " + this.absolutePanTiltPositionSpaceXRange + " \n absolutePanTiltPositionSpaceYRange = " + this.absolutePanTiltPositionSpaceYRange + " \n absoluteZoomPositionSpaceXRange = " + this.absoluteZoomPositionSpaceXRange + " \n relativePanTiltTranslationSpaceXRange = " + this.relativePanTiltTranslationSpaceXRange + " \n relativePanTiltTranslationSpaceYRange = " + this.relativePanTiltTranslationSpaceYRange + " \n relativeZoomTranslationSpaceXRange = " + this.relativeZoomTranslationSpaceXRange + " \n continuousPanTiltVelocitySpaceXRange = " + this.continuousPanTiltVelocitySpaceXRange + " \n continuousPanTiltVelocitySpaceYRange = " + this.continuousPanTiltVelocitySpaceYRange + " \n continuousZoomVelocitySpaceXRange = " + this.continuousZoomVelocitySpaceXRange + " \n panTiltSpeedSpaceXRange = " + this.panTiltSpeedSpaceXRange + " \n zoomSpeedSpaceXRange = " + this.zoomSpeedSpaceXRange + " \n isHomeSupported = " + this.homeSupported + " ";
    }


    /**
     * Each setter stores the range reference as given, with no check on its bounds.
     */
    public final void setAbsolutePanTiltPositionSpaceXRange(android.util.Range range) {
        this.absolutePanTiltPositionSpaceXRange = range;
    }


    public final void setAbsolutePanTiltPositionSpaceYRange(android.util.Range range) {
        this.absolutePanTiltPositionSpaceYRange = range;
    }


    public final void setAbsoluteZoomPositionSpaceXRange(android.util.Range range) {
        this.absoluteZoomPositionSpaceXRange = range;
    }


    /**
     * Of all the ranges, only the three continuous-velocity ones have getters.
     */
    public final void setContinuousPanTiltVelocitySpaceXRange(android.util.Range range) {
        this.continuousPanTiltVelocitySpaceXRange = range;
    }


    public final void setContinuousPanTiltVelocitySpaceYRange(android.util.Range range) {
        this.continuousPanTiltVelocitySpaceYRange = range;
    }


    public final void setContinuousZoomVelocitySpaceXRange(android.util.Range range) {
        this.continuousZoomVelocitySpaceXRange = range;
    }


    /**
     * Defaults to false until set.
     */
    public final void setHomeSupported(boolean homeSupported) {
        this.homeSupported = homeSupported;
    }


    public final void setPanTiltSpeedSpaceXRange(android.util.Range range) {
        this.panTiltSpeedSpaceXRange = range;
    }


    public final void setRelativePanTiltTranslationSpaceXRange(android.util.Range range) {
        this.relativePanTiltTranslationSpaceXRange = range;
    }


    public final void setRelativePanTiltTranslationSpaceYRange(android.util.Range range) {
        this.relativePanTiltTranslationSpaceYRange = range;
    }


    public final void setRelativeZoomTranslationSpaceXRange(android.util.Range range) {
        this.relativeZoomTranslationSpaceXRange = range;
    }


    /**
     * The token heads the first line of describe.
     */
    public final void setToken(String token) {
        this.token = token;
    }


    public final void setZoomSpeedSpaceXRange(android.util.Range range) {
        this.zoomSpeedSpaceXRange = range;
    }
}
