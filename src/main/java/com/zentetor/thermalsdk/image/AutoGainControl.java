/*
 * Auto gain control settings with fixed behaviour: the getters return 0, null or false, and the
 * setters discard their arguments, so a value that is set is never read back.
 */
package com.zentetor.thermalsdk.image;

class AutoGainControl
{

    public float getLowerThreshold()
    {
        return 0;
    }


    public Rectangle getRectangle()
    {
        return null;
    }


    public float getUpperThreshold()
    {
        return 0;
    }


    public boolean isEnabled()
    {
        return false;
    }


    public void setEnabled(boolean isEnabled)
    {

    }


    public void setLowerThreshold(float lowerThreshold)
    {

    }


    public void setRectangle(Rectangle rectangle)
    {

    }


    public void setUpperThreshold(float upperThreshold)
    {

    }

}
