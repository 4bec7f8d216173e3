// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.BaiduMap (no registry serves that SDK; it draws with a native engine).
// No map is drawn: it keeps the markers and where the map looks, and tells the listener of each move.
package com.baidu.mapapi.map;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public final class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    /** The reason a move was made: by the app. */
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> overlays = new ArrayList<>();
    private MapStatus status;
    private OnMapStatusChangeListener listener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.listener = listener;
    }

    public void addOverlay(MarkerOptions options) {
        overlays.add(options);
    }

    public void clear() {
        overlays.clear();
    }

    /** Null until the map has been moved to a place. */
    public Projection getProjection() {
        return status == null ? null : new Projection(view, status);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        animateMapStatus(update, 0);
    }

    /** Moves at once; the listener hears the start and the end of the move. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        MapStatus next = new MapStatus(update.target, new Point(view.getWidth() / 2, view.getHeight() / 2), update.zoom);
        if (listener != null) {
            listener.onMapStatusChangeStart(status != null ? status : next);
            listener.onMapStatusChangeStart(status != null ? status : next, REASON_DEVELOPER_ANIMATION);
        }
        status = next;
        if (listener != null) {
            listener.onMapStatusChange(next);
            listener.onMapStatusChangeFinish(next);
        }
    }
}
