/*
 * Binds the in-call screen. The constructor pulls 83 view slots from the layout through
 * mapBindings and passes 28 of them to InCallBaseBinding. It keeps the rest itself: the root, 43
 * text views, one linear layout and ten control bindings built from their slots. Variables enter
 * through setVariable or the setters; the mode, title and rotationDegrees setters set bits in
 * mDirtyFlags and request a rebind. executeBindings then takes and clears those bits and rewrites
 * only what changed: title becomes the text of every text view, rotationDegrees their rotation,
 * and mode the visibility of textView44 and controlsLayout.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;

/**
 * Bits in mDirtyFlags: 0x1 is mode, 0x2 title, 0x8 rotationDegrees and 0x10 full invalidation.
 * executeBindings also sets 0x20/0x40, 0x80/0x100 and 0x200/0x400 in its local copy to record the
 * false/true outcomes of its mode tests.
 */
public class InCallBinding2 extends InCallBaseBinding  {

    /**
     * No included layouts are declared to mapBindings. The control bindings in slots 48 to 58 are
     * instead built by calling each binding class's bind on the view in its slot.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps ids without binding expressions to slots 58 to 82. Slots 0 to 57 are absent from this
     * map and are filled by mapBindings from the layout's view tags.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    /**
     * Slot 0, the layout root.
     */
    private final CoordinatorLayout rootLayout;
    /**
     * textView2 to textView44 hold slots 2 to 44 by their number. executeBindings gives all of
     * them the same title text and rotation.
     */
    private final TextView textView10;
    private final TextView textView11;
    private final TextView textView12;
    private final TextView textView13;
    private final TextView textView14;
    private final TextView textView15;
    private final TextView textView16;
    private final TextView textView17;
    private final TextView textView18;
    private final TextView textView19;
    private final TextView textView2;
    private final TextView textView20;
    private final TextView textView21;
    private final TextView textView22;
    private final TextView textView23;
    private final TextView textView24;
    private final TextView textView25;
    private final TextView textView26;
    private final TextView textView27;
    private final TextView textView28;
    private final TextView textView29;
    private final TextView textView3;
    private final TextView textView30;
    private final TextView textView31;
    private final TextView textView32;
    private final TextView textView33;
    private final TextView textView34;
    private final TextView textView35;
    private final TextView textView36;
    private final TextView textView37;
    private final TextView textView38;
    private final TextView textView39;
    private final TextView textView4;
    private final TextView textView40;
    private final TextView textView41;
    private final TextView textView42;
    private final TextView textView43;
    private final TextView textView44;
    /**
     * Control bindings built from slots 48 to 57. Each is null when its slot is empty.
     */
    private final MoreActionControlBinding moreActionControl;
    private final HangupCallBinding hangupControl;
    private final SpeakerControlBinding speakerControl;
    private final MicrophoneControlBinding microphoneControl;
    private final InCallVideoControlBinding inCallVideoControl;
    private final InCallSwitchCameraBinding switchCameraControl;
    /**
     * Slot 47; only its tag is touched, and no expression writes to it.
     */
    private final LinearLayout linearLayout47;
    private final IncallScreenshotControlBinding screenshotControl;
    private final LocalZoomBinding localZoomControl;
    private final IncallFocusControlBinding focusControl;
    private final IncallFlashControlBinding flashControl;
    private final TextView textView5;
    private final TextView textView6;
    private final TextView textView7;
    private final TextView textView8;
    private final TextView textView9;
    static {
        // Numbering continues from 58, after slots 0 to 57. Every number here must stay below 83,
        // the array size passed to mapBindings.
        sViewsWithIds.put(R.id.sheetSpeakerSetting, 58);
        sViewsWithIds.put(R.id.main_incall_view, 59);
        sViewsWithIds.put(R.id.screenshareTextureView, 60);
        sViewsWithIds.put(R.id.textureview, 61);
        sViewsWithIds.put(R.id.remote_renderer, 62);
        sViewsWithIds.put(R.id.local_renderer, 63);
        sViewsWithIds.put(R.id.external_camera_view, 64);
        sViewsWithIds.put(R.id.ll_camera_view, 65);
        sViewsWithIds.put(R.id.delete_local_renderer, 66);
        sViewsWithIds.put(R.id.incall_video_control, 67);
        sViewsWithIds.put(R.id.showLocalPreview, 68);
        sViewsWithIds.put(R.id.incall_duration, 69);
        sViewsWithIds.put(R.id.incall_video_control_more, 70);
        sViewsWithIds.put(R.id.ptzMenuLocal, 71);
        sViewsWithIds.put(R.id.moreContent, 72);
        sViewsWithIds.put(R.id.remoteGuidanceMenu, 73);
        sViewsWithIds.put(R.id.incall_more, 74);
        sViewsWithIds.put(R.id.start_chat, 75);
        sViewsWithIds.put(R.id.incall_stop_controlling, 76);
        sViewsWithIds.put(R.id.incall_external_camera, 77);
        sViewsWithIds.put(R.id.ivArCore, 78);
        sViewsWithIds.put(R.id.incall_tv_unseen_message, 79);
        sViewsWithIds.put(R.id.lnMainControl, 80);
        sViewsWithIds.put(R.id.connectingCall, 81);
        sViewsWithIds.put(R.id.tvConnectState, 82);
    }

    /**
     * @param bindingComponent The Binding Component instance to be used by this Binding.
     * @param root The root View instance from which views are to be retrieved.
     */
    public InCallBinding2(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks root once and returns an 83-element array indexed by the slot numbers
        // used in the private constructor.
        this(bindingComponent,root , ViewDataBinding.mapBindings(bindingComponent, root, 83, includes, sViewsWithIds));
    }
    private InCallBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 28 slots to the base class in the order of its constructor's parameters, with
        // local field count 0. Each argument is only cast, so swapping two of the same type would
        // compile yet store the wrong view. Slot 58 is wrapped by AudioRouteBinding.bind, or
        // passed as null if empty.
        super(bindingComponent, root, 0
                , (android.widget.LinearLayout) bindings[81]
                , (android.widget.ImageView) bindings[66]
                , (com.serenegiant.usb.widget.UVCCameraTextureView) bindings[64]
                , (android.widget.TextView) bindings[69]
                , (android.widget.ImageView) bindings[77]
                , (android.widget.ImageView) bindings[74]
                , (android.widget.LinearLayout) bindings[46]
                , (android.widget.ImageView) bindings[76]
                , (android.widget.TextView) bindings[79]
                , (android.widget.RelativeLayout) bindings[67]
                , (android.widget.LinearLayout) bindings[45]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[70]
                , (android.widget.ImageView) bindings[78]
                , (com.selvovel.glxss.common.ui.CameraTextureView) bindings[65]
                , (com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu) bindings[80]
                , (com.pelnerio.norlevan.customview.VideoViewRenderer) bindings[63]
                , (android.widget.RelativeLayout) bindings[59]
                , (android.widget.LinearLayout) bindings[72]
                , (com.pelnerio.norlevan.customview.PTZMenu) bindings[71]
                , (com.pelnerio.norlevan.customview.RemoteGuidanceMenu) bindings[73]
                , (com.pelnerio.norlevan.customview.VideoViewRenderer) bindings[62]
                , (android.view.TextureView) bindings[60]
                , bindings[58] != null ? AudioRouteBinding.bind((android.view.View) bindings[58]) : null
                , (android.widget.ImageView) bindings[68]
                , (android.widget.ImageView) bindings[75]
                , (com.google.ar.sceneform.ArSceneView) bindings[61]
                , (android.widget.TextView) bindings[82]
                , (android.widget.LinearLayout) bindings[1]
        );
        // Clears the tag on each stored view in turn, including those held by the base class. This
        // runs after the super call, since those fields are assigned there.
        this.connectingCall.setTag(null);
        this.mainControl.setTag(null);
        // A root that is not a CoordinatorLayout fails this cast.
        this.rootLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Each of these slots is dereferenced by setTag, so every text view slot from 2 to 44 must
        // be filled by the layout, or construction throws.
        this.textView10 = (android.widget.TextView) bindings[10];
        this.textView10.setTag(null);
        this.textView11 = (android.widget.TextView) bindings[11];
        this.textView11.setTag(null);
        this.textView12 = (android.widget.TextView) bindings[12];
        this.textView12.setTag(null);
        this.textView13 = (android.widget.TextView) bindings[13];
        this.textView13.setTag(null);
        this.textView14 = (android.widget.TextView) bindings[14];
        this.textView14.setTag(null);
        this.textView15 = (android.widget.TextView) bindings[15];
        this.textView15.setTag(null);
        this.textView16 = (android.widget.TextView) bindings[16];
        this.textView16.setTag(null);
        this.textView17 = (android.widget.TextView) bindings[17];
        this.textView17.setTag(null);
        this.textView18 = (android.widget.TextView) bindings[18];
        this.textView18.setTag(null);
        this.textView19 = (android.widget.TextView) bindings[19];
        this.textView19.setTag(null);
        this.textView2 = (android.widget.TextView) bindings[2];
        this.textView2.setTag(null);
        this.textView20 = (android.widget.TextView) bindings[20];
        this.textView20.setTag(null);
        this.textView21 = (android.widget.TextView) bindings[21];
        this.textView21.setTag(null);
        this.textView22 = (android.widget.TextView) bindings[22];
        this.textView22.setTag(null);
        this.textView23 = (android.widget.TextView) bindings[23];
        this.textView23.setTag(null);
        this.textView24 = (android.widget.TextView) bindings[24];
        this.textView24.setTag(null);
        this.textView25 = (android.widget.TextView) bindings[25];
        this.textView25.setTag(null);
        this.textView26 = (android.widget.TextView) bindings[26];
        this.textView26.setTag(null);
        this.textView27 = (android.widget.TextView) bindings[27];
        this.textView27.setTag(null);
        this.textView28 = (android.widget.TextView) bindings[28];
        this.textView28.setTag(null);
        this.textView29 = (android.widget.TextView) bindings[29];
        this.textView29.setTag(null);
        this.textView3 = (android.widget.TextView) bindings[3];
        this.textView3.setTag(null);
        this.textView30 = (android.widget.TextView) bindings[30];
        this.textView30.setTag(null);
        this.textView31 = (android.widget.TextView) bindings[31];
        this.textView31.setTag(null);
        this.textView32 = (android.widget.TextView) bindings[32];
        this.textView32.setTag(null);
        this.textView33 = (android.widget.TextView) bindings[33];
        this.textView33.setTag(null);
        this.textView34 = (android.widget.TextView) bindings[34];
        this.textView34.setTag(null);
        this.textView35 = (android.widget.TextView) bindings[35];
        this.textView35.setTag(null);
        this.textView36 = (android.widget.TextView) bindings[36];
        this.textView36.setTag(null);
        this.textView37 = (android.widget.TextView) bindings[37];
        this.textView37.setTag(null);
        this.textView38 = (android.widget.TextView) bindings[38];
        this.textView38.setTag(null);
        this.textView39 = (android.widget.TextView) bindings[39];
        this.textView39.setTag(null);
        this.textView4 = (android.widget.TextView) bindings[4];
        this.textView4.setTag(null);
        this.textView40 = (android.widget.TextView) bindings[40];
        this.textView40.setTag(null);
        this.textView41 = (android.widget.TextView) bindings[41];
        this.textView41.setTag(null);
        this.textView42 = (android.widget.TextView) bindings[42];
        this.textView42.setTag(null);
        this.textView43 = (android.widget.TextView) bindings[43];
        this.textView43.setTag(null);
        this.textView44 = (android.widget.TextView) bindings[44];
        this.textView44.setTag(null);
        // Checking the slot first means a missing control leaves its field null instead of calling
        // bind with null. Slots are not in field order: for example, hangupControl reads 53 while
        // speakerControl reads 49.
        this.moreActionControl = bindings[48] != null ? MoreActionControlBinding.bind((View) bindings[48]) : null;
        this.hangupControl = bindings[53] != null ? HangupCallBinding.bind((View) bindings[53]) : null;
        this.speakerControl = bindings[49] != null ? SpeakerControlBinding.bind((View) bindings[49]) : null;
        this.microphoneControl = bindings[50] != null ? MicrophoneControlBinding.bind((View) bindings[50]) : null;
        this.inCallVideoControl = bindings[51] != null ? InCallVideoControlBinding.bind((View) bindings[51]) : null;
        this.switchCameraControl = bindings[52] != null ? InCallSwitchCameraBinding.bind((View) bindings[52]) : null;
        // Slot 47 is cast and tagged directly, so unlike the controls around it, it must be
        // present.
        this.linearLayout47 = (android.widget.LinearLayout) bindings[47];
        this.linearLayout47.setTag(null);
        this.screenshotControl = bindings[54] != null ? IncallScreenshotControlBinding.bind((View) bindings[54]) : null;
        this.localZoomControl = bindings[55] != null ? LocalZoomBinding.bind((View) bindings[55]) : null;
        this.focusControl = bindings[56] != null ? IncallFocusControlBinding.bind((View) bindings[56]) : null;
        this.flashControl = bindings[57] != null ? IncallFlashControlBinding.bind((View) bindings[57]) : null;
        this.textView5 = (android.widget.TextView) bindings[5];
        this.textView5.setTag(null);
        this.textView6 = (android.widget.TextView) bindings[6];
        this.textView6.setTag(null);
        this.textView7 = (android.widget.TextView) bindings[7];
        this.textView7.setTag(null);
        this.textView8 = (android.widget.TextView) bindings[8];
        this.textView8.setTag(null);
        this.textView9 = (android.widget.TextView) bindings[9];
        this.textView9.setTag(null);
        // After the tags are cleared, setRootTag links the root to this binding, and invalidateAll
        // queues the first pass with every expression block enabled.
        this.controlsLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
            synchronized(this) {
                    // Assigns 0x10 rather than OR-ing it, which drops pending bits. Nothing is
                    // lost, because every block in executeBindings tests a mask that contains 0x10
                    // (0x11, 0x12, 0x18), so all views are rewritten.
                    mDirtyFlags = 0x10L;
            }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a setter or invalidateAll has run since the last executeBindings
            // cleared the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Dispatches by variable id: 14 is mode, 13 title, 12 enabledFlag and 9 rotationDegrees.
        // Any other id stores nothing and returns false. A value of the wrong type throws
        // ClassCastException at the cast.
        boolean variableSet = true;
            if (14 == variableId) {
                setMode((String) variable);
            }
            else if (13 == variableId) {
                setTitle((String) variable);
            }
            else if (12 == variableId) {
                setEnabledFlag((Boolean) variable);
            }
            else if (9 == variableId) {
                setRotationDegrees((Integer) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    @Override
    public void setMode(String _mode) {
        // Stores the value, sets bit 0x1 under the lock, notifies property 14 (the same id
        // setVariable dispatches on), then schedules a rebind. setTitle and setRotationDegrees
        // follow the same order with bits 0x2 and 0x8.
        this.mode = _mode;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    @Override
    public void setTitle(String _title) {
        this.title = _title;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    @Override
    public void setEnabledFlag(Boolean _enabledFlag) {
        this.enabledFlag = _enabledFlag;
    }
    @Override
    public void setRotationDegrees(Integer _rotationDegrees) {
        // Null is accepted; executeBindings turns it into rotation 0.
        this.rotationDegrees = _rotationDegrees;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
            return false;
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and zeroes the flags inside one lock. A setter running during this pass
            // therefore sets fresh bits for the next pass instead of having them cleared unseen.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stand when a block is skipped. Each value is applied to views only under
        // the same mask that computes it, so a default never overwrites a view by accident.
        java.lang.String modeJavaLangObjectNull = null;
        java.lang.String titleJavaLangObjectNull = null;
        java.lang.Integer rotationDegreesJavaLangObjectNull = null;
        boolean modeEqualsSimple = false;
        boolean modeEqualsTileJavaLangObjectNull = false;
        int rotationDegreesJavaLangObjectNullViewRotation = 0;
        int modeViewGONEViewVISIBLE = 0;
        int modeViewVISIBLEViewGONE = 0;
        boolean modeEqualsSki = false;

        // The fields are read outside the lock. A value changed after the snapshot may be used
        // now, and its bit still triggers a later pass.
        modeJavaLangObjectNull = mode;
        titleJavaLangObjectNull = title;
        rotationDegreesJavaLangObjectNull = rotationDegrees;

        // Mask 0x11 means mode changed or full invalidation. A null mode leaves both tests false,
        // so textView44 and controlsLayout both end up GONE. Matching uses equals, so it is exact
        // and case-sensitive.
        if ((dirtyFlags & 0x11L) != 0) {



                if (modeJavaLangObjectNull != null) {
                    // read mode.equals("ski")
                    modeEqualsSki = modeJavaLangObjectNull.equals("ski");
                    // read mode.equals("simple")
                    modeEqualsSimple = modeJavaLangObjectNull.equals("simple");
                }
            // Records the ski outcome in the local copy, 0x100 when true and 0x80 when false. Only
            // 0x80 is tested later, where it gates the tile comparison.
            if((dirtyFlags & 0x11L) != 0) {
                if(modeEqualsSki) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            // Records the simple outcome, 0x400 when true and 0x200 when false.
            // modeViewGONEViewVISIBLE then holds VISIBLE only for mode "simple".
            if((dirtyFlags & 0x11L) != 0) {
                if(modeEqualsSimple) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }


                // read mode.equals("simple") ? View.VISIBLE : View.GONE
                modeViewGONEViewVISIBLE = ((modeEqualsSimple) ? (View.VISIBLE) : (View.GONE));
        }
        // Mask 0x18 means rotation changed or full invalidation. For example, rotationDegrees 90
        // gives 90, and null gives 0.
        if ((dirtyFlags & 0x18L) != 0) {

                // read rotationDegrees != null ? rotationDegrees : 0
                rotationDegreesJavaLangObjectNullViewRotation = ((rotationDegreesJavaLangObjectNull) != (null)) ? ViewDataBinding.safeUnbox(rotationDegreesJavaLangObjectNull) : 0;
        }
        // This is the short-circuit of ski || tile. Bit 0x80 is set only when mode was tested and
        // is not "ski", so "tile" is compared only then. For example, mode "tile" sets 0x80 and
        // this test returns true.
        if ((dirtyFlags & 0x80L) != 0) {

                if (modeJavaLangObjectNull != null) {
                    // read mode.equals("tile")
                    modeEqualsTileJavaLangObjectNull = modeJavaLangObjectNull.equals("tile");
                }
        }
        // Completes the OR: a "ski" mode forces the combined result true without the tile test.
        // Outcomes: "ski" or "tile" gives controlsLayout VISIBLE, while "simple", null or any
        // other string gives GONE.
        if ((dirtyFlags & 0x11L) != 0) {

                if(modeEqualsSki) {
                        modeEqualsTileJavaLangObjectNull = true;
                }
            // 0x40 records a true combined result, and 0x20 a false one.
            if((dirtyFlags & 0x11L) != 0) {
                if(modeEqualsTileJavaLangObjectNull) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }


                // read (mode.equals("ski") || mode.equals("tile")) ? View.VISIBLE : View.GONE
                modeViewVISIBLEViewGONE = ((modeEqualsTileJavaLangObjectNull) ? (View.VISIBLE) : (View.GONE));
        }
        // Mask 0x12 means title changed or full invalidation, and all 43 text views receive the
        // same string, null included. Calling only setTitle leaves flags at 0x2, which shares no
        // bit with 0x11 or 0x18, so the mode and rotation blocks are skipped.
        if ((dirtyFlags & 0x12L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView10, titleJavaLangObjectNull);
            // The views from here down are written in field order and all share one title value;
            // adding a text view needs its own line here and in the rotation block.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView11, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView12, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView13, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView14, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView15, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView16, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView17, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView18, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView19, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView2, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView20, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView21, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView22, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView23, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView24, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView25, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView26, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView27, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView28, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView29, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView3, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView30, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView31, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView32, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView33, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView34, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView35, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView36, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView37, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView38, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView39, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView4, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView40, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView41, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView42, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView43, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView44, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView5, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView6, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView7, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView8, titleJavaLangObjectNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView9, titleJavaLangObjectNull);
        }
        // Mask 0x18, applied only when the build SDK is 11 or higher; on older builds the views
        // keep their rotation. The int degrees are widened to float, so 90 becomes 90.0f.
        if ((dirtyFlags & 0x18L) != 0 && ViewDataBinding.getBuildSdkInt() >= 11) {
            // api target 11

            this.textView10.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView11.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView12.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView13.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView14.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView15.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView16.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView17.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView18.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView19.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView2.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView20.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView21.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView22.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView23.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView24.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView25.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView26.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView27.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView28.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView29.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView3.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView30.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView31.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView32.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView33.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView34.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView35.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView36.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView37.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView38.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView39.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView4.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView40.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView41.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView42.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView43.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView44.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView5.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView6.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView7.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView8.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
            this.textView9.setRotation((float) rotationDegreesJavaLangObjectNullViewRotation);
        }
        // Mask 0x11 again, applied once both visibilities are computed. "simple" shows textView44
        // and hides controlsLayout. "ski" or "tile" hides textView44 and shows controlsLayout.
        // Null or any other mode hides both.
        if ((dirtyFlags & 0x11L) != 0) {
            // api target 1

            this.textView44.setVisibility(modeViewGONEViewVISIBLE);
            this.controlsLayout.setVisibility(modeViewVISIBLEViewGONE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
