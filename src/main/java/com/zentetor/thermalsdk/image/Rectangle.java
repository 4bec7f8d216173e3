package com.zentetor.thermalsdk.image;

/**
 * A rectangle in image coordinates: top-left corner (x, y), width and height in pixels.
 */
public final class Rectangle {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
