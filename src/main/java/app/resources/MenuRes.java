/*
 * Holds one menu resource id, assigned at class initialization rather than inlined as a
 * compile-time constant.
 */
package app.resources;

public abstract class MenuRes {
    public static final int crop_image_menu;

    static {
        crop_image_menu = 2131558401;
    }
}
