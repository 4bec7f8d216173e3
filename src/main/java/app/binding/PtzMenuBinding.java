package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelnerio.facepro.R;

/**
 * View binding for view_ptz_menu, the pan/tilt pad with zoom, exposure, anti-banding and preset positions that PTZMenu
 * inflates. The pad buttons keep the ids the PTZ listeners compare (btnMove*, ivZoom*, ivExposure*, btnResetPosition).
 */
public final class PtzMenuBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View anchorView;

    @NonNull
    public final Button btnGoPos;

    @NonNull
    public final Button btnHold1;

    @NonNull
    public final Button btnHold2;

    @NonNull
    public final Button btnOption1;

    @NonNull
    public final Button btnOption2;

    @NonNull
    public final Button btnPanTilt1;

    @NonNull
    public final Button btnPanTilt2;

    @NonNull
    public final Button btnPanTilt3;

    @NonNull
    public final Button btnPanTilt4;

    @NonNull
    public final Button btnPanTilt5;

    @NonNull
    public final Button btnPanTilt6;

    @NonNull
    public final Button btnPanTilt7;

    @NonNull
    public final Button btnPanTilt8;

    @NonNull
    public final Button btnSetPos;

    @NonNull
    public final CheckBox cbExposureAuto;

    @NonNull
    public final LinearLayout controlsLayout;

    @NonNull
    public final ImageView ivPtz;

    @NonNull
    public final LinearLayout layoutExposure;

    @NonNull
    public final LinearLayout layoutFlash;

    @NonNull
    public final LinearLayout layoutPosition;

    @NonNull
    public final LinearLayout layoutZoom;

    @NonNull
    public final ConstraintLayout ptzLayout;

    @NonNull
    public final AppCompatSpinner spinnerAntibanding;

    @NonNull
    public final TextView tvPosition1;

    @NonNull
    public final TextView tvPosition2;

    @NonNull
    public final TextView tvPosition3;

    @NonNull
    public final TextView tvPosition4;

    @NonNull
    public final TextView tvPosition5;

    @NonNull
    public final TextView tvPosition6;

    private PtzMenuBinding(@NonNull ConstraintLayout rootView, @NonNull View anchorView,
            @NonNull Button btnGoPos, @NonNull Button btnHold1, @NonNull Button btnHold2,
            @NonNull Button btnOption1, @NonNull Button btnOption2, @NonNull Button btnPanTilt1,
            @NonNull Button btnPanTilt2, @NonNull Button btnPanTilt3, @NonNull Button btnPanTilt4,
            @NonNull Button btnPanTilt5, @NonNull Button btnPanTilt6, @NonNull Button btnPanTilt7,
            @NonNull Button btnPanTilt8, @NonNull Button btnSetPos,
            @NonNull CheckBox cbExposureAuto, @NonNull LinearLayout controlsLayout,
            @NonNull ImageView ivPtz, @NonNull LinearLayout layoutExposure,
            @NonNull LinearLayout layoutFlash, @NonNull LinearLayout layoutPosition,
            @NonNull LinearLayout layoutZoom, @NonNull ConstraintLayout ptzLayout,
            @NonNull AppCompatSpinner spinnerAntibanding, @NonNull TextView tvPosition1,
            @NonNull TextView tvPosition2, @NonNull TextView tvPosition3,
            @NonNull TextView tvPosition4, @NonNull TextView tvPosition5,
            @NonNull TextView tvPosition6) {
        this.rootView = rootView;
        this.anchorView = anchorView;
        this.btnGoPos = btnGoPos;
        this.btnHold1 = btnHold1;
        this.btnHold2 = btnHold2;
        this.btnOption1 = btnOption1;
        this.btnOption2 = btnOption2;
        this.btnPanTilt1 = btnPanTilt1;
        this.btnPanTilt2 = btnPanTilt2;
        this.btnPanTilt3 = btnPanTilt3;
        this.btnPanTilt4 = btnPanTilt4;
        this.btnPanTilt5 = btnPanTilt5;
        this.btnPanTilt6 = btnPanTilt6;
        this.btnPanTilt7 = btnPanTilt7;
        this.btnPanTilt8 = btnPanTilt8;
        this.btnSetPos = btnSetPos;
        this.cbExposureAuto = cbExposureAuto;
        this.controlsLayout = controlsLayout;
        this.ivPtz = ivPtz;
        this.layoutExposure = layoutExposure;
        this.layoutFlash = layoutFlash;
        this.layoutPosition = layoutPosition;
        this.layoutZoom = layoutZoom;
        this.ptzLayout = ptzLayout;
        this.spinnerAntibanding = spinnerAntibanding;
        this.tvPosition1 = tvPosition1;
        this.tvPosition2 = tvPosition2;
        this.tvPosition3 = tvPosition3;
        this.tvPosition4 = tvPosition4;
        this.tvPosition5 = tvPosition5;
        this.tvPosition6 = tvPosition6;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PtzMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PtzMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_ptz_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static PtzMenuBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.anchorView;
            View anchorView = ViewBindings.findChildViewById(rootView, id);
            if (anchorView == null) {
                break missingId;
            }

            id = R.id.btnGoPos;
            Button btnGoPos = ViewBindings.findChildViewById(rootView, id);
            if (btnGoPos == null) {
                break missingId;
            }

            id = R.id.ivZoomIn;
            Button btnHold1 = ViewBindings.findChildViewById(rootView, id);
            if (btnHold1 == null) {
                break missingId;
            }

            id = R.id.ivZoomOut;
            Button btnHold2 = ViewBindings.findChildViewById(rootView, id);
            if (btnHold2 == null) {
                break missingId;
            }

            id = R.id.ivExposureIncrease;
            Button btnOption1 = ViewBindings.findChildViewById(rootView, id);
            if (btnOption1 == null) {
                break missingId;
            }

            id = R.id.ivExposureDecrease;
            Button btnOption2 = ViewBindings.findChildViewById(rootView, id);
            if (btnOption2 == null) {
                break missingId;
            }

            id = R.id.btnMoveUp;
            Button btnPanTilt1 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt1 == null) {
                break missingId;
            }

            id = R.id.btnMoveRightUp;
            Button btnPanTilt2 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt2 == null) {
                break missingId;
            }

            id = R.id.btnMoveRight;
            Button btnPanTilt3 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt3 == null) {
                break missingId;
            }

            id = R.id.btnMoveRightDown;
            Button btnPanTilt4 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt4 == null) {
                break missingId;
            }

            id = R.id.btnMoveDown;
            Button btnPanTilt5 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt5 == null) {
                break missingId;
            }

            id = R.id.btnMoveLeftDown;
            Button btnPanTilt6 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt6 == null) {
                break missingId;
            }

            id = R.id.btnMoveLeft;
            Button btnPanTilt7 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt7 == null) {
                break missingId;
            }

            id = R.id.btnMoveLeftUp;
            Button btnPanTilt8 = ViewBindings.findChildViewById(rootView, id);
            if (btnPanTilt8 == null) {
                break missingId;
            }

            id = R.id.btnSetPos;
            Button btnSetPos = ViewBindings.findChildViewById(rootView, id);
            if (btnSetPos == null) {
                break missingId;
            }

            id = R.id.cbExposureAuto;
            CheckBox cbExposureAuto = ViewBindings.findChildViewById(rootView, id);
            if (cbExposureAuto == null) {
                break missingId;
            }

            id = R.id.controlsLayout;
            LinearLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
            if (controlsLayout == null) {
                break missingId;
            }

            id = R.id.btnResetPosition;
            ImageView ivPtz = ViewBindings.findChildViewById(rootView, id);
            if (ivPtz == null) {
                break missingId;
            }

            id = R.id.layoutExposure;
            LinearLayout layoutExposure = ViewBindings.findChildViewById(rootView, id);
            if (layoutExposure == null) {
                break missingId;
            }

            id = R.id.layoutFlash;
            LinearLayout layoutFlash = ViewBindings.findChildViewById(rootView, id);
            if (layoutFlash == null) {
                break missingId;
            }

            id = R.id.layoutPosition;
            LinearLayout layoutPosition = ViewBindings.findChildViewById(rootView, id);
            if (layoutPosition == null) {
                break missingId;
            }

            id = R.id.layoutZoom;
            LinearLayout layoutZoom = ViewBindings.findChildViewById(rootView, id);
            if (layoutZoom == null) {
                break missingId;
            }

            id = R.id.spinnerAntibanding;
            AppCompatSpinner spinnerAntibanding = ViewBindings.findChildViewById(rootView, id);
            if (spinnerAntibanding == null) {
                break missingId;
            }

            id = R.id.tvPosition1;
            TextView tvPosition1 = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition1 == null) {
                break missingId;
            }

            id = R.id.tvPosition2;
            TextView tvPosition2 = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition2 == null) {
                break missingId;
            }

            id = R.id.tvPosition3;
            TextView tvPosition3 = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition3 == null) {
                break missingId;
            }

            id = R.id.tvPosition4;
            TextView tvPosition4 = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition4 == null) {
                break missingId;
            }

            id = R.id.tvPosition5;
            TextView tvPosition5 = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition5 == null) {
                break missingId;
            }

            id = R.id.tvPosition6;
            TextView tvPosition6 = ViewBindings.findChildViewById(rootView, id);
            if (tvPosition6 == null) {
                break missingId;
            }

            return new PtzMenuBinding((ConstraintLayout) rootView, anchorView, btnGoPos, btnHold1,
                    btnHold2, btnOption1, btnOption2, btnPanTilt1, btnPanTilt2, btnPanTilt3,
                    btnPanTilt4, btnPanTilt5, btnPanTilt6, btnPanTilt7, btnPanTilt8, btnSetPos,
                    cbExposureAuto, controlsLayout, ivPtz, layoutExposure, layoutFlash,
                    layoutPosition, layoutZoom, (ConstraintLayout) rootView, spinnerAntibanding,
                    tvPosition1, tvPosition2, tvPosition3, tvPosition4, tvPosition5, tvPosition6);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
