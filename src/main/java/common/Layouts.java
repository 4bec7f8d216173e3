package common;

import com.pelnerio.facepro.R;

/**
 * Layout resource ids used by name outside the app's own packages.
 */
public abstract class Layouts {
    /** The view a glasses camera stream is rendered into (SelvoVelCameraHandler). */
    public static final int fragment_camera_render = R.layout.fragment_camera_render;
}
