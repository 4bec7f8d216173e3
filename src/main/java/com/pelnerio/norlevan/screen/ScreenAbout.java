/*
 * Runs the about screen: version and build text, a support-company label, and disclaimer,
 * privacy-policy and update controls that are shown or hidden by NgnProject build checks. The
 * update button takes one of two paths, chosen by AppFlags.usePlayUpdate. One is the Play Core
 * in-app update flow, whose result comes back through updateLauncher to handleActivityResult. The
 * other is the shared Updater, whose listener disables the button while a check runs. onCreate
 * must register the launcher and wire the Updater before any click can arrive. onDestroy detaches
 * and tears down the Updater, and onPermissionGranted resumes a pending download.
 */
package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ui.WebViewDialog;
import com.pelnerio.norlevan.service.Updater;

import app.util.AppFlags;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.UiHelper;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.utils.AppLog;

public class ScreenAbout extends BaseScreen implements View.OnClickListener{
    private Button updateButton;
    private Updater updater;
    /**
     * Registered in onCreate only when AppFlags.usePlayUpdate is set; the same flag gates the only
     * path that reaches handleUpdateInfo, so it is non-null whenever it is used there.
     */
    private ActivityResultLauncher updateLauncher;

    /**
     * Starts the flow only when an update is available and the immediate type is allowed; a
     * flexible-only update therefore does nothing. Not-available opens a dialog, and any other
     * availability state, such as in progress or unknown, is silently ignored.
     */
    private void handleUpdateInfo(AppUpdateManager manager, AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            manager.startUpdateFlowForResult(
                    info,
                    updateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
            );
        } else if (info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
            openDialog(com.pelnerio.facepro.R.string.app_name, R.string.update_no_need, R.string.string_close_dialog, null);
        }
    }

    private void showVersionInfo(TextView tv){
        String buildDate;
        try {
            // Formatting may throw, so the catch falls back to the unformatted timestamp text
            // instead of leaving the label empty.
            buildDate = DateFormatter.parseDateToText("2024-10-22 11:57","-",true);
        } catch (Exception e) {
            buildDate = "2024-10-22 11:57";
        }
        // The store suffix is appended to the version before formatting, so both values fill the
        // placeholders of the version_information string in order.
        String version = String.format(getString(R.string.version_information), "4.7.52" + (NgnProject.isStoreBuild ? " (Google Play)" : ""),buildDate);
        tv.setText(version);
    }
    @Override
    protected void handleActivityResult(ActivityResult result) {
        // Only non-OK codes are handled; a successful immediate update leaves nothing for this
        // screen to do.
        if (result.getResultCode() != RESULT_OK) {
            // The update was cancelled or failed
            AppLog.log("Update flow failed! Result code: " + result.getResultCode());
            Toast.makeText(this, R.string.str_update_new_version_failed, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btUpdate){
            // With Play updates enabled, the callback runs only on a successful info query; a
            // failed query shows nothing.
            if (AppFlags.usePlayUpdate) {
                AppUpdateManager manager = AppUpdateManagerFactory.create(this);
                manager.getAppUpdateInfo().addOnSuccessListener(info -> handleUpdateInfo(manager, info));
                return;
            }
            // Requires a network connection
            if (!NetworkUtils.checkNetworkAvailable(this, true)) return;
            // A second tap during a download only shows a notice and never starts a parallel
            // check.
            if (updater.isDownloading()) {
                openDialog(R.string.notice, R.string.downloading_norlevan_inprogress, R.string.string_close_dialog, null);
            } else {
                updater.checkUpdate(true);
            }
        }else if(id == com.pelnerio.facepro.R.id.icon) {
            // Tapping the icon eight times shows the technical support notice
            iconClickCount++;
            // The count grows on every icon tap, but the toast appears only for these three build
            // kinds. At the eighth tap it is shown and the count resets, so taps 8, 16 and so on
            // trigger it.
            if ((NgnProject.isDisclaimerBuild() || NgnProject.isWhiteLabelBuild() || NgnProject.isUnbrandedBuild()) && iconClickCount >= 8) {
                UiHelper.showToast(this,R.string.technical_support,Toast.LENGTH_SHORT);
                iconClickCount = 0;
            }
        } else if(id==R.id.privacyPolicy){
            openWebPage("https://www.vendor.example/privacy-policy");
        }
    }

    int iconClickCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_about);
        setTitle(R.string.string_about);
        if (AppFlags.usePlayUpdate) {
            // registerForActivityResult must run during creation, before the activity starts,
            // which is why it lives here and not in onClick.
            updateLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::handleActivityResult);
        }
        updater = Updater.getInstance(this);
        updater.setDialogVisible(false);
        // The callbacks read updateButton when they run, so they rely on the field assigned a few
        // lines below before any check can start from the button.
        updater.setListener(new  Updater.UpdateListener() {
            @Override
            public void onStart() {
                updateButton.setClickable(false);
                updateButton.setText(R.string.checking);
            }

            @Override
            public void onCheckFinished() {
                updateButton.setClickable(true);
                updateButton.setText(R.string.check_for_update);
            }
        });

        updateButton = findViewById(R.id.btUpdate);
        // Managed-update builds hide the button and never attach the listener, so the btUpdate
        // branch of onClick cannot fire for them.
        if (!NgnProject.isManagedUpdateBuild()) {
            updateButton.setOnClickListener(this);
        } else {
            updateButton.setVisibility(View.GONE);
        }
        findViewById(com.pelnerio.facepro.R.id.icon).setOnClickListener(this);

        showVersionInfo((TextView) findViewById(R.id.tvAbout));
        TextView tvSupportCompany = findViewById(R.id.about_client_company);
        // The first two brand checks set a fixed company name; co-branded and managed-update
        // builds keep the layout text. INVISIBLE for all other builds keeps the label's space,
        // unlike GONE.
        if (NgnProject.isClientBrandBuild()) {
            tvSupportCompany.setText("Northwind");
        } else if (NgnProject.isPartnerBrandBuild()) {
            tvSupportCompany.setText("Contoso");
        } else if (NgnProject.isCoBrandedBuild() || NgnProject.isManagedUpdateBuild()) {
            tvSupportCompany.setVisibility(View.VISIBLE);
        } else {
            tvSupportCompany.setVisibility(View.INVISIBLE);
        }

        // This block runs after the label choice above and overrides it to GONE for these builds.
        // The disclaimer link then shows only for disclaimer builds.
        if (NgnProject.isDisclaimerBuild() || NgnProject.isWhiteLabelBuild() || NgnProject.isUnbrandedBuild()) {
            tvSupportCompany.setVisibility(View.GONE);
            findViewById(R.id.about_supported_company).setVisibility(View.GONE);
            View disclaimerLinkView = findViewById(R.id.tvDisclaimer);
            disclaimerLinkView.setVisibility(NgnProject.isDisclaimerBuild() ? View.VISIBLE : View.GONE);
            disclaimerLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View disclaimerView = UiHelper.createDisclaimerView(ScreenAbout.this);
                    WebViewDialog dialog = new WebViewDialog(ScreenAbout.this);
                    dialog.setTitle(R.string.disclaimer);
                    dialog.setCustomView(disclaimerView);
                    // The countdown is set before setupContent and show, so the dialog is fully
                    // configured when its content is built.
                    dialog.setCountDownSeconds(30);
                    dialog.setupContent();
                    dialog.show();
                }
            });
        }
        // For these build kinds the link is hidden and gets no listener. Every other build routes
        // taps to onClick, which opens the policy page.
        if (NgnProject.isPrivateCloudBuild() || NgnProject.isOnPremiseBuild() || NgnProject.isWhiteLabelBuild() || NgnProject.isDisclaimerBuild() || NgnProject.isInternalBuild() || NgnProject.isUnbrandedBuild() || NgnProject.isCoBrandedBuild() || NgnProject.isManagedUpdateBuild() || NgnProject.isPartnerBrandBuild()) {
            findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
        } else {
            findViewById(R.id.privacyPolicy).setOnClickListener(this);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener first stops callbacks into this screen's button after it is
        // destroyed, before the shared Updater is dismissed and destroyed.
        if(updater!=null){
            updater.setListener(null);
            updater.dismissDialog();
            updater.destroy();
        }
    }

    @Override
    protected boolean onPermissionGranted(String[] permissions) {
        // Only pending action 12 is handled here, by starting the download and reporting the grant
        // as consumed; any other code goes to the base class.
        if (pendingActionCode == 12) {
            updater.startDownload();
            return true;
        }
        return super.onPermissionGranted(permissions);
    }
}
