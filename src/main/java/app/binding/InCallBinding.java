/*
 * Wraps an inflated in-call screen layout. The constructor has the data-binding library's
 * mapBindings collect 108 views into an array, found by layout tag or by the ids in sViewsWithIds;
 * it hands typed views and nested bindings to InCallBindingBase and keeps the remaining TextViews
 * itself. Values reach it through setVariable or the typed setters, which store the value, set a
 * bit in mDirtyFlags and request a rebind. executeBindings later takes and clears those bits under
 * the object lock. It then pushes text, rotation and visibility into the views, touching only the
 * groups whose bits were set, while invalidateAll marks everything for the first full pass.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.pelnerio.facepro.R;

/**
 * Bits of mDirtyFlags as used below: 0x1 secondary text, 0x2 text, 0x8 integer, 0x10 full
 * invalidation. Bits 0x20 to 0x400 are added inside executeBindings to record which branch of the
 * visibility checks was taken.
 */
public class InCallBinding extends InCallBindingBase {

    /**
     * No included layouts are registered here, so mapBindings finds the roots of nested layouts
     * only through the ids in sViewsWithIds. Their bindings are created afterwards with each
     * type's static bind.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps a view id to its slot in the bindings array, and mapBindings stores the view carrying
     * that id at that index. Each number must match the index the constructor reads: R.id.hsv
     * lands in slot 100, which the constructor casts to HorizontalScrollView.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots 49, 50 and 59 to 62 hold the roots of included layouts, which the constructor
        // turns into nested bindings rather than plain views.
        sViewsWithIds.put(R.id.view_bg_audio_meeting, 49);
        sViewsWithIds.put(R.id.view_education, 50);
        sViewsWithIds.put(R.id.viewWaitingRoomAlert, 59);
        sViewsWithIds.put(R.id.sheetIncludeParticipant, 60);
        sViewsWithIds.put(R.id.sheetIncludeMeetingInfo, 61);
        sViewsWithIds.put(R.id.sheetSpeakerSetting, 62);
        sViewsWithIds.put(R.id.screenshareTextureView, 63);
        sViewsWithIds.put(R.id.textureview, 64);
        sViewsWithIds.put(R.id.contact_item_avatar, 65);
        sViewsWithIds.put(R.id.contact_item_name, 66);
        sViewsWithIds.put(R.id.external_camera_view, 67);
        sViewsWithIds.put(R.id.ll_camera_view, 68);
        sViewsWithIds.put(R.id.incall_video_remote, 69);
        sViewsWithIds.put(R.id.delete_local_renderer, 70);
        sViewsWithIds.put(R.id.tv_x_speaking, 71);
        sViewsWithIds.put(R.id.incall_video_control, 72);
        sViewsWithIds.put(R.id.top_control, 73);
        sViewsWithIds.put(R.id.showLocalPreview, 74);
        sViewsWithIds.put(R.id.ivNavigationLeftLandScape, 75);
        sViewsWithIds.put(R.id.ivNavigationRightLandScape, 76);
        sViewsWithIds.put(R.id.incall_control_chat_view, 77);
        sViewsWithIds.put(R.id.incall_control_chat, 78);
        sViewsWithIds.put(R.id.incall_tv_unseen_message, 79);
        sViewsWithIds.put(R.id.incall_stop_controlling, 80);
        sViewsWithIds.put(R.id.incall_external_camera, 81);
        sViewsWithIds.put(R.id.incall_external_camera_lock, 82);
        sViewsWithIds.put(R.id.incall_control_invite, 83);
        sViewsWithIds.put(R.id.lnMainControl, 84);
        sViewsWithIds.put(R.id.panelNavigation, 85);
        sViewsWithIds.put(R.id.ivNavigationLeft, 86);
        sViewsWithIds.put(R.id.ivNavigationRight, 87);
        sViewsWithIds.put(R.id.parent_incall_control_microphone, 88);
        sViewsWithIds.put(R.id.bg_incall_control_microphone, 89);
        sViewsWithIds.put(R.id.incall_control_microphone, 90);
        sViewsWithIds.put(R.id.incall_control_microphone_lock, 91);
        sViewsWithIds.put(R.id.parent_incall_control_video, 92);
        sViewsWithIds.put(R.id.incall_control_video, 93);
        sViewsWithIds.put(R.id.incall_control_video_lock, 94);
        sViewsWithIds.put(R.id.incall_video_control_more, 95);
        sViewsWithIds.put(R.id.ptzMenuLocal, 96);
        sViewsWithIds.put(R.id.moreContent, 97);
        sViewsWithIds.put(R.id.remoteGuidanceMenu, 98);
        sViewsWithIds.put(R.id.lvPaging, 99);
        sViewsWithIds.put(R.id.hsv, 100);
        // This id comes from the navigation-ui library's R class rather than the app's own, and
        // the view carrying it fills slot 101, read as a LinearLayout.
        sViewsWithIds.put(androidx.navigation.ui.R.id.container, 101);
        sViewsWithIds.put(R.id.verticalContainer, 102);
        sViewsWithIds.put(R.id.vgCountdownTimer, 103);
        sViewsWithIds.put(R.id.tvCountDownTimer, 104);
        sViewsWithIds.put(R.id.timerProgressBar, 105);
        sViewsWithIds.put(R.id.requestingPollVideo, 106);
        sViewsWithIds.put(R.id.tvConnectState, 107);
    }
    /**
     * Starts with every bit set, and the constructor's invalidateAll overwrites it with 0x10
     * before any binding runs. Any nonzero value makes hasPendingBindings report true.
     */
    private long mDirtyFlags = -1;
    // views
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    /**
     * TextViews from slots 3 to 45 that all receive the same text and rotation. mboundView45 is
     * the only one whose visibility the secondary text also drives.
     */
    private final android.widget.TextView mboundView10;
    private final android.widget.TextView mboundView11;
    private final android.widget.TextView mboundView12;
    private final android.widget.TextView mboundView13;
    private final android.widget.TextView mboundView14;
    private final android.widget.TextView mboundView15;
    private final android.widget.TextView mboundView16;
    private final android.widget.TextView mboundView17;
    private final android.widget.TextView mboundView18;
    private final android.widget.TextView mboundView19;
    private final android.widget.TextView mboundView20;
    private final android.widget.TextView mboundView21;
    private final android.widget.TextView mboundView22;
    private final android.widget.TextView mboundView23;
    private final android.widget.TextView mboundView24;
    private final android.widget.TextView mboundView25;
    private final android.widget.TextView mboundView26;
    private final android.widget.TextView mboundView27;
    private final android.widget.TextView mboundView28;
    private final android.widget.TextView mboundView29;
    private final android.widget.TextView mboundView3;
    private final android.widget.TextView mboundView30;
    private final android.widget.TextView mboundView31;
    private final android.widget.TextView mboundView32;
    private final android.widget.TextView mboundView33;
    private final android.widget.TextView mboundView34;
    private final android.widget.TextView mboundView35;
    private final android.widget.TextView mboundView36;
    private final android.widget.TextView mboundView37;
    private final android.widget.TextView mboundView38;
    private final android.widget.TextView mboundView39;
    private final android.widget.TextView mboundView4;
    private final android.widget.TextView mboundView40;
    private final android.widget.TextView mboundView41;
    private final android.widget.TextView mboundView42;
    private final android.widget.TextView mboundView43;
    private final android.widget.TextView mboundView44;
    private final android.widget.TextView mboundView45;
    /**
     * Bindings for the included layouts in slots 51 to 58. Each stays null when its slot is empty,
     * and executeBindings never writes to them.
     */
    private final ControlPanelBinding mboundView51;
    private final ControlRowBinding mboundView54;
    private final ControlBarBinding mboundView52;
    private final ControlStripBinding mboundView53;
    private final ControlMenuBinding mboundView55;
    /**
     * Plain container that is used only to clear its binding tag in the constructor.
     */
    private final android.widget.LinearLayout mboundView48;
    private final LocalZoomBinding mboundView56;
    private final ControlToolsBinding mboundView57;
    private final ControlShortcutsBinding mboundView58;
    private final android.widget.TextView mboundView5;
    private final android.widget.TextView mboundView6;
    private final android.widget.TextView mboundView7;
    private final android.widget.TextView mboundView8;
    private final android.widget.TextView mboundView9;

    /**
     * Maps the inflated hierarchy once and forwards the array to the private constructor, so the
     * array exists before super runs.
     */
    public InCallBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 108 is the array length, and the highest index read below is 107.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 108, sIncludes, sViewsWithIds));
    }

    /**
     * Reads the bindings array by fixed index. A slot holding another type than its cast throws
     * ClassCastException, and a plain view field whose slot is null fails with
     * NullPointerException at its setTag call.
     */
    private InCallBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 tells the base class that this binding observes no local fields, which matches
        // onFieldChange returning false. Nested bindings are built only for non-null slots, so
        // those base fields can be null.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[89]
            , (com.pelnerio.norlevan.customview.RoundedImageView) bindings[65]
            , (android.widget.TextView) bindings[66]
            , (android.widget.LinearLayout) bindings[101]
            , (android.widget.ImageView) bindings[70]
            , (com.serenegiant.usb.widget.UVCCameraTextureView) bindings[67]
            , (android.widget.HorizontalScrollView) bindings[100]
            , (android.widget.ImageView) bindings[78]
            , (android.widget.RelativeLayout) bindings[77]
            , (android.widget.ImageView) bindings[83]
            , (com.pelnerio.norlevan.customview.ButtonMicrophone) bindings[90]
            , (android.widget.ImageView) bindings[91]
            , (android.widget.ImageView) bindings[93]
            , (android.widget.ImageView) bindings[94]
            , (android.widget.ImageView) bindings[81]
            , (android.widget.ImageView) bindings[82]
            , (android.widget.LinearLayout) bindings[47]
            , (android.widget.ImageView) bindings[80]
            , (android.widget.TextView) bindings[79]
            , (android.widget.RelativeLayout) bindings[72]
            , (android.widget.LinearLayout) bindings[46]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[95]
            , (android.widget.RelativeLayout) bindings[69]
            , (android.widget.ImageView) bindings[86]
            , (android.widget.ImageView) bindings[75]
            , (android.widget.ImageView) bindings[87]
            , (android.widget.ImageView) bindings[76]
            , (com.selvovel.glxss.common.ui.CameraTextureView) bindings[68]
            , (com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu) bindings[84]
            , (android.widget.LinearLayout) bindings[99]
            , (android.widget.LinearLayout) bindings[97]
            , (android.widget.RelativeLayout) bindings[85]
            , (android.widget.RelativeLayout) bindings[88]
            , (android.widget.RelativeLayout) bindings[92]
            , (com.pelnerio.norlevan.customview.PTZMenu) bindings[96]
            , (com.pelnerio.norlevan.customview.RemoteGuidanceMenu) bindings[98]
            , (android.widget.LinearLayout) bindings[106]
            , (android.view.TextureView) bindings[63]
            , bindings[61] != null ? SheetMeetingInfoBinding.bind((View) bindings[61]) : null
            , bindings[60] != null ? SheetParticipantBinding.bind((View) bindings[60]) : null
            , bindings[62] != null ? SheetSpeakerSettingBinding.bind((View) bindings[62]) : null
            , (android.widget.ImageView) bindings[74]
            , (com.google.ar.sceneform.ArSceneView) bindings[64]
            , (android.widget.ProgressBar) bindings[105]
            , (android.widget.RelativeLayout) bindings[73]
            , (android.widget.TextView) bindings[107]
            , (android.widget.TextView) bindings[104]
            , (android.widget.TextView) bindings[71]
            , (android.widget.LinearLayout) bindings[102]
            , (android.widget.FrameLayout) bindings[103]
            , (android.widget.RelativeLayout) bindings[1]
            , bindings[49] != null ? MeetingInfoBinding.bind((View) bindings[49]) : null
            , bindings[50] != null ? DualVideoBinding.bind((View) bindings[50]) : null
            , bindings[59] != null ? AttendeeReminderBinding.bind((View) bindings[59]) : null
            , (android.widget.LinearLayout) bindings[2]
            );
        // Clearing these tags removes the markers that mapBindings matched on, so the binding tag
        // does not stay on the view once mapping is done.
        this.recordParent.setTag(null);
        this.moreParent.setTag(null);
        // The root CoordinatorLayout sits in slot 0, and its tag is cleared like the others.
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (android.widget.TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (android.widget.TextView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.TextView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = (android.widget.TextView) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (android.widget.TextView) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (android.widget.TextView) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView16 = (android.widget.TextView) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView17 = (android.widget.TextView) bindings[17];
        this.mboundView17.setTag(null);
        this.mboundView18 = (android.widget.TextView) bindings[18];
        this.mboundView18.setTag(null);
        this.mboundView19 = (android.widget.TextView) bindings[19];
        this.mboundView19.setTag(null);
        this.mboundView20 = (android.widget.TextView) bindings[20];
        this.mboundView20.setTag(null);
        this.mboundView21 = (android.widget.TextView) bindings[21];
        this.mboundView21.setTag(null);
        this.mboundView22 = (android.widget.TextView) bindings[22];
        this.mboundView22.setTag(null);
        this.mboundView23 = (android.widget.TextView) bindings[23];
        this.mboundView23.setTag(null);
        this.mboundView24 = (android.widget.TextView) bindings[24];
        this.mboundView24.setTag(null);
        this.mboundView25 = (android.widget.TextView) bindings[25];
        this.mboundView25.setTag(null);
        this.mboundView26 = (android.widget.TextView) bindings[26];
        this.mboundView26.setTag(null);
        this.mboundView27 = (android.widget.TextView) bindings[27];
        this.mboundView27.setTag(null);
        this.mboundView28 = (android.widget.TextView) bindings[28];
        this.mboundView28.setTag(null);
        this.mboundView29 = (android.widget.TextView) bindings[29];
        this.mboundView29.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView30 = (android.widget.TextView) bindings[30];
        this.mboundView30.setTag(null);
        this.mboundView31 = (android.widget.TextView) bindings[31];
        this.mboundView31.setTag(null);
        this.mboundView32 = (android.widget.TextView) bindings[32];
        this.mboundView32.setTag(null);
        this.mboundView33 = (android.widget.TextView) bindings[33];
        this.mboundView33.setTag(null);
        this.mboundView34 = (android.widget.TextView) bindings[34];
        this.mboundView34.setTag(null);
        this.mboundView35 = (android.widget.TextView) bindings[35];
        this.mboundView35.setTag(null);
        this.mboundView36 = (android.widget.TextView) bindings[36];
        this.mboundView36.setTag(null);
        this.mboundView37 = (android.widget.TextView) bindings[37];
        this.mboundView37.setTag(null);
        this.mboundView38 = (android.widget.TextView) bindings[38];
        this.mboundView38.setTag(null);
        this.mboundView39 = (android.widget.TextView) bindings[39];
        this.mboundView39.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView40 = (android.widget.TextView) bindings[40];
        this.mboundView40.setTag(null);
        this.mboundView41 = (android.widget.TextView) bindings[41];
        this.mboundView41.setTag(null);
        this.mboundView42 = (android.widget.TextView) bindings[42];
        this.mboundView42.setTag(null);
        this.mboundView43 = (android.widget.TextView) bindings[43];
        this.mboundView43.setTag(null);
        this.mboundView44 = (android.widget.TextView) bindings[44];
        this.mboundView44.setTag(null);
        this.mboundView45 = (android.widget.TextView) bindings[45];
        this.mboundView45.setTag(null);
        // A nested binding is built only when its slot is filled, and no tag is cleared for it
        // here.
        this.mboundView51 = bindings[51] != null ? ControlPanelBinding.bind((View) bindings[51]) : null;
        this.mboundView54 = bindings[54] != null ? ControlRowBinding.bind((View) bindings[54]) : null;
        this.mboundView52 = bindings[52] != null ? ControlBarBinding.bind((View) bindings[52]) : null;
        this.mboundView53 = bindings[53] != null ? ControlStripBinding.bind((View) bindings[53]) : null;
        this.mboundView55 = bindings[55] != null ? ControlMenuBinding.bind((View) bindings[55]) : null;
        this.mboundView48 = (android.widget.LinearLayout) bindings[48];
        this.mboundView48.setTag(null);
        this.mboundView56 = bindings[56] != null ? LocalZoomBinding.bind((View) bindings[56]) : null;
        this.mboundView57 = bindings[57] != null ? ControlToolsBinding.bind((View) bindings[57]) : null;
        this.mboundView58 = bindings[58] != null ? ControlShortcutsBinding.bind((View) bindings[58]) : null;
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.TextView) bindings[9];
        this.mboundView9.setTag(null);
        // These two base fields come from slots 1 and 2 of the array passed to super, and they get
        // the same tag clearing.
        this.fullscreenParent.setTag(null);
        this.rootControls.setTag(null);
        // Stores this binding on the root view so that it can be looked up from the view later,
        // for example through DataBindingUtil.getBinding.
        setRootTag(root);
        // Schedules the first full bind. Without it the TextViews would show none of the variables
        // until a setter is called.
        invalidateAll();
    }

    /**
     * Replaces the flags instead of OR-ing them, setting 0x10. Every mask in executeBindings
     * (0x11, 0x12 and 0x18) includes that bit, so the next pass recomputes all text, rotation and
     * visibility.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        // Runs outside the lock, so the scheduling call never holds the monitor that the setters
        // need.
        requestRebind();
    }

    /**
     * True while any bit is set, which is between a setter or invalidateAll and the next
     * executeBindings, since that method zeroes the word.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a value by numeric id to its typed setter, and a value of the wrong type throws
     * ClassCastException. Unknown ids change nothing and return false. For example,
     * setVariable(13, "Host") sets the text and returns true, while setVariable(7, x) returns
     * false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (14 == variableId) {
            setSecondaryTextValue((java.lang.String) variable);
        }
        else if (13 == variableId) {
            setTextValue((java.lang.String) variable);
        }
        else if (12 == variableId) {
            setBooleanValue((java.lang.Boolean) variable);
        }
        else if (9 == variableId) {
            setIntegerValue((java.lang.Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the rotation source, sets bit 0x8 and notifies with id 9, the same id setVariable
     * uses. executeBindings reads it under mask 0x18.
     */
    @Override
    public void setIntegerValue(@Nullable Integer IntegerValue) {
        this.mIntegerValue = IntegerValue;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        // Listeners hear about the change before the view update is requested, and requestRebind
        // schedules executeBindings instead of running it at once.
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    @Override
    public void setBooleanValue(@Nullable Boolean BooleanValue) {
        this.mBooleanValue = BooleanValue;
    }
    /**
     * Sets bit 0x2, so the next pass rewrites all 43 TextViews. Visibility (mask 0x11) and
     * rotation (mask 0x18) are skipped unless their own bits are also set.
     */
    @Override
    public void setTextValue(@Nullable String TextValue) {
        this.mTextValue = TextValue;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    /**
     * Sets bit 0x1, which drives both visibility results in executeBindings, where the string is
     * compared against "ski", "simple" and "tile".
     */
    @Override
    public void setSecondaryTextValue(@Nullable String SecondaryTextValue) {
        this.mSecondaryTextValue = SecondaryTextValue;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    /**
     * No observable fields are registered, because the base constructor got 0, so there is no
     * field change to react to.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Copies and zeroes the flags under the lock, then works only on the copy. A setter called
     * during the pass sets fresh bits for the next pass instead of being lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Field values are read once into locals, so every view in this pass sees the same value.
        java.lang.String secondaryTextValue = mSecondaryTextValue;
        java.lang.String textValue = mTextValue;
        java.lang.Integer integerValue = mIntegerValue;
        // These defaults stand for View.VISIBLE (0) and zero rotation. Each one is applied only
        // under the same mask that computes it.
        int skiOrTileVisibility = 0;
        boolean secondaryTextValueIsSki = false;
        boolean secondaryTextValueIsTile = false;
        int simpleVisibility = 0;
        int integerValueInt0 = 0;

        // For the secondary text, "ski" skips the tile check and gives rootControls VISIBLE with
        // mboundView45 GONE. "simple" gives mboundView45 VISIBLE with rootControls GONE. null
        // leaves every check false and hides both views.
        if ((dirtyFlags & 0x11L) != 0) {
            boolean secondaryTextValueIsSimple = false;
            if (secondaryTextValue != null) {
                secondaryTextValueIsSki = secondaryTextValue.equals("ski");
                secondaryTextValueIsSimple = secondaryTextValue.equals("simple");
            }
            // Bits added here go only into the local copy, because mDirtyFlags was already zeroed.
            // They steer the rest of this pass and never carry into the next one.
            if (secondaryTextValueIsSki) {
                dirtyFlags |= 0x100L;
            } else {
                // 0x80 makes the "tile" check below run
                dirtyFlags |= 0x80L;
            }
            // The "simple" check is separate from the ski or tile outcome. No single string can
            // satisfy both, so mboundView45 and rootControls are never visible together.
            dirtyFlags |= secondaryTextValueIsSimple ? 0x400L : 0x200L;
            simpleVisibility = secondaryTextValueIsSimple ? View.VISIBLE : View.GONE;
        }
        // A null Integer leaves the rotation at 0, so clearing the value resets every TextView to
        // upright instead of failing on unboxing. A value of 90 rotates each one by 90 degrees.
        if ((dirtyFlags & 0x18L) != 0) {
            if (integerValue != null) {
                integerValueInt0 = integerValue;
            }
        }
        // The tile comparison also needs a non-null string. With null, the tile result stays
        // false.
        if ((dirtyFlags & 0x80L) != 0 && secondaryTextValue != null) {
            secondaryTextValueIsTile = secondaryTextValue.equals("tile");
        }
        if ((dirtyFlags & 0x11L) != 0) {
            // Either "ski" or "tile" shows rootControls. With "ski" the ternary returns true
            // without reading the tile result, which is never computed on that path.
            boolean skiOrTile = secondaryTextValueIsSki ? true : secondaryTextValueIsTile;
            dirtyFlags |= skiOrTile ? 0x40L : 0x20L;
            skiOrTileVisibility = skiOrTile ? View.VISIBLE : View.GONE;
        }
        // Runs for a text change or a full invalidation, giving all 43 TextViews the same
        // textValue, including null.
        if ((dirtyFlags & 0x12L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView10, textValue);
            TextViewBindingAdapter.setText(this.mboundView11, textValue);
            TextViewBindingAdapter.setText(this.mboundView12, textValue);
            TextViewBindingAdapter.setText(this.mboundView13, textValue);
            TextViewBindingAdapter.setText(this.mboundView14, textValue);
            TextViewBindingAdapter.setText(this.mboundView15, textValue);
            TextViewBindingAdapter.setText(this.mboundView16, textValue);
            TextViewBindingAdapter.setText(this.mboundView17, textValue);
            TextViewBindingAdapter.setText(this.mboundView18, textValue);
            TextViewBindingAdapter.setText(this.mboundView19, textValue);
            TextViewBindingAdapter.setText(this.mboundView20, textValue);
            TextViewBindingAdapter.setText(this.mboundView21, textValue);
            TextViewBindingAdapter.setText(this.mboundView22, textValue);
            TextViewBindingAdapter.setText(this.mboundView23, textValue);
            TextViewBindingAdapter.setText(this.mboundView24, textValue);
            TextViewBindingAdapter.setText(this.mboundView25, textValue);
            TextViewBindingAdapter.setText(this.mboundView26, textValue);
            TextViewBindingAdapter.setText(this.mboundView27, textValue);
            TextViewBindingAdapter.setText(this.mboundView28, textValue);
            TextViewBindingAdapter.setText(this.mboundView29, textValue);
            TextViewBindingAdapter.setText(this.mboundView3, textValue);
            TextViewBindingAdapter.setText(this.mboundView30, textValue);
            TextViewBindingAdapter.setText(this.mboundView31, textValue);
            TextViewBindingAdapter.setText(this.mboundView32, textValue);
            TextViewBindingAdapter.setText(this.mboundView33, textValue);
            TextViewBindingAdapter.setText(this.mboundView34, textValue);
            TextViewBindingAdapter.setText(this.mboundView35, textValue);
            TextViewBindingAdapter.setText(this.mboundView36, textValue);
            TextViewBindingAdapter.setText(this.mboundView37, textValue);
            TextViewBindingAdapter.setText(this.mboundView38, textValue);
            TextViewBindingAdapter.setText(this.mboundView39, textValue);
            TextViewBindingAdapter.setText(this.mboundView4, textValue);
            TextViewBindingAdapter.setText(this.mboundView40, textValue);
            TextViewBindingAdapter.setText(this.mboundView41, textValue);
            TextViewBindingAdapter.setText(this.mboundView42, textValue);
            TextViewBindingAdapter.setText(this.mboundView43, textValue);
            TextViewBindingAdapter.setText(this.mboundView44, textValue);
            TextViewBindingAdapter.setText(this.mboundView45, textValue);
            TextViewBindingAdapter.setText(this.mboundView5, textValue);
            TextViewBindingAdapter.setText(this.mboundView6, textValue);
            TextViewBindingAdapter.setText(this.mboundView7, textValue);
            TextViewBindingAdapter.setText(this.mboundView8, textValue);
            TextViewBindingAdapter.setText(this.mboundView9, textValue);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            // View.setRotation is available from API level 11, so this check guards it. Below that
            // level, the integer has no visible effect.
            if(getBuildSdkInt() >= 11) {

                this.mboundView10.setRotation(integerValueInt0);
                this.mboundView11.setRotation(integerValueInt0);
                this.mboundView12.setRotation(integerValueInt0);
                this.mboundView13.setRotation(integerValueInt0);
                this.mboundView14.setRotation(integerValueInt0);
                this.mboundView15.setRotation(integerValueInt0);
                this.mboundView16.setRotation(integerValueInt0);
                this.mboundView17.setRotation(integerValueInt0);
                this.mboundView18.setRotation(integerValueInt0);
                this.mboundView19.setRotation(integerValueInt0);
                this.mboundView20.setRotation(integerValueInt0);
                this.mboundView21.setRotation(integerValueInt0);
                this.mboundView22.setRotation(integerValueInt0);
                this.mboundView23.setRotation(integerValueInt0);
                this.mboundView24.setRotation(integerValueInt0);
                this.mboundView25.setRotation(integerValueInt0);
                this.mboundView26.setRotation(integerValueInt0);
                this.mboundView27.setRotation(integerValueInt0);
                this.mboundView28.setRotation(integerValueInt0);
                this.mboundView29.setRotation(integerValueInt0);
                this.mboundView3.setRotation(integerValueInt0);
                this.mboundView30.setRotation(integerValueInt0);
                this.mboundView31.setRotation(integerValueInt0);
                this.mboundView32.setRotation(integerValueInt0);
                this.mboundView33.setRotation(integerValueInt0);
                this.mboundView34.setRotation(integerValueInt0);
                this.mboundView35.setRotation(integerValueInt0);
                this.mboundView36.setRotation(integerValueInt0);
                this.mboundView37.setRotation(integerValueInt0);
                this.mboundView38.setRotation(integerValueInt0);
                this.mboundView39.setRotation(integerValueInt0);
                this.mboundView4.setRotation(integerValueInt0);
                this.mboundView40.setRotation(integerValueInt0);
                this.mboundView41.setRotation(integerValueInt0);
                this.mboundView42.setRotation(integerValueInt0);
                this.mboundView43.setRotation(integerValueInt0);
                this.mboundView44.setRotation(integerValueInt0);
                this.mboundView45.setRotation(integerValueInt0);
                this.mboundView5.setRotation(integerValueInt0);
                this.mboundView6.setRotation(integerValueInt0);
                this.mboundView7.setRotation(integerValueInt0);
                this.mboundView8.setRotation(integerValueInt0);
                this.mboundView9.setRotation(integerValueInt0);
            }
        }
        // Visibility is applied last and only under the secondary-text mask. A text-only or
        // rotation-only change keeps the current visibility of mboundView45 and rootControls.
        if ((dirtyFlags & 0x11L) != 0) {
            this.mboundView45.setVisibility(simpleVisibility);
            this.rootControls.setVisibility(skiOrTileVisibility);
        }
    }


}
