/*
 * Gives typed access to the views of the screen_config_ip_camera layout, whose root is a
 * ConstraintLayout. bind looks up the children by id in a fixed order and throws a
 * NullPointerException naming the first required one that is absent. vgONVIFCamera is looked up
 * without that check and is stored as null when absent. Both inflate overloads build the view tree
 * and then delegate to bind, so every instance passes the same checks. Once built, the binding
 * keeps only final view references.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnerio.facepro.R;

public final class ScreenConfigIpCameraBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnLogin;

    @NonNull
    public final Button btnSetting;

    @NonNull
    public final CheckBox cbxTypeIP;

    @NonNull
    public final CheckBox cbxTypeNormal;

    @NonNull
    public final TextView desAuthenticate;

    @NonNull
    public final EditText edtIpAdress;

    @NonNull
    public final EditText edtPassword;

    @NonNull
    public final EditText edtServer;

    @NonNull
    public final EditText edtUsername;

    @NonNull
    public final ImageView icLoginError;

    @NonNull
    public final ImageView icLoginSuccess;

    @NonNull
    public final RadioButton rdbNormal;

    @NonNull
    public final RadioButton rdbOnvif;

    @NonNull
    public final RadioButton rdbPV600SH;

    @NonNull
    public final LinearLayout vgButtonSignIn;

    @NonNull
    public final LinearLayout vgConfigCamera;

    /**
     * The only field that may be null; callers must check it before use, unlike the other fields.
     */
    @Nullable
    public final LinearLayout vgONVIFCamera;

    @NonNull
    public final LinearLayout vgPTZCamera;

    /**
     * Private, so instances come only from bind, and the checks there cannot be skipped.
     */
    private ScreenConfigIpCameraBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnLogin,
            @NonNull Button btnSetting, @NonNull CheckBox cbxTypeIP,
            @NonNull CheckBox cbxTypeNormal, @NonNull TextView desAuthenticate,
            @NonNull EditText edtIpAdress, @NonNull EditText edtPassword, @NonNull EditText edtServer,
            @NonNull EditText edtUsername, @NonNull ImageView icLoginError,
            @NonNull ImageView icLoginSuccess, @NonNull RadioButton rdbNormal,
            @NonNull RadioButton rdbOnvif, @NonNull RadioButton rdbPV600SH,
            @NonNull LinearLayout vgButtonSignIn, @NonNull LinearLayout vgConfigCamera,
            @Nullable LinearLayout vgONVIFCamera, @NonNull LinearLayout vgPTZCamera) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.btnSetting = btnSetting;
        this.cbxTypeIP = cbxTypeIP;
        this.cbxTypeNormal = cbxTypeNormal;
        this.desAuthenticate = desAuthenticate;
        this.edtIpAdress = edtIpAdress;
        this.edtPassword = edtPassword;
        this.edtServer = edtServer;
        this.edtUsername = edtUsername;
        this.icLoginError = icLoginError;
        this.icLoginSuccess = icLoginSuccess;
        this.rdbNormal = rdbNormal;
        this.rdbOnvif = rdbOnvif;
        this.rdbPV600SH = rdbPV600SH;
        this.vgButtonSignIn = vgButtonSignIn;
        this.vgConfigCamera = vgConfigCamera;
        this.vgONVIFCamera = vgONVIFCamera;
        this.vgPTZCamera = vgPTZCamera;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Narrows ViewBinding's View return type to the layout's actual root type.
        return rootView;
    }

    @NonNull
    public static ScreenConfigIpCameraBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no layout params from a parent and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenConfigIpCameraBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attaching is done by hand so the inflated
        // root, not the parent, is passed to bind.
        View root = inflater.inflate(R.layout.screen_config_ip_camera, parent, false);
        if (attachToParent) {
            // A true attachToParent requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScreenConfigIpCameraBinding bind(@NonNull View rootView) {
        // Tracks the id under lookup so the message after a break names the view that was missing.
        int id;
        // A break from this labeled block jumps straight to the throw below; falling through every
        // check reaches the return.
        missingId: {
            id = R.id.btnLogin;
            // The generic result is cast on assignment, so a view of the wrong type under this id
            // throws ClassCastException instead of the missing-view error.
            Button btnLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnLogin == null) {
                break missingId;
            }

            id = R.id.btnSetting;
            Button btnSetting = ViewBindings.findChildViewById(rootView, id);
            if (btnSetting == null) {
                break missingId;
            }

            id = R.id.cbxTypeIP;
            CheckBox cbxTypeIP = ViewBindings.findChildViewById(rootView, id);
            if (cbxTypeIP == null) {
                break missingId;
            }

            id = R.id.cbxTypeNormal;
            CheckBox cbxTypeNormal = ViewBindings.findChildViewById(rootView, id);
            if (cbxTypeNormal == null) {
                break missingId;
            }

            id = R.id.desAuthenticate;
            TextView desAuthenticate = ViewBindings.findChildViewById(rootView, id);
            if (desAuthenticate == null) {
                break missingId;
            }

            // The lookup id keeps this exact spelling, so it has to match the id declared in the
            // layout.
            id = R.id.edtIpAdress;
            EditText edtIpAdress = ViewBindings.findChildViewById(rootView, id);
            if (edtIpAdress == null) {
                break missingId;
            }

            id = R.id.edtPassword;
            EditText edtPassword = ViewBindings.findChildViewById(rootView, id);
            if (edtPassword == null) {
                break missingId;
            }

            id = R.id.edtServer;
            EditText edtServer = ViewBindings.findChildViewById(rootView, id);
            if (edtServer == null) {
                break missingId;
            }

            id = R.id.edtUsername;
            EditText edtUsername = ViewBindings.findChildViewById(rootView, id);
            if (edtUsername == null) {
                break missingId;
            }

            id = R.id.icLoginError;
            ImageView icLoginError = ViewBindings.findChildViewById(rootView, id);
            if (icLoginError == null) {
                break missingId;
            }

            id = R.id.icLoginSuccess;
            ImageView icLoginSuccess = ViewBindings.findChildViewById(rootView, id);
            if (icLoginSuccess == null) {
                break missingId;
            }

            id = R.id.rdbNormal;
            RadioButton rdbNormal = ViewBindings.findChildViewById(rootView, id);
            if (rdbNormal == null) {
                break missingId;
            }

            id = R.id.rdbOnvif;
            RadioButton rdbOnvif = ViewBindings.findChildViewById(rootView, id);
            if (rdbOnvif == null) {
                break missingId;
            }

            id = R.id.rdbPV600SH;
            RadioButton rdbPV600SH = ViewBindings.findChildViewById(rootView, id);
            if (rdbPV600SH == null) {
                break missingId;
            }

            id = R.id.vgButtonSignIn;
            LinearLayout vgButtonSignIn = ViewBindings.findChildViewById(rootView, id);
            if (vgButtonSignIn == null) {
                break missingId;
            }

            id = R.id.vgConfigCamera;
            LinearLayout vgConfigCamera = ViewBindings.findChildViewById(rootView, id);
            if (vgConfigCamera == null) {
                break missingId;
            }

            // Optional view: not present in every layout variant
            LinearLayout vgONVIFCamera = ViewBindings.findChildViewById(rootView, R.id.vgONVIFCamera);

            // Between the previous check and this line, id still holds vgConfigCamera; this is
            // harmless because the optional lookup never breaks.
            id = R.id.vgPTZCamera;
            LinearLayout vgPTZCamera = ViewBindings.findChildViewById(rootView, id);
            if (vgPTZCamera == null) {
                break missingId;
            }

            // The root cast to ConstraintLayout happens only after all required children are
            // found; vgONVIFCamera may be null at this point.
            return new ScreenConfigIpCameraBinding((ConstraintLayout) rootView, btnLogin, btnSetting,
                    cbxTypeIP, cbxTypeNormal, desAuthenticate, edtIpAdress, edtPassword, edtServer,
                    edtUsername, icLoginError, icLoginSuccess, rdbNormal, rdbOnvif, rdbPV600SH,
                    vgButtonSignIn, vgConfigCamera, vgONVIFCamera, vgPTZCamera);
        }
        // Example: if rdbOnvif is absent, the break leaves id set to R.id.rdbOnvif, the message
        // ends in ":id/rdbOnvif", and rdbPV600SH and the views after it are never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
