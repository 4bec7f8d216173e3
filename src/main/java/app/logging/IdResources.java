/*
 * Maps readable names to fixed int identifiers. They are public static final ints with constant
 * initializers, so they are compile-time constants: referencing classes inline the values, and a
 * changed value only reaches them when they are recompiled. Being constant expressions, they can
 * also serve as switch case labels.
 */
package app.logging;

public abstract class IdResources {
    /**
     * RelativeLayout1 holds the smallest value in the table.
     */
    public static final int RelativeLayout1 = 2131296266;
    public static final int accessibility_action_clickable_span = 2131296283;

    /**
     * The custom action names run in text order (0, 1, 10 through 19, 2, 20 through 29, 3, 30, 31,
     * 4 through 9), and their values rise by one along that order, giving 32 consecutive values.
     */
    public static final int accessibility_custom_action_0 = 2131296284;
    public static final int accessibility_custom_action_1 = 2131296285;
    public static final int accessibility_custom_action_10 = 2131296286;
    public static final int accessibility_custom_action_11 = 2131296287;
    public static final int accessibility_custom_action_12 = 2131296288;
    public static final int accessibility_custom_action_13 = 2131296289;
    public static final int accessibility_custom_action_14 = 2131296290;
    public static final int accessibility_custom_action_15 = 2131296291;
    public static final int accessibility_custom_action_16 = 2131296292;
    public static final int accessibility_custom_action_17 = 2131296293;
    public static final int accessibility_custom_action_18 = 2131296294;
    public static final int accessibility_custom_action_19 = 2131296295;

    /**
     * Example of that order: _19 is 2131296295 and _2 follows at 2131296296, because "2" sorts
     * after "19" as text.
     */
    public static final int accessibility_custom_action_2 = 2131296296;
    public static final int accessibility_custom_action_20 = 2131296297;
    public static final int accessibility_custom_action_21 = 2131296298;
    public static final int accessibility_custom_action_22 = 2131296299;
    public static final int accessibility_custom_action_23 = 2131296300;
    public static final int accessibility_custom_action_24 = 2131296301;
    public static final int accessibility_custom_action_25 = 2131296302;
    public static final int accessibility_custom_action_26 = 2131296303;
    public static final int accessibility_custom_action_27 = 2131296304;
    public static final int accessibility_custom_action_28 = 2131296305;
    public static final int accessibility_custom_action_29 = 2131296306;

    public static final int accessibility_custom_action_3 = 2131296307;
    public static final int accessibility_custom_action_30 = 2131296308;
    public static final int accessibility_custom_action_31 = 2131296309;
    public static final int accessibility_custom_action_4 = 2131296310;
    public static final int accessibility_custom_action_5 = 2131296311;
    public static final int accessibility_custom_action_6 = 2131296312;
    public static final int accessibility_custom_action_7 = 2131296313;
    public static final int accessibility_custom_action_8 = 2131296314;
    public static final int accessibility_custom_action_9 = 2131296315;
    public static final int action0 = 2131296318;
    public static final int action_bar = 2131296324;

    /**
     * Neighbouring names need not have neighbouring values; action_bar_title is 2131296330 and
     * action_container jumps to 2131296334.
     */
    public static final int action_bar_activity_content = 2131296325;
    public static final int action_bar_container = 2131296326;
    public static final int action_bar_root = 2131296327;
    public static final int action_bar_spinner = 2131296328;
    public static final int action_bar_subtitle = 2131296329;
    public static final int action_bar_title = 2131296330;
    public static final int action_container = 2131296334;
    public static final int action_context_bar = 2131296335;
    public static final int action_divider = 2131296336;
    public static final int action_image = 2131296342;
    public static final int action_menu_divider = 2131296345;
    public static final int action_menu_presenter = 2131296346;
    public static final int action_mode_bar = 2131296347;
    public static final int action_mode_bar_stub = 2131296348;
    public static final int action_mode_close_button = 2131296349;
    public static final int action_text = 2131296355;

    public static final int actions = 2131296365;
    public static final int activity_chooser_view_content = 2131296366;
    public static final int add = 2131296367;
    public static final int alertTitle = 2131296372;
    public static final int async = 2131296389;
    public static final int blocking = 2131296413;
    public static final int bottom = 2131296418;
    public static final int buttonPanel = 2131296505;
    public static final int cancel_action = 2131296516;
    public static final int checkbox = 2131296605;
    public static final int checked = 2131296606;
    public static final int chronometer = 2131296612;
    public static final int content = 2131296666;
    public static final int contentPanel = 2131296667;
    public static final int custom = 2131296699;
    public static final int customPanel = 2131296700;
    public static final int decor_content_parent = 2131296714;
    public static final int default_activity_button = 2131296715;
    public static final int edit_query = 2131296761;
    public static final int edit_text_id = 2131296762;
    public static final int end = 2131296797;
    public static final int end_padder = 2131296799;
    public static final int expand_activities_button = 2131296812;
    public static final int expanded_menu = 2131296813;
    public static final int forever = 2131296859;
    public static final int fragment_container_view_tag = 2131296862;
    /**
     * This value is larger than group_divider on the next line, so the table is not in ascending
     * value order at this point and no code should rely on that order.
     */
    public static final int img_glass_fov = 2131296978;
    public static final int group_divider = 2131296895;

    public static final int hide_ime_id = 2131296916;
    public static final int home = 2131296920;

    public static final int icon = 2131296936;
    public static final int icon_group = 2131296938;

    /**
     * These ids belong to the views the selvovel screens use.
     */
    public static final int id_selvovel_lcd_connected_status = 2131296943;

    /**
     * This is one above id_selvovel_lcd_connected_status, so the two selvovel constants are
     * consecutive.
     */
    public static final int id_selvovel_platform_render_view = 2131296944;

    public static final int image = 2131296954;
    public static final int info = 2131297015;
    public static final int italic = 2131297024;

    /**
     * lcd_framelayout and left take consecutive values, 2131297099 and 2131297100.
     */
    public static final int lcd_framelayout = 2131297099;

    public static final int left = 2131297100;

    /**
     * line1 and line3 differ by two; no constant here holds 2131297105.
     */
    public static final int line1 = 2131297104;
    public static final int line3 = 2131297106;

    public static final int listMode = 2131297110;
    public static final int list_item = 2131297111;

    public static final int media_actions = 2131297180;
    public static final int message = 2131297208;

    public static final int multiply = 2131297254;
    public static final int none = 2131297277;
    public static final int normal = 2131297278;

    /**
     * The three notification constants are consecutive, 2131297280 to 2131297282, and off and on
     * continue that run at 2131297283 and 2131297284.
     */
    public static final int notification_background = 2131297280;
    public static final int notification_main_column = 2131297281;
    public static final int notification_main_column_container = 2131297282;

    public static final int off = 2131297283;
    public static final int on = 2131297284;

    public static final int parentPanel = 2131297309;
    public static final int progress_circular = 2131297373;
    public static final int progress_horizontal = 2131297374;

    public static final int radio = 2131297386;
    public static final int report_drawn = 2131297408;
    public static final int right = 2131297413;
    public static final int right_icon = 2131297416;
    public static final int right_side = 2131297417;
    public static final int screen = 2131297463;
    public static final int scrollIndicatorDown = 2131297487;
    public static final int scrollIndicatorUp = 2131297488;
    public static final int scrollView = 2131297489;
    public static final int search_badge = 2131297492;
    public static final int search_bar = 2131297493;
    public static final int search_button = 2131297494;
    public static final int search_close_btn = 2131297496;
    public static final int search_edit_frame = 2131297497;
    public static final int search_go_btn = 2131297499;
    public static final int search_mag_icon = 2131297500;
    public static final int search_plate = 2131297502;
    public static final int search_src_text = 2131297503;
    public static final int search_voice_btn = 2131297505;
    public static final int select_dialog_listview = 2131297512;
    public static final int shortcut = 2131297535;
    public static final int spacer = 2131297555;
    public static final int special_effects_controller_view_tag = 2131297556;
    public static final int split_action_bar = 2131297568;
    /**
     * src_atop, src_in and src_over hold three consecutive values.
     */
    public static final int src_atop = 2131297573;
    public static final int src_in = 2131297574;
    public static final int src_over = 2131297575;
    public static final int start = 2131297577;
    public static final int status_bar_latest_event_content = 2131297591;
    public static final int submenuarrow = 2131297600;
    public static final int submit_area = 2131297601;
    public static final int tabMode = 2131297613;
    /**
     * The tag_ constants from here through tag_window_insets_animation_callback run without a gap,
     * 2131297616 to 2131297628.
     */
    public static final int tag_accessibility_actions = 2131297616;
    public static final int tag_accessibility_clickable_spans = 2131297617;
    public static final int tag_accessibility_heading = 2131297618;
    public static final int tag_accessibility_pane_title = 2131297619;
    public static final int tag_on_apply_window_listener = 2131297620;
    public static final int tag_on_receive_content_listener = 2131297621;
    public static final int tag_on_receive_content_mime_types = 2131297622;
    public static final int tag_screen_reader_focusable = 2131297623;
    public static final int tag_state_description = 2131297624;

    public static final int tag_transition_group = 2131297625;
    public static final int tag_unhandled_key_event_manager = 2131297626;
    public static final int tag_unhandled_key_listeners = 2131297627;
    public static final int tag_window_insets_animation_callback = 2131297628;
    public static final int text = 2131297634;
    /**
     * text2 is one above text.
     */
    public static final int text2 = 2131297635;
    public static final int textSpacerNoButtons = 2131297649;
    public static final int textSpacerNoTitle = 2131297650;
    public static final int time = 2131297673;
    public static final int title = 2131297678;
    public static final int titleDividerNoCustom = 2131297679;
    public static final int title_template = 2131297680;
    public static final int top = 2131297684;
    public static final int topPanel = 2131297686;
    /**
     * The three tv_glass constants are consecutive, 2131297837 to 2131297839.
     */
    public static final int tv_glass_fps = 2131297837;
    public static final int tv_glass_recordTime = 2131297838;
    public static final int tv_glass_resolution = 2131297839;
    public static final int unchecked = 2131297857;
    public static final int uniform = 2131297858;
    public static final int up = 2131297861;
    /**
     * The four view_tree constants are consecutive, 2131298006 to 2131298009.
     */
    public static final int view_tree_lifecycle_owner = 2131298006;
    public static final int view_tree_on_back_pressed_dispatcher_owner = 2131298007;
    public static final int view_tree_saved_state_registry_owner = 2131298008;
    public static final int view_tree_view_model_store_owner = 2131298009;
    public static final int visible_removing_fragment_view_tag = 2131298012;
    /**
     * wrap_content holds the largest value in the table.
     */
    public static final int wrap_content = 2131298020;
}
