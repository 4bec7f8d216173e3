/*
 * Static helpers for placing a view on a secondary display as a Presentation. createPresentation
 * builds a GlxssPresentation on the given Display and detaches the view from any old parent. It
 * then sets a window type chosen by SDK level, sizes the window and makes it non-focusable. It
 * never calls show(), so the caller must. destroyPresentation dismisses a presentation, and
 * getVirtualDisplay looks one up by id.
 */
package com.selvovel.glass3.core.lcd.client;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selvovel.glxss.common.utils.LogUtil;

public class DisplayUtils {

    private static final String TAG = "DisplayUtils";

    public static Presentation createPresentation(Context context,
                                                  View view,
                                                  Display pDisplay,
                                                  int width,
                                                  int height,
                                                  Drawable drawable) {


        // The short overload always requests the SDK-dependent window type by passing hasFocus
        // true.
        return createPresentation(context, view, pDisplay, width, height, true, drawable);
    }

    public static void destroyPresentation(Presentation presentation) {
        if (presentation != null) {
            LogUtil.d(TAG,"Dismissing presentation because the current route no longer has a presentation display.");
            try {
                // Exceptions from dismiss are swallowed so that teardown continues.
                presentation.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Display getVirtualDisplay(Context context, int displayId) {
        DisplayManager manager = (DisplayManager) context.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
        // Returns null when the display service is unavailable or no display has that id.
        return manager !=null?manager.getDisplay(displayId):null;
    }

    public static Presentation createPresentation(Context context, View contentView, Display pDisplay, int width, int height, boolean hasFocus, Drawable drawable) {

        Presentation presentation = null;
        // A null display yields null without creating anything.
        if (pDisplay != null) {
            try {

                presentation = new GlxssPresentation(context.getApplicationContext(), pDisplay);
                // A view can have only one parent, so it is detached before setContentView adopts
                // it.
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                if (drawable == null) {
                    // Without a drawable the view gets an opaque near-black background.
                    contentView.setBackgroundColor(Color.rgb(1, 1, 1));
                }
                presentation.setContentView(contentView);

                if (hasFocus) {
                    //根据系统版本设置presentation窗口类型
                    Window window = presentation.getWindow();
                    if(window != null){
                        // Android 12 and later use a private presentation, O to 11 an application
                        // overlay, and older versions the phone window type. The overlay types
                        // require the draw-over-other-apps permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            window.setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        } else {
                            window.setType(WindowManager.LayoutParams.TYPE_PHONE);
                        }
                    }
                }


                // presentation.getWindow() is dereferenced here without the null check used above.
                WindowManager.LayoutParams attributes = presentation.getWindow().getAttributes();
                attributes.width = width;
                attributes.height = height;

                //不抢占焦点
                attributes.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                if (drawable != null) {
                    presentation.getWindow().setBackgroundDrawable(drawable);
                }

                // The edited copy takes effect only once it is set back on the window.
                presentation.getWindow().setAttributes(attributes);

            } catch (WindowManager.InvalidDisplayException ex) {
                LogUtil.e(TAG,"Couldn't show presentation!  Display was removed in " + "the meantime.", ex);
            }
        }
        return presentation;
    }

}
