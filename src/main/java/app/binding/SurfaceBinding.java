/*
 * Abstract base holding a title TextView and a SurfaceView, both set once from the subclass
 * constructor, plus a protected label value for subclasses to use.
 */
package app.binding;

import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class SurfaceBinding extends ViewDataBinding  {

    protected String label;
    public final TextView titleView;
    public final SurfaceView surfaceView;

    protected SurfaceBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView titleView
        , android.view.SurfaceView surfaceView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.surfaceView = surfaceView;
    }

}
