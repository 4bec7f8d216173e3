/*
 * Shows the signed-in user's own profile (avatar, id, name, email, phone, location, position) and
 * sends taps on its rows to editor screens or sub-screens. An avatar change runs in steps: the
 * avatar dialog checks the network and storage permission, then opens the picker. If permission is
 * missing, the choice is held in pendingAvatarChoice until onPermissionGranted replays it. The
 * picked image comes back through onActivityResult, is checked against a 192-pixel minimum, goes
 * to the cropper, and the cropped file is uploaded by UpdateInfoTask off the UI thread. The screen
 * observes the account service between onCreate and onDestroy, and each notification redraws every
 * field through refreshView.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.binding.ToastTextBinding;
import app.notification.AppContext;
import app.settings.UserAccount;
import app.util.AsyncTaskHelper;
import app.util.NetworkUtils;
import app.util.UiHelper;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import permissions.PermissionUtils;

public class ScreenUserManager extends BaseScreen implements Observer {
    private UserAccount accountService;
    /**
     * Taken from the account singleton when the screen is constructed; the screen writes to this
     * object directly (setAvatar, setPosition) and every refresh method reads from it.
     */
    private UserProfile currentUser = UserAccount.getInstance().getAccountInfo();
    private ImageView avatarView;
    private TextView idView;
    private TextView nameView;
    private TextView locationView;
    private TextView emailView;
    private TextView phoneView;
    private TextView positionView;
    private ImAttachmentHelper photoPicker;

    /**
     * Must run after setContentView and before refreshView, because the refresh methods write into
     * the view fields filled here. Each optional row is either wired to clickListener or hidden
     * with GONE, depending on project flags. For example, with the location profile enabled, the
     * phone row is hidden while the location and position rows are clickable; with contact info
     * hidden, the email and phone rows are both hidden.
     */
    private void bindViews() {
        avatarView = (ImageView) findViewById(R.id.contact_item_avatar);
        idView = (TextView) findViewById(R.id.contact_item_id);
        nameView = (TextView) findViewById(R.id.contact_item_name);
        locationView = (TextView) findViewById(R.id.location);
        emailView = (TextView) findViewById(R.id.contact_item_email);
        phoneView = (TextView) findViewById(R.id.contact_item_phone_number);
        positionView = (TextView) findViewById(R.id.position);

        // The avatar row opens the change dialog, while a tap on the avatar image itself (wired at
        // the end of this method) opens the full-size preview.
        findViewById(R.id.rlAvatar).setOnClickListener(this.clickListener);
        findViewById(R.id.rlID).setOnClickListener(clickListener);
        findViewById(R.id.rlName).setOnClickListener(clickListener);
        findViewById(R.id.tvUserRights).setOnClickListener(clickListener);

        if (!NgnProject.isContactInfoHidden()) {
            findViewById(R.id.rlEmail).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.rlEmail).setVisibility(View.GONE);
        }

        // The phone row stays only when the location profile is off and contact info is not
        // hidden; in every other case it is hidden.
        if (!NgnProject.isLocationProfileEnabled() && !NgnProject.isContactInfoHidden()) {
            findViewById(R.id.rlPhoneNumber).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.rlPhoneNumber).setVisibility(View.GONE);
        }
        if (NgnProject.isLocationProfileEnabled()) {
            findViewById(R.id.rlLocation).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.rlLocation).setVisibility(View.GONE);
        }
        if (NgnProject.isLocationProfileEnabled()) {
            findViewById(R.id.rlPosition).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.rlPosition).setVisibility(View.GONE);
        }
        if (AppContext.isQrCodeEnabled()) {
            findViewById(R.id.tvQrCode).setOnClickListener(clickListener);
            findViewById(R.id.tvQrWifiCode).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.tvQrCode).setVisibility(View.GONE);
            findViewById(R.id.tvQrWifiCode).setVisibility(View.GONE);
        }

        avatarView.setOnClickListener(clickListener);
    }

    /**
     * With no avatar set, the dialog offers two items; with an avatar set, it adds a third, the
     * remove option. The click handler branches on the item index, so the order gallery, camera,
     * remove must match those branches. Index 0 passes true to openCameraOrGallery, index 1 passes
     * false, and index 2 exists only when there is an avatar to remove.
     */
    private void showAvatarDialog() {
        CharSequence[] items = TextUtils.isEmpty(currentUser.getAvatar()) ?
                new CharSequence[]{getString(R.string.label_image_from_gallery),
                        getString(R.string.label_image_from_camera)} : new CharSequence[]{getString(R.string.label_image_from_gallery),
                getString(R.string.label_image_from_camera), getString(R.string.label_remove_picture)};
        openDialog(R.string.avatar, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The network check comes first, so when offline every choice, removal included,
                // does nothing beyond what the check itself shows.
                if (!NetworkUtils.checkNetworkAvailable(ScreenUserManager.this, true)) {
                    return;
                }
                if (which == 0 || which == 1) {
                    String permission[] = checkRequiredPermissions(PermissionUtils.STORAGE_PERMISSIONS);
                    // Set before both branches so onPermissionGranted can tell that the granted
                    // permissions were requested for the avatar picker.
                    pendingActionCode = 11;
                    if (permission == null) {
                        if (which == 0) {
                            photoPicker.openCameraOrGallery(true, activityResultLauncher);
                        } else {
                            photoPicker.openCameraOrGallery(false, activityResultLauncher);
                        }
                    } else {
                        // Remember the choice until the permissions are granted
                        pendingAvatarChoice = which;
                        requestRequiredPermissions(permission);
                    }
                } else if (which == 2) {
                    // Removal sends update=false, which makes the task call uploadAvatar with an
                    // empty path and false instead of uploading a file.
                    Bundle param = new Bundle();
                    param.putBoolean("update", false);
                    updateInfo(InfoType.Avatar, param, true);
                }
            }
        }, null);

    }

    protected enum InfoType {
        Avatar, DisplayName, Email, PhoneNumber
    }

    /**
     * The bundle passed here arrives in doInBackground as params[0]; both callers in this screen
     * pass a non-null bundle, which the Avatar branch relies on when it reads "update".
     */
    private void updateInfo(InfoType type, Bundle param, boolean showProgress) {
        AsyncTaskHelper.executeParallel(new UpdateInfoTask(type, showProgress), param);
    }

    /**
     * Only the Avatar type does any work: it uploads or clears the avatar and records the returned
     * URL. The result code is 0 on success and 100 when uploadAvatar returns null. For any other
     * InfoType, doInBackground returns 0 and onPostExecute only closes the progress dialog.
     */
    private class UpdateInfoTask extends AsyncTask<Bundle, Void, Integer> {
        private ProgressDialog progressDialog;
        private InfoType infoType;
        private Bundle params;
        private Bundle resultBundle;
        private boolean showProgress;

        public UpdateInfoTask(InfoType infoType, boolean showProgress) {
            super();
            this.infoType = infoType;
            this.showProgress = showProgress;
            this.resultBundle = new Bundle();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is always created, even when it will not be shown, so onPostExecute can
            // call isShowing on it without a null check.
            progressDialog = UiHelper.createProgressDialog(ScreenUserManager.this, R.string.updating_info);
            if (showProgress) {
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Bundle... params) {
            Integer result = 0;
            if (params.length > 0) {
                this.params = params[0];
            }
            if (this.infoType == InfoType.Avatar) {
                String newAvatarUrl = null;
                boolean update = this.params.getBoolean("update");
                if (update) {
                    newAvatarUrl = accountService.uploadAvatar(this.params.getString("avatar"), true);
                } else {
                    newAvatarUrl = accountService.uploadAvatar("", false);
                }
                this.resultBundle.putString("info", "avatar");
                this.resultBundle.putString("avatar", newAvatarUrl);
                if (newAvatarUrl == null) {
                    result = 100;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The profile is changed only on success. The new URL is stored in currentUser, the
            // result bundle is marked info_changed, and the account service is notified and then
            // pushed. With result 100, the old avatar stays unchanged.
            if (this.infoType == InfoType.Avatar && result == 0) {
                currentUser.setAvatar(this.resultBundle.getString("avatar"));
                this.resultBundle.putBoolean("info_changed", true);

                accountService.notifyInfoChanged(resultBundle);
                accountService.pushAccount();
            }
            boolean dialogShown = progressDialog == null ? false : true;
            // The dialog is dismissed only when it was actually shown; when showProgress was
            // false, isShowing is false and nothing happens.
            if (progressDialog.isShowing() & dialogShown) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds a throwaway contact with no identifiers, the Norlevan type, Online presence and the
     * user's avatar URL. This lets UiHelper's contact avatar renderer draw the user's own picture
     * into avatarView.
     */
    private void loadAvatar() {
        NgnContact contact = new NgnContact(null, null);
        contact.setType(NgnContact.Type.Norlevan);
        contact.setPresence(NgnPresenceStatus.Online);
        contact.setAvatarRemoteUrl(currentUser.getAvatar());
        UiHelper.setAvatarImage(this, contact, avatarView);
    }

    private void refreshEmail() {
        String email = currentUser.getEmail();
        if (!TextUtils.isEmpty(email)) {
            emailView.setText(email);
        } else {
            emailView.setText(R.string.not_set);
        }
    }

    private void refreshLocation() {
        String country = currentUser.getCountry();
        String state = currentUser.getState();
        String city = currentUser.getCity();

        // If country, state and city are all empty, the joined text is empty and the row falls
        // back to the not_set string.
        String location = UiHelper.joinNonEmpty(country, state, city);

        if (TextUtils.isEmpty(location)) {
            location = getString(R.string.not_set);
        }

        locationView.setText(location);
    }

    private void refreshName() {
        nameView.setText(currentUser.getName());
    }

    private void refreshPhone() {
        // The phone number is read from currentUser.getLocation(), the same field the phone editor
        // is given as its starting value in clickListener.
        String phone = currentUser.getLocation();
        if (!TextUtils.isEmpty(phone)) {
            phoneView.setText(phone);
        } else {
            phoneView.setText(R.string.not_set);
        }
    }

    /**
     * The position shown is chosen in this order: the user's own position if set. Otherwise, when
     * the root contact list exists, the first root's group name, or "unknown" if the list is
     * empty. When the list is null, the account contact's group name is used. Both fallbacks write
     * the text back into currentUser, so later refreshes take the first branch. The empty-text
     * check afterwards covers a breadcrumb that formats to an empty string.
     */
    private void refreshView(boolean reloadAvatars) {
        idView.setText(UiHelper.getContactDisplayName(currentUser));
        List<NgnContact> contacts = getEngine().getContactService().getRootContacts();

        if (!TextUtils.isEmpty(currentUser.getPosition())) {
            positionView.setText(UiHelper.formatBreadcrumb(currentUser.getPosition()));
        } else if (contacts != null) {
            NgnContact root = contacts.isEmpty() ? null : contacts.get(0);
            String positionText = getString(R.string.unknown);
            if (root != null) {
                positionText = UiHelper.formatBreadcrumb(root.getGroupName());
            }
            positionView.setText(positionText);
            currentUser.setPosition(positionText);
        } else {
            String positionText = UiHelper.formatBreadcrumb(UserAccount.getInstance().getContact().getGroupName());
            positionView.setText(positionText);
            currentUser.setPosition(positionText);
        }
        if (TextUtils.isEmpty(positionView.getText())) {
            positionView.setText(R.string.unknown);
        }

        if (reloadAvatars) {
            loadAvatar();
        }
        refreshName();
        refreshEmail();
        refreshLocation();
        refreshPhone();
    }

    /**
     * Dispatches on the id of the tapped view. Email, name and phone all open the same editor
     * activity, with "type" set to the InfoType name and "value" set to the current value, or ""
     * when it is null, so the editor always gets a non-null string.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int resId = v.getId();
            if (resId == R.id.rlAvatar) {
                showAvatarDialog();
            } else if (resId == R.id.rlEmail) {
                Intent intent = new Intent(ScreenUserManager.this, ScreenUserUpdateEmail.class);
                intent.putExtra("type", InfoType.Email.name());
                String email = currentUser.getEmail();
                intent.putExtra("value", email != null ? email : "");
                startActivity(intent);
            } else if (resId == R.id.rlName) {
                Intent intent = new Intent(ScreenUserManager.this, ScreenUserUpdateEmail.class);
                intent.putExtra("type", InfoType.DisplayName.name());
                String displayName = currentUser.getName();
                intent.putExtra("value", displayName != null ? displayName : "");
                startActivity(intent);
            } else if (resId == R.id.rlLocation) {
                Intent intent = new Intent(ScreenUserManager.this, ScreenUserUpdateLocation_ChinaMobile.class);
                intent.putExtra("state", currentUser.getState());
                intent.putExtra("city", currentUser.getCity());
                startActivity(intent);
            } else if (resId == R.id.contact_item_avatar) {
                // The preview opens only when an avatar URL is set, so a tap on the placeholder
                // image does nothing.
                if (!TextUtils.isEmpty(currentUser.getAvatar())) {
                    showAvatarPreview();
                }
            } else if (resId == R.id.rlPhoneNumber) {
                Intent intent = new Intent(ScreenUserManager.this, ScreenUserUpdateEmail.class);
                intent.putExtra("type", InfoType.PhoneNumber.name());
                String phoneNumber = currentUser.getLocation();
                intent.putExtra("value", phoneNumber != null ? phoneNumber : "");
                startActivity(intent);
            } else if (resId == R.id.tvQrCode) {
                showScreen(ScreenQRCode.class);
            } else if (resId == R.id.tvQrWifiCode) {
                showScreen(ScreenWifiQRCode.class);
            } else if (resId == R.id.tvUserRights) {
                showScreen(ScreenUserRights.class);
            } else if (resId == R.id.tvUnsubscribeAccount) {
                ToastTextBinding toastTextBinding = ToastTextBinding.inflate(getLayoutInflater());
                toastTextBinding.title.setText(R.string.notice);
                toastTextBinding.message.setText(R.string.descript_unsubscribe_acc);
                UiHelper.showToastView(ScreenUserManager.this, toastTextBinding.getRoot(), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
    };

    /**
     * Reuses the drawable already loaded into avatarView instead of loading it again. The image
     * sits in a square container whose sides equal the screen width, and FIT_CENTER scales it to
     * fit while keeping its aspect ratio; on a 1080-pixel-wide screen, the container is 1080 by
     * 1080.
     */
    public void showAvatarPreview() {
        final Dialog previewDialog = new Dialog(this);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        previewDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxSideSize = displayMetrics.widthPixels;
        ImageView imgView = new ImageView(this);
        imgView.setAdjustViewBounds(true);
        imgView.setImageDrawable(avatarView.getDrawable());
        imgView.setScaleType(ScaleType.FIT_CENTER);
        previewDialog.addContentView(imgView, new RelativeLayout.LayoutParams(maxSideSize, maxSideSize));
        previewDialog.show();
    }

    /**
     * -1 means no choice is pending; while a permission request is open, it holds 0 or 1, the
     * index picked in the avatar dialog.
     */
    private int pendingAvatarChoice = -1;

    /**
     * Adapts launcher results to onActivityResult by reading the request code from the
     * "KEY_REQUEST_CODE" extra. A result with no data, or with no such extra, is dropped here.
     */
    @Override
    protected void handleActivityResult(ActivityResult result) {
        int requestCode = -1;
        if (result.getData() != null) {
            requestCode = result.getData().getIntExtra("KEY_REQUEST_CODE", -1);
        }
        if(requestCode != -1){
            onActivityResult(requestCode,result.getResultCode(),result.getData());
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cropper's result: on RESULT_OK, the local path of the cropped file is uploaded with
        // update=true; on the cropper's error code, a toast shows the error; any other result
        // code, such as a cancel, is ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Bundle avatar = new Bundle();
                avatar.putString("avatar", result.getUri().getPath());
                avatar.putBoolean("update", true);
                updateInfo(InfoType.Avatar, avatar, true);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == Activity.RESULT_OK) {
            String photoPath = "";
            // For request code 11, the first entry of the "camera_results" list is used; an empty
            // list leaves photoPath empty, which leads to the "can not get file path" toast below.
            if (requestCode == 11) {
                List<String> camera_results = data.getStringArrayListExtra("camera_results");
                Log.e("monmon", "SUM " + camera_results);
                if (camera_results.size() > 0) {
                    photoPath = camera_results.get(0);
                }
            } else {
                // Results that still carry the KEY_REQUEST_CODE extra end here without any action;
                // all others are turned into a file path by processPickResult.
                Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("KEY_REQUEST_CODE")) {
                    return;
                }
                photoPath = photoPicker.processPickResult(requestCode, data);
            }
            Log.e("monmon", "SUM photoPath = " + photoPath);
            if (TextUtils.isEmpty(photoPath)) {
                Toast.makeText(this, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show();
            } else {
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // allocates no pixels. An image of 200 by 150 is rejected because its height is
                // under 192. A file that cannot be decoded reports -1 for both sides, so it is
                // rejected too.
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);
                int photoW = bmpFactoryOptions.outWidth;
                int photoH = bmpFactoryOptions.outHeight;
                if (photoW < 192 || photoH < 192) {
                    openDialog(R.string.notice, R.string.error_small_image, R.string.string_back, null);
                    return;
                }
                Uri my_uri = UiHelper.getFileUri(this, photoPath);
                // The cropper's result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE and is
                // handled by the first branch of this method, which starts the upload.
                com.theartofdev.edmodo.cropper.CropImage.activity(my_uri)
                        .setGuidelines(com.theartofdev.edmodo.cropper.CropImageView.Guidelines.ON)
                        .setFixAspectRatio(true).start(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.string_user_account_manager);
        setContentView(R.layout.screen_user_manager);

        // photoPicker and accountService are created before bindViews and refreshView so that
        // clicks and later observer callbacks find them set.
        photoPicker = new ImAttachmentHelper(this);
        accountService = UserAccount.getInstance();

        bindViews();
        refreshView(true);

        // Registered after the first refresh, and paired with deleteObserver in onDestroy so the
        // account service stops calling this screen once it is destroyed.
        accountService.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountService.deleteObserver(this);
    }

    @Override
    protected boolean onPermissionGranted(String[] permissions) {
        // Replays the avatar choice held while permissions were requested and then clears it; the
        // method returns true whatever the pending action was.
        if (pendingActionCode == 11) {
            if (pendingAvatarChoice == 0) {
                photoPicker.openCameraOrGallery(true, activityResultLauncher);
            } else if (pendingAvatarChoice == 1) {
                photoPicker.openCameraOrGallery(false, activityResultLauncher);
            }
            pendingAvatarChoice = -1;
        }
        return true;
    }

    @Override
    public void update(Observable observable, Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView(true);
            }
        });
    }
}
