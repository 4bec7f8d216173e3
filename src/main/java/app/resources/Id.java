/*
 * Maps names to int identifiers, in the way Android resource id tables do, for action bar, search,
 * notification, crop screen and other view and menu elements. Most fields are constant variables:
 * javac copies their values into every class that reads them, and they can serve as switch case
 * labels. The ten fields declared without an initializer are set in the static block, so they are
 * not constants. Each read of those goes to this class at run time, initializing it first, and
 * they can't appear as case labels. Changing a constant value therefore needs every reader
 * recompiled, while changing a static-block value doesn't.
 */
package app.resources;

/**
 * Being abstract, the class can't be instantiated directly; every member is static and read
 * through the class name.
 */
public abstract class Id {
    public static final int action_bar = 2131296324;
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
    public static final int center = 2131296555;
    public static final int centerCrop = 2131296556;
    public static final int centerInside = 2131296558;
    public static final int checkbox = 2131296605;
    public static final int chronometer = 2131296612;
    public static final int content = 2131296666;
    public static final int contentPanel = 2131296667;
    public static final int custom = 2131296699;
    public static final int customPanel = 2131296700;
    public static final int decor_content_parent = 2131296714;
    public static final int default_activity_button = 2131296715;
    public static final int edit_query = 2131296761;
    public static final int end = 2131296797;
    public static final int expand_activities_button = 2131296812;
    public static final int expanded_menu = 2131296813;
    public static final int fitCenter = 2131296847;
    public static final int forever = 2131296859;
    public static final int group_divider = 2131296895;
    public static final int home = 2131296920;
    public static final int icon = 2131296936;
    public static final int icon_group = 2131296938;
    public static final int image = 2131296954;
    public static final int info = 2131297015;
    public static final int italic = 2131297024;
    public static final int left = 2131297100;
    public static final int line1 = 2131297104;
    public static final int line3 = 2131297106;
    public static final int listMode = 2131297110;
    public static final int list_item = 2131297111;
    public static final int message = 2131297208;
    public static final int multiply = 2131297254;
    public static final int none = 2131297277;
    public static final int normal = 2131297278;
    public static final int notification_background = 2131297280;
    public static final int notification_main_column = 2131297281;
    public static final int notification_main_column_container = 2131297282;
    public static final int off = 2131297283;
    public static final int on = 2131297284;
    public static final int onTouch = 2131297288;
    public static final int oval = 2131297293;
    public static final int parentPanel = 2131297309;
    public static final int progress_circular = 2131297373;
    public static final int progress_horizontal = 2131297374;
    public static final int radio = 2131297386;
    public static final int rectangle = 2131297400;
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
    public static final int split_action_bar = 2131297568;
    public static final int src_atop = 2131297573;
    public static final int src_in = 2131297574;
    public static final int src_over = 2131297575;
    public static final int start = 2131297577;
    public static final int submenuarrow = 2131297600;
    public static final int submit_area = 2131297601;
    public static final int tabMode = 2131297613;
    public static final int tag_transition_group = 2131297625;
    public static final int tag_unhandled_key_event_manager = 2131297626;
    public static final int tag_unhandled_key_listeners = 2131297627;
    public static final int text = 2131297634;
    public static final int text2 = 2131297635;
    public static final int textSpacerNoButtons = 2131297649;
    public static final int textSpacerNoTitle = 2131297650;
    public static final int time = 2131297673;
    public static final int title = 2131297678;
    public static final int titleDividerNoCustom = 2131297679;
    public static final int title_template = 2131297680;
    public static final int top = 2131297684;
    public static final int topPanel = 2131297686;
    public static final int uniform = 2131297858;
    public static final int up = 2131297861;
    public static final int wrap_content = 2131298020;

    /**
     * These are blank finals: Java requires each to be assigned exactly once in the static block
     * below, and rejects the class if one is missed or set twice.
     */
    public static final int ImageView_image;
    public static final int CropOverlayView;
    public static final int CropProgressBar;
    public static final int cropImageView;
    public static final int crop_image_menu_crop;
    public static final int crop_image_menu_rotate_left;
    public static final int crop_image_menu_rotate_right;
    public static final int crop_image_menu_flip_horizontally;
    public static final int crop_image_menu_flip_vertically;
    public static final int crop_image_menu_flip;

    static {
        // The assignments run once, when the class is first initialized. Their order differs from
        // the declarations, which is harmless because none reads another.
        CropOverlayView = 2131296260;
        CropProgressBar = 2131296261;
        ImageView_image = 2131296263;
        cropImageView = 2131296687;
        // These menu item ids share names with string ids in StringRes but hold different values.
        // Both are plain ints, so passing one where the other is expected still compiles.
        crop_image_menu_crop = 2131296688;
        crop_image_menu_flip = 2131296689;
        crop_image_menu_flip_horizontally = 2131296690;
        crop_image_menu_flip_vertically = 2131296691;
        crop_image_menu_rotate_left = 2131296692;
        crop_image_menu_rotate_right = 2131296693;
    }
}
