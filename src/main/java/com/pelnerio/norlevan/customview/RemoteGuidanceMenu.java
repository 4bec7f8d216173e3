/*
 * Holds the button panel of a remote guidance screen, split over two rows, plus an embedded
 * PTZMenu. Every button sends its clicks to this view, which hands the tapped view to one
 * registered listener. Setters change button state directly, or hide and show the containers the
 * buttons sit in, and many PTZ calls are passed to the PTZMenu. The extraButtonsEnabled and
 * landscape fields are shared with setLandscapeLayout, which recomputes row weights and
 * orientation from them. setOptionsMenuVisible re-runs it with the stored orientation, while
 * setExtraButtonsVisible only stores its flag.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelnerio.facepro.R;

import app.settings.UserAccount;

public class RemoteGuidanceMenu extends LinearLayout implements View.OnClickListener{

    private PTZMenu ptzMenu;
    /**
     * Single receiver for all button taps; while it is null, taps are dropped.
     */
    private OnRemoteGuidanceMenuClickListener remoteGuidanceMenuClickListener;
    /**
     * Read by setLandscapeLayout to pick weights; it stays true until setExtraButtonsVisible says
     * otherwise.
     */
    private boolean extraButtonsEnabled = true;
    /**
     * Last orientation given to setLandscapeLayout, kept so setOptionsMenuVisible can rebuild the
     * rows without being told the orientation again.
     */
    private boolean landscape = false;

    ImageView transferFileButton,
            lightButton,
            locationButton,
            switchCameraButton,
            swapVideoButton,
            zoomButton,
            focusButton,
            captureButton,
            freezeVideoButton,
            showHideMenuButton,
            arAnnotateButton,
            optionsMenuButton;


    public interface OnRemoteGuidanceMenuClickListener {
        void onClick(View view);
    }

    /**
     * Inflates the panel into this view before initViews, because the button lookups there only
     * find views that are already attached.
     */
    public RemoteGuidanceMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_remote_guidance_menu, this, true);
        initViews();
    }

    public RemoteGuidanceMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Routes every button to this view's onClick. The file-transfer button's enabled state is read
     * once from the account here, and no other method in this class changes it.
     */
    private void initViews() {
        transferFileButton = findViewById(R.id.fabTransferFile);
        lightButton = findViewById(R.id.fabLight);
        locationButton = findViewById(R.id.fabLocation);
        switchCameraButton = findViewById(R.id.fabSwitchCamera);
        swapVideoButton = findViewById(R.id.fabSwapVideo);
        zoomButton = findViewById(R.id.fabZoom);
        focusButton = findViewById(R.id.fabFocus);
        ptzMenu = findViewById(R.id.ptzMenu);
        captureButton = findViewById(R.id.fabCapture);
        freezeVideoButton = findViewById(R.id.fabFreezeVideo);
        showHideMenuButton = findViewById(R.id.fabShowHideMenu);
        arAnnotateButton = findViewById(R.id.fabARAnnotate);
        optionsMenuButton = findViewById(R.id.fabOptionsMenu);

        transferFileButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        swapVideoButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        focusButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        freezeVideoButton.setOnClickListener(this);
        showHideMenuButton.setOnClickListener(this);
        arAnnotateButton.setOnClickListener(this);
        optionsMenuButton.setOnClickListener(this);

        transferFileButton.setEnabled(UserAccount.getInstance().isSendFileEnabled());
    }

    // Logging is disabled.
    private void log(String msg){
    }

    public void resetPtzMenu() {
        ptzMenu.disableCallbacks();
    }

    public void setZoomVisible(boolean zoomVisible) {
        log("toggleVisibilitySbZoom > " + zoomVisible);
        ptzMenu.setVisibility(zoomVisible ? GONE : VISIBLE);
        zoomButton.setSelected(!zoomVisible);
    }

    /** The zoom button is activated while the local camera is zoomed in. */
    public void setZoom(int zoom) {
        zoomButton.setActivated(zoom > 1);
    }

    /** Drawing on the video goes on while the AR annotate button is selected. */
    public boolean isDrawingEnabled() {
        return arAnnotateButton.isSelected();
    }

    public boolean isFocusSelected() {
        return focusButton.isSelected();
    }

    public boolean isPtzMenuEnabled() {
        return ptzMenu.isGoPosSelected();
    }

    /**
     * Compares against VISIBLE, so both GONE and INVISIBLE count as not visible.
     */
    public boolean isPtzMenuVisible() {
        return ptzMenu.getVisibility() == VISIBLE;
    }

    /**
     * Hides or shows the containers of the AR annotate, freeze and swap buttons, so whole slots
     * leave the row. Row weights are not recomputed here; they follow the new flag only once
     * setLandscapeLayout runs again.
     */
    public void setExtraButtonsVisible(boolean extraButtonsEnabled){
        this.extraButtonsEnabled = extraButtonsEnabled;
        if(!extraButtonsEnabled){
            ((ViewGroup) arAnnotateButton.getParent()).setVisibility(GONE);
            ((ViewGroup) freezeVideoButton.getParent()).setVisibility(GONE);
            ((ViewGroup) swapVideoButton.getParent()).setVisibility(GONE);
        }
        else{
            ((ViewGroup) arAnnotateButton.getParent()).setVisibility(VISIBLE);
            ((ViewGroup) freezeVideoButton.getParent()).setVisibility(VISIBLE);
            ((ViewGroup) swapVideoButton.getParent()).setVisibility(VISIBLE);
        }
        requestLayout();
    }


    public void setLightSelected(boolean lightSelected) {
        lightButton.setSelected(lightSelected);
    }

    public void setFocusSelected(boolean focusSelected) {
        focusButton.setSelected(focusSelected);
    }

    public void setLaserOn(boolean laserOn) {
    }

    public void setPtzFlags(boolean hasZoom, boolean hasFocus, boolean hasContrast, boolean hasFrequency, boolean hasLightMode) {
        ptzMenu.setFeatureSupport(hasZoom, hasFocus, hasContrast, hasFrequency, hasLightMode);
    }

    /**
     * Flips the PTZ menu from its current state and marks the zoom button selected while the menu
     * is shown. A visible menu becomes GONE and the button unselected; a hidden menu becomes
     * VISIBLE and the button selected.
     */
    public void toggleZoomVisibility() {
        boolean zoomVisible = ptzMenu.getVisibility() == VISIBLE;
        log("toggleVisibilitySbZoom > " + zoomVisible);
        ptzMenu.setVisibility(zoomVisible ? GONE : VISIBLE);
        zoomButton.setSelected(!zoomVisible);
    }

    public void setUnusedIndex(int index) {
    }

    /**
     * With no listener set, the tap is silently dropped.
     */
    @Override
    public void onClick(View v) {
        if (remoteGuidanceMenuClickListener != null){
            remoteGuidanceMenuClickListener.onClick(v);
        }
    }

    public void setExposureAuto(boolean exposureAuto) {
        ptzMenu.setExposureAuto(exposureAuto);
    }

    /**
     * Toggles the capture button's container rather than the button, so the slot takes no space
     * while hidden.
     */
    public void setFabCaptureScreenshot(boolean fabCaptureScreenshot) {
        if(fabCaptureScreenshot)
            ((ViewGroup) captureButton.getParent()).setVisibility(VISIBLE);
        else
            ((ViewGroup) captureButton.getParent()).setVisibility(GONE);
    }

    /**
     * Landscape sets both row widths to 0 and places the rows side by side, so their weights share
     * the width. Portrait makes each row match its parent's width and stacks the rows. In each
     * case the second row's weightSum shifts by one with the visibility of the options button's
     * container.
     */
    public void setLandscapeLayout(boolean landscape){

        LinearLayout firstLine = findViewById(R.id.firstLine);
        LinearLayout secondLine = findViewById(R.id.secondLine);

        if(extraButtonsEnabled){
            if(landscape) {
                // With extra buttons, the first row's weightSum is 6. The second row gets weight
                // and weightSum 6 when the options container is visible and 5 when it is not; for
                // example, hidden options give weight 5 out of weightSum 5.
                firstLine.setWeightSum(6);
                ((LinearLayout.LayoutParams) secondLine.getLayoutParams()).weight = ((ViewGroup)optionsMenuButton.getParent()).getVisibility()!=View.VISIBLE ? 5:6;

                secondLine.setWeightSum(((ViewGroup)optionsMenuButton.getParent()).getVisibility()==View.VISIBLE ? 6:5);

                firstLine.getLayoutParams().width = 0;
                secondLine.getLayoutParams().width = 0;
                ((LinearLayout)firstLine.getParent()).setOrientation(HORIZONTAL);

            }
            else{
                // Portrait with extra buttons keeps the second row's weight fixed at 5; its
                // weightSum still follows the options button.
                firstLine.setWeightSum(6);
                ((LinearLayout.LayoutParams) secondLine.getLayoutParams()).weight = 5;

                secondLine.setWeightSum(((ViewGroup)optionsMenuButton.getParent()).getVisibility()==View.VISIBLE ? 6:5);

                firstLine.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                secondLine.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                ((LinearLayout)firstLine.getParent()).setOrientation(VERTICAL);
            }
        }
        else{
            if(landscape) {
                // Without the extra buttons, in either orientation, the first row's weightSum is 4
                // and the second row gets weight 6. The second row's weightSum is 5 with the
                // options button shown and 4 without it.
                firstLine.setWeightSum(4);
                ((LinearLayout.LayoutParams) secondLine.getLayoutParams()).weight = 6 ;

                secondLine.setWeightSum(((ViewGroup)optionsMenuButton.getParent()).getVisibility()!=View.VISIBLE ? 4:5);

                firstLine.getLayoutParams().width = 0;
                secondLine.getLayoutParams().width = 0;
                ((LinearLayout)firstLine.getParent()).setOrientation(HORIZONTAL);

            }
            else{
                firstLine.setWeightSum(4);
                ((LinearLayout.LayoutParams) secondLine.getLayoutParams()).weight = 6;

                secondLine.setWeightSum(((ViewGroup)optionsMenuButton.getParent()).getVisibility()!=View.VISIBLE ? 4:5);

                firstLine.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                secondLine.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                ((LinearLayout)firstLine.getParent()).setOrientation(VERTICAL);
            }
        }

        // Stored after the rows are rebuilt so setOptionsMenuVisible can repeat this call.
        this.landscape = landscape;

        // getHeight returns 0 until the content view has been laid out, so the PTZMenu receives 0
        // if this runs before the first layout pass.
        View mainContent = findViewById(R.id.main_content);
        ptzMenu.setParentViewHeight(mainContent.getHeight());
    }

    /**
     * Keeps the location button visible but stops it taking clicks and dims it to half opacity;
     * enabling it again restores both.
     */
    public void setLocationVisible(boolean enable){
        log("setLocationVisible > " +enable);
        if(enable){
            locationButton.setClickable(true);
            locationButton.setAlpha(1.0f);
        }
        else{
            locationButton.setClickable(false);
            locationButton.setAlpha(0.5f);
        }
    }

    public void setOnRemoteGuidanceMenuClickListener(OnRemoteGuidanceMenuClickListener remoteGuidanceMenuClickListener) {
        this.remoteGuidanceMenuClickListener = remoteGuidanceMenuClickListener;
    }

    /**
     * Showing or hiding the options container changes the row weightSums, so the rows are rebuilt
     * with the last stored orientation.
     */
    public void setOptionsMenuVisible(boolean enable){
        log("setOptionsMenuVisible > " +enable);
        if(enable){
            ((ViewGroup) optionsMenuButton.getParent()).setVisibility(VISIBLE);
        }
        else{
            ((ViewGroup) optionsMenuButton.getParent()).setVisibility(GONE);
        }
        setLandscapeLayout(landscape);

    }

    public void setPtzMenuClickListener(PTZMenu.PtzMenuListener ptzMenuListener){
        ptzMenu.setPtzMenuClickListener(ptzMenuListener);
    }

    public void setSelectedAntibanding(String antibanding) {
        ptzMenu.setSelectedAntibanding(antibanding);
    }

    /**
     * Hides or shows the swap button's container without touching the extraButtonsEnabled flag or
     * the row weights.
     */
    public void setSwapVideoVisible(boolean visible) {
        log("setSwapVideoVisible > " +visible);
        if(visible){
            ((ViewGroup)swapVideoButton.getParent()).setVisibility(VISIBLE);
        }
        else{
            ((ViewGroup)swapVideoButton.getParent()).setVisibility(GONE);
        }
    }

}
