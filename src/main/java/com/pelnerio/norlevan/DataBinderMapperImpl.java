/*
 * Maps Android layout resource ids and root-view tags to the binding classes that bind them, for
 * the AndroidX data binding runtime. A layout resource id is first turned into a small local code
 * through layoutCodes. getDataBinder then switches on that code, checks the root view's tag
 * against the one string expected for that layout, and builds the matching binding. getLayoutId
 * runs the other way, from a tag string back to a resource id, and convertBrIdToString turns a
 * bindable-property id into its name. All three tables are filled once in static initializers and
 * are only read afterwards.
 */
package com.pelnerio.norlevan;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.binding.WatermarkSettingsBindingImpl;
import app.binding.CornerMenuBinding;
import app.binding.InCallBinding;
import app.binding.InCallSwitchCameraBindingImpl;
import app.binding.CallMeetingWaitingRoomBindingImpl;
import app.binding.VideoEditorBindingImpl;
import app.binding.PopupMeetingParticipantRowBinding2;
import app.binding.InCallBinding2;
import app.binding.ContactItemBinding;
import app.binding.WatermarkMultilineBinding;
import app.binding.WatermarkMultilineIconBinding2;
import app.binding.SampleVlcVideoLayoutBinding;
import app.binding.ViewControlPtzCameraBinding;
import app.binding.MultiTextBinding;
import app.binding.PickerDialogBinding;
import app.binding.BarcodeScannerBinding;
import app.binding.CaptureBindingImpl;
import app.binding.CameraCaptureBinding;
import app.binding.PhotoCaptureBinding;
import app.binding.ItemFileBinding;
import app.binding.FileItemBinding;

/**
 * Each override answers one kind of lookup and returns null or 0 when the layout, tag or id is not
 * in its tables. That lets the caller fall back to the mapper listed by collectDependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local codes start at 1, not 0, because SparseIntArray.get returns 0 for a missing key. A
     * code of 0 therefore always means the layout id is not handled here.
     */
    private static final int LAYOUT_CALLMEETINGVIDEO = 1;

    private static final int LAYOUT_CALLMEETINGWAITINGROOM = 2;

    private static final int LAYOUT_CALLVIDEOREMOTEGUIDANCE = 3;

    private static final int LAYOUT_DIALOGPICKER = 4;

    private static final int LAYOUT_FRAGMENTCAMERA = 5;

    private static final int LAYOUT_FRAGMENTCAPTURE = 6;

    private static final int LAYOUT_ITEMFILE = 7;

    private static final int LAYOUT_ITEMFILELINEAR = 8;

    private static final int LAYOUT_POPUPMEETINGPARTICIPANTROW = 9;

    private static final int LAYOUT_SAMPLEVLCVIDEOLAYOUT = 10;

    private static final int LAYOUT_SCREENCAPTUREQR = 11;

    private static final int LAYOUT_SCREENEXTERNALCAMERACAPTURER = 12;

    private static final int LAYOUT_SCREENWATERMARKSETTING = 13;

    private static final int LAYOUT_VIEWCONFERENCEFLOATING = 14;

    private static final int LAYOUT_VIEWCONTACTINFO = 15;

    private static final int LAYOUT_VIEWCONTROLPTZCAMERA = 16;

    private static final int LAYOUT_WATERMARKDEFAULTSTYLE = 17;

    private static final int LAYOUT_WATERMARKICON = 18;

    private static final int LAYOUT_WATERMARKMULTILINE = 19;

    private static final int LAYOUT_WATERMARKMULTILINEICON = 20;

    private static final int LAYOUT_WATERMARKTEXT = 21;

    /**
     * Keys are R.layout resource ids and values are the local codes above; the capacity of 21
     * matches the 21 layouts registered. Adding a layout means adding a constant, an entry here, a
     * switch case in getDataBinder and a tag entry in InnerLayoutIdLookup.
     */
    private static final SparseIntArray layoutCodes = new SparseIntArray(21);

    static {
        // Each put pairs one layout resource with its code. The order of the puts does not matter,
        // but every code must stay unique and nonzero, or two layouts would share one switch case.
        layoutCodes.put(com.pelnerio.facepro.R.layout.call_meeting_video, LAYOUT_CALLMEETINGVIDEO);
        layoutCodes.put(com.pelnerio.facepro.R.layout.call_meeting_waiting_room, LAYOUT_CALLMEETINGWAITINGROOM);
        layoutCodes.put(com.pelnerio.facepro.R.layout.call_video_remote_guidance, LAYOUT_CALLVIDEOREMOTEGUIDANCE);
        layoutCodes.put(com.pelnerio.facepro.R.layout.dialog_picker, LAYOUT_DIALOGPICKER);
        layoutCodes.put(com.pelnerio.facepro.R.layout.fragment_camera, LAYOUT_FRAGMENTCAMERA);
        layoutCodes.put(com.pelnerio.facepro.R.layout.fragment_capture, LAYOUT_FRAGMENTCAPTURE);
        layoutCodes.put(com.pelnerio.facepro.R.layout.item_file, LAYOUT_ITEMFILE);
        layoutCodes.put(com.pelnerio.facepro.R.layout.item_file_linear, LAYOUT_ITEMFILELINEAR);
        layoutCodes.put(com.pelnerio.facepro.R.layout.popup_meeting_participant_row, LAYOUT_POPUPMEETINGPARTICIPANTROW);
        layoutCodes.put(com.pelnerio.facepro.R.layout.sample_vlc_video_layout, LAYOUT_SAMPLEVLCVIDEOLAYOUT);
        layoutCodes.put(com.pelnerio.facepro.R.layout.screen_capture_qr, LAYOUT_SCREENCAPTUREQR);
        layoutCodes.put(com.pelnerio.facepro.R.layout.screen_external_camera_capturer, LAYOUT_SCREENEXTERNALCAMERACAPTURER);
        layoutCodes.put(com.pelnerio.facepro.R.layout.screen_watermark_setting, LAYOUT_SCREENWATERMARKSETTING);
        layoutCodes.put(com.pelnerio.facepro.R.layout.view_conference_floating, LAYOUT_VIEWCONFERENCEFLOATING);
        layoutCodes.put(com.pelnerio.facepro.R.layout.view_contact_info, LAYOUT_VIEWCONTACTINFO);
        layoutCodes.put(com.pelnerio.facepro.R.layout.view_control_ptz_camera, LAYOUT_VIEWCONTROLPTZCAMERA);
        layoutCodes.put(com.pelnerio.facepro.R.layout.watermark_default_style, LAYOUT_WATERMARKDEFAULTSTYLE);
        layoutCodes.put(com.pelnerio.facepro.R.layout.watermark_icon, LAYOUT_WATERMARKICON);
        layoutCodes.put(com.pelnerio.facepro.R.layout.watermark_multiline, LAYOUT_WATERMARKMULTILINE);
        layoutCodes.put(com.pelnerio.facepro.R.layout.watermark_multiline_icon, LAYOUT_WATERMARKMULTILINEICON);
        layoutCodes.put(com.pelnerio.facepro.R.layout.watermark_text, LAYOUT_WATERMARKTEXT);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 fits the single dependency added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // The base-adapters mapper from the androidx.databinding library is listed so that lookups
        // this class returns null or 0 for can still be answered elsewhere.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for an id not in the table. For example, 15 or -1 yields
        // null, while 0 yields "_all".
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
            int layoutId) {
        // For an R.layout id not in layoutCodes this yields 0, the if is skipped, and the method
        // returns null without touching the view.
        int localizedLayoutId = layoutCodes.get(layoutId);
        if(localizedLayoutId > 0) {
            // The tag on the root view names the layout variant it was inflated from. A missing
            // tag on a layout this class owns is treated as a hard error rather than a null
            // result.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_CALLMEETINGVIDEO: {
                    // Calling equals on the literal avoids a NullPointerException. Because tag is
                    // an Object, a non-String tag can never match and falls through to the throw.
                    if("layout/call_meeting_video_0".equals(tag)) {
                        return new InCallBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for call_meeting_video is invalid. Received: " + tag);
                }
                case  LAYOUT_CALLMEETINGWAITINGROOM: {
                    if("layout/call_meeting_waiting_room_0".equals(tag)) {
                        return new CallMeetingWaitingRoomBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for call_meeting_waiting_room is invalid. Received: " + tag);
                }
                case  LAYOUT_CALLVIDEOREMOTEGUIDANCE: {
                    if("layout/call_video_remote_guidance_0".equals(tag)) {
                        return new InCallBinding2(component, view);
                    }
                    throw new IllegalArgumentException("The tag for call_video_remote_guidance is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGPICKER: {
                    if("layout/dialog_picker_0".equals(tag)) {
                        return new PickerDialogBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_picker is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCAMERA: {
                    if("layout/fragment_camera_0".equals(tag)) {
                        return new CaptureBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_camera is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCAPTURE: {
                    if("layout/fragment_capture_0".equals(tag)) {
                        return new CameraCaptureBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_capture is invalid. Received: " + tag);
                }
                case  LAYOUT_ITEMFILE: {
                    if("layout/item_file_0".equals(tag)) {
                        return new ItemFileBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_file is invalid. Received: " + tag);
                }
                case  LAYOUT_ITEMFILELINEAR: {
                    if("layout/item_file_linear_0".equals(tag)) {
                        return new FileItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_file_linear is invalid. Received: " + tag);
                }
                case  LAYOUT_POPUPMEETINGPARTICIPANTROW: {
                    if("layout/popup_meeting_participant_row_0".equals(tag)) {
                        return new PopupMeetingParticipantRowBinding2(component, view);
                    }
                    throw new IllegalArgumentException("The tag for popup_meeting_participant_row is invalid. Received: " + tag);
                }
                case  LAYOUT_SAMPLEVLCVIDEOLAYOUT: {
                    if("layout/sample_vlc_video_layout_0".equals(tag)) {
                        return new SampleVlcVideoLayoutBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for sample_vlc_video_layout is invalid. Received: " + tag);
                }
                case  LAYOUT_SCREENCAPTUREQR: {
                    if("layout/screen_capture_qr_0".equals(tag)) {
                        return new BarcodeScannerBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for screen_capture_qr is invalid. Received: " + tag);
                }
                case  LAYOUT_SCREENEXTERNALCAMERACAPTURER: {
                    if("layout/screen_external_camera_capturer_0".equals(tag)) {
                        return new PhotoCaptureBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for screen_external_camera_capturer is invalid. Received: " + tag);
                }
                case  LAYOUT_SCREENWATERMARKSETTING: {
                    if("layout/screen_watermark_setting_0".equals(tag)) {
                        return new WatermarkSettingsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for screen_watermark_setting is invalid. Received: " + tag);
                }
                case  LAYOUT_VIEWCONFERENCEFLOATING: {
                    if("layout/view_conference_floating_0".equals(tag)) {
                        return new VideoEditorBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_conference_floating is invalid. Received: " + tag);
                }
                case  LAYOUT_VIEWCONTACTINFO: {
                    if("layout/view_contact_info_0".equals(tag)) {
                        return new ContactItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_contact_info is invalid. Received: " + tag);
                }
                case  LAYOUT_VIEWCONTROLPTZCAMERA: {
                    if("layout/view_control_ptz_camera_0".equals(tag)) {
                        return new ViewControlPtzCameraBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_control_ptz_camera is invalid. Received: " + tag);
                }
                case  LAYOUT_WATERMARKDEFAULTSTYLE: {
                    if("layout/watermark_default_style_0".equals(tag)) {
                        return new CornerMenuBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for watermark_default_style is invalid. Received: " + tag);
                }
                case  LAYOUT_WATERMARKICON: {
                    if("layout/watermark_icon_0".equals(tag)) {
                        return new InCallSwitchCameraBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for watermark_icon is invalid. Received: " + tag);
                }
                case  LAYOUT_WATERMARKMULTILINE: {
                    if("layout/watermark_multiline_0".equals(tag)) {
                        return new WatermarkMultilineBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for watermark_multiline is invalid. Received: " + tag);
                }
                case  LAYOUT_WATERMARKMULTILINEICON: {
                    if("layout/watermark_multiline_icon_0".equals(tag)) {
                        return new WatermarkMultilineIconBinding2(component, view);
                    }
                    throw new IllegalArgumentException("The tag for watermark_multiline_icon is invalid. Received: " + tag);
                }
                case  LAYOUT_WATERMARKTEXT: {
                    if("layout/watermark_text_0".equals(tag)) {
                        return new MultiTextBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for watermark_text is invalid. Received: " + tag);
                }
            }
        }
        // Reached only when the layout id is not in layoutCodes. Every known code either returns a
        // binding or throws inside its case.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag short-circuits to 0, the same "not known here" value used for a missing key
        // below. Android never assigns 0 as a resource id.
        if (tag == null) {
            return 0;
        }
        // The key must match exactly, including the "layout/" prefix and the "_0" suffix.
        // "layout/item_file_0" resolves, but "item_file" or "layout/item_file_1" gives 0.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        // Guards the unboxing: returning tmpVal directly when it is null would throw a
        // NullPointerException.
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
            int layoutId) {
        // A null or empty array returns null before views[0] is read, which would otherwise throw.
        if(views == null || views.length == 0) {
            return null;
        }
        // Uses the same local-code lookup as the single-view overload. Here a known layout only
        // decides whether the first view's tag is checked.
        int localizedLayoutId = layoutCodes.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is inspected; any other views in the array are not read.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        // For every layout in the table the method still ends here once the tag is present. It
        // differs from an unknown layout only by throwing when the first view has no tag.
        return null;
    }

    /**
     * A nested holder class, so the table is built on the first read of sKeys rather than when the
     * outer class loads. Being abstract, it cannot be instantiated. Ids run densely from 0 to 14,
     * matching the capacity of 15.
     */
    private abstract static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(15);

        static {
            // Id 0, "_all", is the data binding library's id for "every property changed". It is
            // the only entry whose name is not a bindable property of its own.
            sKeys.put(0, "_all");
            // The remaining ids follow the alphabetical order of the property names. Inserting a
            // new name shifts every later id, so this table and the ids the binding classes use
            // must change together.
            sKeys.put(1, "cropViewVisibility");
            sKeys.put(2, "debugMode");
            sKeys.put(3, "description");
            sKeys.put(4, "displayName");
            sKeys.put(5, "info");
            sKeys.put(6, "item");
            sKeys.put(7, "meetingTopic");
            sKeys.put(8, "path");
            sKeys.put(9, "rotation");
            sKeys.put(10, "status");
            sKeys.put(11, "supportLoadImageFromGallery");
            sKeys.put(12, "useWatermark");
            sKeys.put(13, "watermark");
            sKeys.put(14, "watermarkType");
        }
    }

    /**
     * The inverse of the tag check in getDataBinder: it maps a tag string to its layout resource
     * id. Each key here must equal the literal in the matching switch case. Otherwise getLayoutId
     * would resolve a tag that getDataBinder then rejects, or the reverse. The capacity of 21
     * matches the 21 entries.
     */
    private abstract static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(21);

        static {
            // Keys follow the form "layout/" plus the layout file name plus "_0". Each value is
            // the same resource id used as the key for that layout in layoutCodes.
            sKeys.put("layout/call_meeting_video_0", com.pelnerio.facepro.R.layout.call_meeting_video);
            sKeys.put("layout/call_meeting_waiting_room_0", com.pelnerio.facepro.R.layout.call_meeting_waiting_room);
            sKeys.put("layout/call_video_remote_guidance_0", com.pelnerio.facepro.R.layout.call_video_remote_guidance);
            sKeys.put("layout/dialog_picker_0", com.pelnerio.facepro.R.layout.dialog_picker);
            sKeys.put("layout/fragment_camera_0", com.pelnerio.facepro.R.layout.fragment_camera);
            sKeys.put("layout/fragment_capture_0", com.pelnerio.facepro.R.layout.fragment_capture);
            sKeys.put("layout/item_file_0", com.pelnerio.facepro.R.layout.item_file);
            sKeys.put("layout/item_file_linear_0", com.pelnerio.facepro.R.layout.item_file_linear);
            sKeys.put("layout/popup_meeting_participant_row_0", com.pelnerio.facepro.R.layout.popup_meeting_participant_row);
            sKeys.put("layout/sample_vlc_video_layout_0", com.pelnerio.facepro.R.layout.sample_vlc_video_layout);
            sKeys.put("layout/screen_capture_qr_0", com.pelnerio.facepro.R.layout.screen_capture_qr);
            sKeys.put("layout/screen_external_camera_capturer_0", com.pelnerio.facepro.R.layout.screen_external_camera_capturer);
            sKeys.put("layout/screen_watermark_setting_0", com.pelnerio.facepro.R.layout.screen_watermark_setting);
            sKeys.put("layout/view_conference_floating_0", com.pelnerio.facepro.R.layout.view_conference_floating);
            sKeys.put("layout/view_contact_info_0", com.pelnerio.facepro.R.layout.view_contact_info);
            sKeys.put("layout/view_control_ptz_camera_0", com.pelnerio.facepro.R.layout.view_control_ptz_camera);
            sKeys.put("layout/watermark_default_style_0", com.pelnerio.facepro.R.layout.watermark_default_style);
            sKeys.put("layout/watermark_icon_0", com.pelnerio.facepro.R.layout.watermark_icon);
            sKeys.put("layout/watermark_multiline_0", com.pelnerio.facepro.R.layout.watermark_multiline);
            sKeys.put("layout/watermark_multiline_icon_0", com.pelnerio.facepro.R.layout.watermark_multiline_icon);
            sKeys.put("layout/watermark_text_0", com.pelnerio.facepro.R.layout.watermark_text);
        }
    }
}
