/*
 * Abstract base for a binding that stores four view references and three nullable variables.
 * Subclasses such as BarcodeScannerBinding write the variables in their setters and read them in
 * executeBindings. Because the setters are abstract, all dirty tracking and view updates happen in
 * the subclass.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pelnerio.norlevan.customview.cropimage.CropLayout;

public abstract class CropScannerBinding extends ViewDataBinding {
    /**
     * May be null; BarcodeScannerBinding unboxes a null visibility to 0 and null booleans to
     * false.
     */
    protected Integer mCropVisibility;
    protected Boolean mImageEnabled;
    protected Boolean mFabVisible;
    public final CropLayout cropLayout;
    public final FloatingActionButton fabButton;
    public final ImageView imageView;
    public final DecoratedBarcodeView zxingBarcodeScanner;

    public abstract void setCropVisibility( Integer CropVisibility);

    public abstract void setImageEnabled( Boolean ImageEnabled);

    public abstract void setFabVisible( Boolean FabVisible);

    /**
     * Arguments are stored by position, so the caller must pass the crop layout, button, image
     * view and scanner in this order.
     */
    protected CropScannerBinding( Object _bindingComponent, View _root, int _localFieldCount, CropLayout cropLayout2, FloatingActionButton floatingActionButton, ImageView imageView2,
            DecoratedBarcodeView zxingBarcodeScanner2) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cropLayout = cropLayout2;
        this.fabButton = floatingActionButton;
        this.imageView = imageView2;
        this.zxingBarcodeScanner = zxingBarcodeScanner2;
    }
}
