/*
 * Maps names to int identifiers of text resources for action bar, menu shortcut, search, share and
 * crop screen labels. Most are constant variables, inlined by javac into the code that reads them
 * and usable as case labels. The last three are blank finals assigned in the static block. Reads
 * of those go through this class at run time and trigger its initialization, so changing them
 * doesn't require recompiling readers.
 */
package app.resources;

public abstract class StringRes {
    public static final int abc_action_bar_home_description = 2131886108;
    public static final int abc_action_bar_up_description = 2131886109;
    public static final int abc_action_menu_overflow_description = 2131886110;
    public static final int abc_action_mode_done = 2131886111;
    public static final int abc_activity_chooser_view_see_all = 2131886112;
    public static final int abc_activitychooserview_choose_application = 2131886113;
    public static final int abc_capital_off = 2131886114;
    public static final int abc_capital_on = 2131886115;
    public static final int abc_menu_alt_shortcut_label = 2131886116;
    public static final int abc_menu_ctrl_shortcut_label = 2131886117;
    public static final int abc_menu_delete_shortcut_label = 2131886118;
    public static final int abc_menu_enter_shortcut_label = 2131886119;
    public static final int abc_menu_function_shortcut_label = 2131886120;
    public static final int abc_menu_meta_shortcut_label = 2131886121;
    public static final int abc_menu_shift_shortcut_label = 2131886122;
    public static final int abc_menu_space_shortcut_label = 2131886123;
    public static final int abc_menu_sym_shortcut_label = 2131886124;
    public static final int abc_prepend_shortcut_label = 2131886125;
    public static final int abc_search_hint = 2131886126;
    public static final int abc_searchview_description_clear = 2131886127;
    public static final int abc_searchview_description_query = 2131886128;
    public static final int abc_searchview_description_search = 2131886129;
    public static final int abc_searchview_description_submit = 2131886130;
    public static final int abc_searchview_description_voice = 2131886131;
    public static final int abc_shareactionprovider_share_with = 2131886132;
    public static final int abc_shareactionprovider_share_with_application = 2131886133;
    public static final int abc_toolbar_collapse_description = 2131886134;
    public static final int search_menu_title = 2131887286;
    public static final int status_bar_notification_info_overflow = 2131887326;
    /**
     * Same names as the crop menu item ids in Id but different values: StringRes holds the labels
     * and Id the item ids. The compiler can't tell them apart, since both are int.
     */
    public static final int crop_image_menu_crop = 2131886328;
    public static final int crop_image_menu_rotate_left = 2131886332;
    public static final int crop_image_menu_rotate_right = 2131886333;
    public static final int crop_image_menu_flip_horizontally = 2131886330;
    public static final int crop_image_menu_flip_vertically = 2131886331;
    public static final int crop_image_menu_flip = 2131886329;
    /**
     * Each is assigned exactly once in the static block below; the compiler rejects the class if
     * one is missed.
     */
    public static final int crop_image_activity_no_permissions;
    public static final int crop_image_activity_title;
    public static final int pick_image_intent_chooser_title;

    static {
        crop_image_activity_no_permissions = 2131886326;
        crop_image_activity_title = 2131886327;
        pick_image_intent_chooser_title = 2131887092;
    }
}
