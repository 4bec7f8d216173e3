package com.pelnerio.norlevan.screen.ui;

/**
 * The display's size in pixels and the status bar's height, as UiHelper.getScreenSize measures them.
 */
public class ScreenSize {
    public final int width;
    public final int height;
    public final int statusBarHeight;

    public ScreenSize(int width, int height, int statusBarHeight) {
        this.width = width;
        this.height = height;
        this.statusBarHeight = statusBarHeight;
    }
}
