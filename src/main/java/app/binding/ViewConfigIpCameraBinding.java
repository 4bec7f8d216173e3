package app.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PTZMenu;

/**
 * View binding for view_config_ip_camera, the IP-camera settings with its preview surface and PTZ menu.
 */
public final class ViewConfigIpCameraBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView cameraName;

    @NonNull
    public final Button closeButton;

    @NonNull
    public final Button connectButton;

    @NonNull
    public final ImageView disconnectIcon;

    @NonNull
    public final Button discoverButton;

    @NonNull
    public final EditText password;

    @NonNull
    public final PTZMenu ptzMenu;

    @NonNull
    public final EditText rtspUrlInput;

    @NonNull
    public final EditText serverAddress;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final Button streamMenuButton;

    @NonNull
    public final SurfaceView surfaceView;

    @NonNull
    public final Button typeButton;

    @NonNull
    public final EditText username;

    private ViewConfigIpCameraBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView cameraName, @NonNull Button closeButton,
            @NonNull Button connectButton, @NonNull ImageView disconnectIcon,
            @NonNull Button discoverButton, @NonNull EditText password, @NonNull PTZMenu ptzMenu,
            @NonNull EditText rtspUrlInput, @NonNull EditText serverAddress,
            @NonNull TextView statusText, @NonNull Button streamMenuButton,
            @NonNull SurfaceView surfaceView, @NonNull Button typeButton,
            @NonNull EditText username) {
        this.rootView = rootView;
        this.cameraName = cameraName;
        this.closeButton = closeButton;
        this.connectButton = connectButton;
        this.disconnectIcon = disconnectIcon;
        this.discoverButton = discoverButton;
        this.password = password;
        this.ptzMenu = ptzMenu;
        this.rtspUrlInput = rtspUrlInput;
        this.serverAddress = serverAddress;
        this.statusText = statusText;
        this.streamMenuButton = streamMenuButton;
        this.surfaceView = surfaceView;
        this.typeButton = typeButton;
        this.username = username;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewConfigIpCameraBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewConfigIpCameraBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_config_ip_camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first view the layout lacks.
     */
    @NonNull
    public static ViewConfigIpCameraBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.cameraName;
            TextView cameraName = ViewBindings.findChildViewById(rootView, id);
            if (cameraName == null) {
                break missingId;
            }

            id = R.id.closeButton;
            Button closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.connectButton;
            Button connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }

            id = R.id.disconnectIcon;
            ImageView disconnectIcon = ViewBindings.findChildViewById(rootView, id);
            if (disconnectIcon == null) {
                break missingId;
            }

            id = R.id.discoverButton;
            Button discoverButton = ViewBindings.findChildViewById(rootView, id);
            if (discoverButton == null) {
                break missingId;
            }

            id = R.id.password;
            EditText password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.ptzMenu;
            PTZMenu ptzMenu = ViewBindings.findChildViewById(rootView, id);
            if (ptzMenu == null) {
                break missingId;
            }

            id = R.id.rtspUrlInput;
            EditText rtspUrlInput = ViewBindings.findChildViewById(rootView, id);
            if (rtspUrlInput == null) {
                break missingId;
            }

            id = R.id.serverAddress;
            EditText serverAddress = ViewBindings.findChildViewById(rootView, id);
            if (serverAddress == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.streamMenuButton;
            Button streamMenuButton = ViewBindings.findChildViewById(rootView, id);
            if (streamMenuButton == null) {
                break missingId;
            }

            id = R.id.surfaceView;
            SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
            if (surfaceView == null) {
                break missingId;
            }

            id = R.id.typeButton;
            Button typeButton = ViewBindings.findChildViewById(rootView, id);
            if (typeButton == null) {
                break missingId;
            }

            id = R.id.username;
            EditText username = ViewBindings.findChildViewById(rootView, id);
            if (username == null) {
                break missingId;
            }

            return new ViewConfigIpCameraBinding((ConstraintLayout) rootView, cameraName,
                    closeButton, connectButton, disconnectIcon, discoverButton, password, ptzMenu,
                    rtspUrlInput, serverAddress, statusText, streamMenuButton, surfaceView,
                    typeButton, username);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
