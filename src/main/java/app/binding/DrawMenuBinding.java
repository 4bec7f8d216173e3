/*
 * Binds the view_floating_draw_menu layout with plain view binding, with no variables or
 * rebinding. inflate builds the view tree and passes it to bind. bind looks up nine child image
 * views by id and constructs the binding only when all of them are present. The root itself must
 * be a LinearLayout, and getRoot returns it unchanged.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class DrawMenuBinding implements ViewBinding {
    public final ImageView clearButton;
    public final ImageView highlighterButton;
    public final ImageView insertTextButton;
    public final ImageView lineArrowButton;
    public final ImageView measuringButton;
    public final ImageView ovalButton;
    public final ImageView penToolButton;
    public final ImageView rectangleButton;
    public final ImageView touchButton;
    /**
     * Private and exposed only through getRoot, typed as LinearLayout so callers get the concrete
     * layout type.
     */
    private final LinearLayout rootView;

    /**
     * Private, so instances come only from bind, which ensures no argument is null.
     */
    private DrawMenuBinding( LinearLayout rootView2, ImageView clearButton2, ImageView highlighterButton2, ImageView insertTextButton2, ImageView lineArrowButton2, ImageView measuringButton2, ImageView ovalButton2, ImageView penToolButton2, ImageView rectangleButton2, ImageView touchButton2) {
        this.rootView = rootView2;
        this.clearButton = clearButton2;
        this.highlighterButton = highlighterButton2;
        this.insertTextButton = insertTextButton2;
        this.lineArrowButton = lineArrowButton2;
        this.measuringButton = measuringButton2;
        this.ovalButton = ovalButton2;
        this.penToolButton = penToolButton2;
        this.rectangleButton = rectangleButton2;
        this.touchButton = touchButton2;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DrawMenuBinding inflate( LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent without attaching lets the inflater build layout params for the root
        // from the parent's type; attaching, if requested, is done by hand below.
        View root = inflater.inflate(R.layout.view_floating_draw_menu, parent, false);
        if (attachToParent) {
            // Throws NullPointerException when attachToParent is true and parent is null; when
            // attachToParent is false, a null parent is accepted.
            parent.addView(root);
        }
        // bind checks for the required children, so a layout missing one fails here rather than at
        // first use.
        return bind(root);
    }

    /**
     * Looks up children in a fixed order and stops at the first missing one, whose resource name
     * goes into the exception. Example: if vClear is found but vHighlighter is absent, the message
     * names vHighlighter, and vInsertText through vTouch are never queried.
     */
    public static DrawMenuBinding bind( View rootView2) {
        String name;
        ImageView clearButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vClear);
        if (clearButton != null) {
            ImageView highlighterButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vHighlighter);
            if (highlighterButton != null) {
                ImageView insertTextButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vInsertText);
                if (insertTextButton != null) {
                    ImageView lineArrowButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vLineArrow);
                    if (lineArrowButton != null) {
                        ImageView measuringButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vMeasuring);
                        if (measuringButton != null) {
                            ImageView ovalButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vOval);
                            if (ovalButton != null) {
                                ImageView penToolButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vPentool);
                                if (penToolButton != null) {
                                    ImageView rectangleButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vRectangle);
                                    if (rectangleButton != null) {
                                        ImageView touchButton = (ImageView) ViewBindings.findChildViewById(rootView2, R.id.vTouch);
                                        if (touchButton != null) {
                                            // Throws ClassCastException when the root passed in is
                                            // not a LinearLayout, even after all children are
                                            // found.
                                            LinearLayout linearLayout = (LinearLayout) rootView2;
                                            return new DrawMenuBinding(linearLayout, clearButton, highlighterButton, insertTextButton, lineArrowButton, measuringButton, ovalButton, penToolButton, rectangleButton, touchButton);
                                        }
                                        name = rootView2.getResources().getResourceName(R.id.vTouch);
                                    } else {
                                        name = rootView2.getResources().getResourceName(R.id.vRectangle);
                                    }
                                } else {
                                    name = rootView2.getResources().getResourceName(R.id.vPentool);
                                }
                            } else {
                                name = rootView2.getResources().getResourceName(R.id.vOval);
                            }
                        } else {
                            name = rootView2.getResources().getResourceName(R.id.vMeasuring);
                        }
                    } else {
                        name = rootView2.getResources().getResourceName(R.id.vLineArrow);
                    }
                } else {
                    name = rootView2.getResources().getResourceName(R.id.vInsertText);
                }
            } else {
                name = rootView2.getResources().getResourceName(R.id.vHighlighter);
            }
        } else {
            name = rootView2.getResources().getResourceName(R.id.vClear);
        }
        // Every failing branch ends here, with name holding the resource name of the first missing
        // id in the package:type/entry form that getResourceName returns.
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
