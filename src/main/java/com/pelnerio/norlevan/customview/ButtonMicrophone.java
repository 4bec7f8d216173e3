/*
 * Draws a microphone icon from a vector whose named paths (head, body, mute slash, volume bar) are
 * recoloured and trimmed to show the on/off state and the input level. animateMicrophone stores
 * the state, resets the trims and colours, and when animating steps the mute path's trim on a
 * handler every 15 ms, posting each redraw to the main looper. setVolume moves the volume trim
 * only while the microphone is on. initialize looks up the four paths by name before any other
 * use.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.sdsmdg.harjot.vectormaster.VectorMasterView;

import com.sdsmdg.harjot.vectormaster.models.PathModel;

public class ButtonMicrophone extends VectorMasterView {

    private PathModel headPath, bodyPath, mutePath, volumePath;
    private int activeColor, inactiveColor;

    private boolean mainControlButton;
    private boolean microphoneOn = true;

    private Handler animationHandler;
    private Handler mainHandler;

    /**
     * Trim progress of the mute slash, each from 0 to 1: offProgress sets its end and onProgress
     * its start; updateColors resets both.
     */
    private float onProgress = 0f, offProgress = 0f;


    public ButtonMicrophone(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ButtonMicrophone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private int getColor() {
        return microphoneOn ? activeColor : inactiveColor;
    }

    private void initialize() {
        mainHandler = new Handler(Looper.getMainLooper());
        // Handler() binds to the looper of the thread running the constructor, unlike mainHandler.
        animationHandler = new Handler();
        headPath = getPathModelByName("microphone_head");
        bodyPath = getPathModelByName("microphone_body");
        mutePath = getPathModelByName("mute");
        volumePath = getPathModelByName("volume");
        setColors(Color.WHITE, Color.WHITE);
        setVolume(0);
    }

    private void updateColors() {
        int color = getColor();
        headPath.setFillColor(color);
        headPath.setStrokeColor(color);
        bodyPath.setFillColor(color);
        mutePath.setFillColor(color);
        volumePath.setFillColor(color);
        update();

        // Starting with end 1 when on lets onProgress grow the start and erase the slash; starting
        // with end 0 when off lets offProgress grow the end and draw it in.
        onProgress = 0f;
        offProgress = microphoneOn ? 1f : 0f;
    }

    public boolean isMicrophoneOn() {
        return microphoneOn;
    }

    public void setColors(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        updateColors();
    }

    public void setMainControlButton(boolean mainControlButton) {
        this.mainControlButton = mainControlButton;
        setColors(Color.WHITE, Color.BLACK);
    }

    public void setMicrophoneOn(boolean microphoneOn) {
        animateMicrophone(microphoneOn, true);
    }

    public void setMicrophoneOnAndSelectedParent(boolean microphoneOn) {
        animateMicrophone(microphoneOn, true);
        ((View) getParent()).setSelected(!microphoneOn);
    }

    public void setVolume(int dbValue) {
        if (!microphoneOn) return;

        // map the input level to a 0..100 range
        int mappedValue = (dbValue - 55) * 2 + 50;
        // bounds
        if (mappedValue < 0) mappedValue = 0;
        else if (mappedValue > 100) mappedValue = 100;

        volumePath.setTrimPathEnd(mappedValue/100f);
        volumePath.setTrimPathStart(0f);

        update();
    }

    public void animateMicrophone(boolean microphoneOn, boolean animate) {
        this.microphoneOn = microphoneOn;

        volumePath.setTrimPathEnd(microphoneOn ? 0f : 1f);
        volumePath.setTrimPathStart(0f);

        // The slash is drawn when off, or during any animation so that the trim steps can reveal
        // or hide it.
        mutePath.setStrokeWidth(!microphoneOn || animate ? 100f : 0f);
        updateColors();

        if (!animate) return;
        animationHandler.post(new Runnable() {
            public void run() {
                if (ButtonMicrophone.this.microphoneOn) {
                    // Steps of 0.04 every 15 ms reach 1 in about 25 steps; the runnable stops
                    // re-posting itself once progress reaches 1.
                    if (onProgress < 1f) {
                        onProgress += 0.04f;
                        animationHandler.postDelayed(this, 15);
                    }
                } else {
                    if (offProgress < 1f) {
                        offProgress += 0.04f;
                        animationHandler.postDelayed(this, 15);
                    }
                }

                mutePath.setTrimPathEnd(offProgress);
                mutePath.setTrimPathStart(onProgress);
                // Trims change on animationHandler's thread, while the redraw is posted to the
                // main looper.
                mainHandler.post(new Runnable() {
                    public void run() {
                        update();
                    }
                });
            }
        });
    }
}
