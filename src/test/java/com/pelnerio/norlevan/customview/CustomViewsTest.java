package com.pelnerio.norlevan.customview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.dialer.DialerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void circularImageShowsItsPictureOnlyInsideTheCircle() {
        CircularImageView view = new CircularImageView(activity);
        view.setBorderAlpha(0f);
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        view.setImageBitmap(picture);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));

        assertEquals(Color.RED, out.getPixel(50, 50));
        // The wide picture is centre-cropped, so it fills the circle to its top and bottom...
        assertEquals(Color.RED, out.getPixel(50, 3));
        // ...and nothing is drawn in the corners outside it.
        assertEquals(Color.TRANSPARENT, out.getPixel(3, 3));
        assertEquals(Color.TRANSPARENT, out.getPixel(96, 96));
    }

    @Test
    public void dialPadTellsTheNumberAndCallsIt() {
        DialerView dialer = new DialerView(activity, null);
        List<String> events = new ArrayList<>();
        dialer.setOnDialingChanged(new DialerView.OnDialingChangedListener() {
            public void onPrimaryCall(String n) { events.add("call " + n); }
            public void onSecondaryCall(String n) { events.add("video " + n); }
            public void onNumberChanged(String n) { events.add("number " + n); }
            public void onNumberCleared(String n) { events.add("cleared " + n); }
            public void onHide(String n) { events.add("hide " + n); }
        });
        button(dialer, "Call").performClick();
        button(dialer, "1").performClick();
        button(dialer, "0").performClick();
        button(dialer, "#").performClick();
        button(dialer, "Delete").performClick();
        button(dialer, "Call").performClick();
        button(dialer, "Delete").performLongClick();
        button(dialer, "Video").performClick();

        // Calling with no number does nothing; a long press on delete clears the number.
        assertEquals(List.of("number 1", "number 10", "number 10#", "number 10", "call 10", "cleared "), events);
    }

    @Test
    public void pagedListAsksForMorePagesOnlyAtItsEndAndWhileNotLoading() {
        List<Integer> asked = new ArrayList<>();
        ListScrollListener listener = new ListScrollListener(activity, new ListView(activity)) {
            public void onListScrolled(AbsListView v, int first, int visible, int total) { }
            public void onLoadMore(int dragState) { asked.add(dragState); setLoading(true); }
        };
        listener.onScroll(null, 0, 10, 40);
        listener.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        listener.onScroll(null, 30, 10, 40);
        listener.onScroll(null, 31, 10, 40);
        listener.onLoadFinished();
        listener.setAllLoaded();
        listener.onScroll(null, 70, 10, 80);

        assertEquals(List.of(AbsListView.OnScrollListener.SCROLL_STATE_FLING), asked);
    }

    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = button((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
