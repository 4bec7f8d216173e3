/*
 * Mutable holder for image alignment values: width, height, pan offsets, rotation and zoom.
 * Setters store values as given, with no range checks, and a field that was never set reads as
 * zero.
 */
package com.zentetor.thermalsdk.image;

class AlignmentData
{
    private int  mWidth;
    private int  mHeight;
    private int  mPanX;
    private int  mPanY;
    private float mRotation;
    private float mZoom;

    public int getHeight()
    {
        return this.mHeight;
    }

    public int getPanX()
    {
        return this.mPanX;
    }

    public int getPanY()
    {
        return this.mPanY;
    }

    public float getRotation()
    {
        return this.mRotation;
    }

    public int getWidth()
    {
        return this.mWidth;
    }

    public float getZoom()
    {
        return this.mZoom;
    }

    public void setHeight(int height)
    {
        this.mHeight = height;
    }

    public void setPanX(int panX)
    {
        this.mPanX = panX;
    }

    public void setPanY(int panY)
    {
        this.mPanY = panY;
    }

    public void setRotation(float rotation)
    {
        this.mRotation = rotation;
    }

    public void setWidth(int width)
    {
        this.mWidth = width;
    }

    public void setZoom(float zoom)
    {
        this.mZoom = zoom;
    }


    @Override
    public String toString()
    {
        // Lists all six fields in declaration order, for example AlignmentData [mWidth=640,
        // mHeight=480, mPanX=0, mPanY=0, mRotation=0.0, mZoom=1.0].
        return "AlignmentData [mWidth=" + this.mWidth + ", mHeight=" + this.mHeight
            + ", mPanX=" + this.mPanX + ", mPanY=" + this.mPanY + ", mRotation="
            + this.mRotation + ", mZoom=" + this.mZoom + "]";
    }

}
