package com.selvovel.glass3.core.sensor.client;

/**
 * @ClassName: HeadGestureListener
 * @Description: HeadGestureListener
 */
public interface HeadGestureListener {

    /**
     * 返回当前欧拉角对应的手势<br/>
     *
     * @param gesture 手势
     */
    public void onHeadGestureChanged(int gesture);

}
