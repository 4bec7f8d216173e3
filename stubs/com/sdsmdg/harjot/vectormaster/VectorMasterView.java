// Stand-in for VectorMaster's com.sdsmdg.harjot.vectormaster.VectorMasterView (no registry serves that
// library): draws the paths of the vector drawable named by the layout's app:vector_src, and lets the code
// change each named path's colours, stroke width and trim at run time.
package com.sdsmdg.harjot.vectormaster;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.PathParser;

import com.sdsmdg.harjot.vectormaster.models.PathModel;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class VectorMasterView extends View {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String APP = "http://schemas.android.com/apk/res-auto";

    private final Map<String, PathModel> paths = new LinkedHashMap<>();
    private float viewportWidth = 1;
    private float viewportHeight = 1;

    public VectorMasterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VectorMasterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int vector = attrs == null ? 0 : attrs.getAttributeResourceValue(APP, "vector_src", 0);
        if (vector != 0) {
            readVector(vector);
        }
    }

    private void readVector(int resource) {
        try (XmlResourceParser parser = getResources().getXml(resource)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("vector".equals(parser.getName())) {
                    viewportWidth = parser.getAttributeFloatValue(ANDROID, "viewportWidth", 1);
                    viewportHeight = parser.getAttributeFloatValue(ANDROID, "viewportHeight", 1);
                } else if ("path".equals(parser.getName())) {
                    String name = parser.getAttributeValue(ANDROID, "name");
                    PathModel path = new PathModel(PathParser.createPathFromPathData(parser.getAttributeValue(ANDROID, "pathData")));
                    path.setFillColor(parser.getAttributeIntValue(ANDROID, "fillColor", 0));
                    path.setStrokeColor(parser.getAttributeIntValue(ANDROID, "strokeColor", 0));
                    path.setStrokeWidth(parser.getAttributeFloatValue(ANDROID, "strokeWidth", 0));
                    paths.put(name != null ? name : "path" + paths.size(), path);
                }
            }
        } catch (Exception e) {
            Log.w("VectorMasterView", "cannot read the vector drawable", e);
        }
    }

    /** The path of that android:name; a name the drawable lacks gets an empty path, so changes to it draw nothing. */
    public PathModel getPathModelByName(String name) {
        PathModel path = paths.get(name);
        if (path == null) {
            path = new PathModel(null);
            paths.put(name, path);
        }
        return path;
    }

    /** Redraws with the paths' current settings. */
    public void update() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(getWidth() / viewportWidth, getHeight() / viewportHeight);
        for (PathModel path : paths.values()) {
            path.draw(canvas);
        }
        canvas.restore();
    }
}
