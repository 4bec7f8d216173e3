package app.logging;

import com.pelnerio.facepro.R;

/**
 * Drawable resource ids of the field-of-view buttons that the glasses view shows (ZenraVo).
 */
public abstract class FovButtonIds {
    public static final int btn_fov_20x2x = R.drawable.btn_fov_20x2x;
    public static final int btn_fov_15x2x = R.drawable.btn_fov_15x2x;
    public static final int btn_fov_10x2x = R.drawable.btn_fov_10x2x;
}
