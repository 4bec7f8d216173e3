/*
 * Collects a user's name, phone, billing address, ID number, at least one role checkbox and a
 * camera photo, then submits them for server-side face verification. The capture button opens the
 * camera screen, and onActivityResult stores the returned photo path and reveals the verify
 * button. The verify button checks the form, then either finishes at once in simulation mode or
 * shrinks the photo, encrypts name and ID into the query string and uploads the photo. The server
 * reply either finishes the screen with a card result or shows an error. A CallObservable
 * subscription, added in onCreate and removed in onDestroy, closes the screen when its conference
 * ends or verification is cancelled.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.model.UserIdentityCardInfo;

import listener.UploadProgressListener;
import listener.UploadResponseListener;
import app.conference.CallObservable;
import image.glide2.ImageLoader;
import imaging.ThumbnailExtractor;
import app.net.AppSetup;
import app.notification.AppContext;
import app.engine.SessionManager;
import app.util.MediaFileHelper;
import app.util.UiHelper;
import oauth.OAuthClient;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes CallObservable so it can close itself on external events; the result it returns carries
 * back the requestId and senderId it was started with.
 */
public class ScreenVerifyUser extends BaseScreen implements Observer {
  private ImageView avatarView;
  private EditText nameField;
  private EditText phoneField;
  private EditText billingAddressField;
  private EditText idField;
  private CheckBox legalRepresentativeBox;
  private CheckBox chargeOfFinanceBox;
  private CheckBox taxClerkBox;
  private CheckBox invoiceClerkBox;
  private CheckBox businessResponsibleBox;
  /**
   * Taken from the launching intent and echoed back in every result bundle and failure
   * notification, so the caller can match the reply to its request.
   */
  private String requestId;
  private String senderId;
  private String threadId;
  /**
   * Set only by a camera result that holds exactly one path; runVerification reads it, and it is
   * never cleared.
   */
  private String picturePath;
  private ProgressDialog progressDialog;
  /**
   * Read once in onCreate from the engine; when true, a valid form finishes without any upload.
   */
  private boolean simulateVerification;
  View verifyButton;
  View captureButton;

  /**
   * Both buttons share this listener and are told apart by view id.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.btnCapture) {
        Bundle data = new Bundle();
        data.putInt("limitpicturesize", 95);
        data.putString("anchorScreenId", threadId);
        ScreenCameraMain.launch(ScreenVerifyUser.this, activityResultLauncher, data);
      } else if (id == R.id.btnVerify) {
        // The form is checked before any work, so an incomplete form never opens the camera result
        // path or starts a network call.
        if (!canSubmitVerification()) {
          Toast.makeText(ScreenVerifyUser.this,
              getString(R.string.notice_fill_all_register_info),
              Toast.LENGTH_SHORT).show();
          return;
        }
        String name = nameField.getText().toString();
        String idCard = idField.getText().toString();
        // Simulation builds the success result with a fixed sample picture URL and never touches
        // picturePath, so it works even before a photo is taken.
        if (simulateVerification) {
          String sampleUserPhotoUrl = "https://media.thethao247.vn/origin_850x0/upload/sampleuser/2020/09/08/ronaldo-record-171431-1.jpg";
          finishWithResult(true, name, idCard, sampleUserPhotoUrl);
          UiHelper.showToast("Simulate verification successfully!",
              Toast.LENGTH_SHORT);
          return;
        }
        runVerification(name, idCard, picturePath);
      }
    }
  };

  /**
   * Encrypts the JSON payload with a key formed from a fixed prefix and a configuration value,
   * lower-cased, so the server must derive the same key to read it. Returns null if encryption
   * throws, and the caller passes that on unchecked.
   */
  private String encryptPayload(String payload) {
    String captchaKey = (String) ConfigurationStore.getFallbackValue("OAUTH_FIX_CAPTCHA", "");
    String secretKey = ("sfx" + captchaKey).toLowerCase();
    // The IV is taken from the first 8 bytes of the key.
    byte[] ivBytes = new byte[8];
    // The copy is bounded by the key's character count; a key of at least 8 characters fills the
    // IV, a shorter one leaves the trailing IV bytes at zero.
    System.arraycopy(secretKey.getBytes(), 0, ivBytes, 0,
        Math.min(8, secretKey.length()));
    IvParameterSpec iv = new IvParameterSpec(ivBytes);

    String encrypted = null;
    try {
      encrypted = OAuthClient.encrypt(secretKey, iv, payload, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return encrypted;
  }

  private String buildUidQueryUrl(String uid) {
    String baseUrl = SessionManager.getServerAddress();
    if (!baseUrl.startsWith("http")) {
      baseUrl = "http://" + baseUrl;
    }
    return baseUrl + "/service/uidapi.php?f=" + uid;
  }

  /**
   * Same base as buildUidQueryUrl without a query, used as the upload target; the encrypted
   * payload is appended later as the "x" parameter.
   */
  private String buildUidUrl() {
    String baseUrl = SessionManager.getServerAddress();
    if (!baseUrl.startsWith("http")) {
      baseUrl = "http://" + baseUrl;
    }
    return baseUrl + "/service/uidapi.php";
  }

  /**
   * Maps positive server result codes to user messages; 2001 to 2005 have their own strings, any
   * other code is shown inside a generic message.
   */
  private void reportFaceMatchError(int code) {
    if (code == 2001) {
      UiHelper.showToast(getString(R.string.face_matching_error_2001, 100),
          Toast.LENGTH_LONG);
    } else if (code == 2002) {
      UiHelper.showToast(getString(R.string.face_matching_error_2002),
          Toast.LENGTH_LONG);
    } else if (code == 2003) {
      UiHelper.showToast(getString(R.string.face_matching_error_2003),
          Toast.LENGTH_LONG);
    } else if (code == 2004) {
      UiHelper.showToast(getString(R.string.face_matching_error_2004),
          Toast.LENGTH_LONG);
    } else if (code == 2005) {
      UiHelper.showToast(getString(R.string.face_matching_error_2005),
          Toast.LENGTH_LONG);
    } else {
      UiHelper.showToast(getString(R.string.face_matching_failed_with_code, code),
          Toast.LENGTH_LONG);
    }
    // Every mapped or unmapped code is also broadcast, so listeners learn of the failure even
    // though this screen stays open.
    CallObservable.getInstance().notifyIdVerificationFailed(requestId, senderId, code);
  }

  /**
   * On success packs the form into a UserIdentityCardInfo and closes with RESULT_OK; on failure it
   * only shows a toast and leaves the screen open for another attempt.
   */
  private void finishWithResult(boolean success, String name, String idCard,
      String pictureUrl) {
    if (!success) {
      UiHelper.showToast(getString(R.string.face_matching_failed),
          Toast.LENGTH_SHORT);
      return;
    }
    // Phone, billing address and the five role flags are read from the views at finish time, not
    // from the values checked before the upload.
    UserIdentityCardInfo card = new UserIdentityCardInfo(idCard, name);
    card.phoneNumber = phoneField.getText().toString();
    card.billingAddress = billingAddressField.getText().toString();
    card.checkedLegalRepresentative = legalRepresentativeBox.isChecked();
    card.checkedChargeOfFinance = chargeOfFinanceBox.isChecked();
    card.checkedTaxClerk = taxClerkBox.isChecked();
    card.checkedInvoiceClerk = invoiceClerkBox.isChecked();
    card.checkedBusinessResponsible = businessResponsibleBox.isChecked();
    card.pictureUrl = pictureUrl;
    Intent result = new Intent();
    Bundle resultData = new Bundle();
    resultData.putString("requestId", requestId);
    resultData.putString("senderId", senderId);
    // Code 0 marks success; finishCancelled uses -1, so callers can tell the two apart from the
    // bundle alone.
    resultData.putInt("code", 0);
    resultData.putSerializable("card", card);
    result.putExtras(resultData);
    setResult(RESULT_OK, result);
    finish();
  }

  /**
   * Name, phone and ID must be non-empty and at least one role must be checked; the billing
   * address is optional.
   */
  private boolean canSubmitVerification() {
    String name = nameField.getText().toString();
    String phoneNumber = phoneField.getText().toString();
    String idCard = idField.getText().toString();
    if (TextUtils.isEmpty(name)
        || TextUtils.isEmpty(phoneNumber)
        || TextUtils.isEmpty(idCard)) {
      return false;
    }
    return legalRepresentativeBox.isChecked()
        || chargeOfFinanceBox.isChecked()
        || taxClerkBox.isChecked()
        || invoiceClerkBox.isChecked()
        || businessResponsibleBox.isChecked();
  }

  /**
   * Both the system back button and the action bar back arrow end here, so leaving always returns
   * RESULT_CANCELED with the request identifiers.
   */
  private void finishCancelled() {
    Intent result = new Intent();
    Bundle resultData = new Bundle();
    resultData.putInt("code", -1);
    resultData.putString("requestId", requestId);
    resultData.putString("senderId", senderId);
    result.putExtras(resultData);
    setResult(RESULT_CANCELED, result);
    finish();
  }

  private void runVerification(String name, String idCard, String picturePath) {
    uploadFaceImage(buildUidUrl(), name, idCard, picturePath);
  }

  /**
   * Runs on the UI thread up to the request; the listeners later run when the upload completes,
   * and the method returns before any reply arrives.
   */
  private void uploadFaceImage(String targetUrl, String name, String idCard,
      String picturePath) {
    File file = new File(picturePath);
    // The sizes before and after shrinking are kept only for the log line below.
    long s1 = file.length();
    ThumbnailExtractor tex = new ThumbnailExtractor(picturePath);
    File thumbFolder = AppContext.getThumbnailFolder();
    tex.setCacheDirectory(thumbFolder.getAbsolutePath());
    Bitmap bitmap = tex.extract(30720.0);
    // When extraction fails the original file is uploaded unchanged.
    if (bitmap != null) {
      MediaFileHelper.saveBitmap(bitmap, file);
    }
    long s2 = new File(picturePath).length();
    AppLog.log("VERIFICATION Bitmap ? "
        + (bitmap == null ? "null" : (bitmap.getWidth() + "x" + bitmap.getHeight())));
    AppLog.log("VERIFICATION Final file size: " + file.length() + ", s1 = " + s1
        + ", s2 = " + s2);

    // putOpt skips null values, so a missing field is simply left out of the JSON.
    JSONObject cf = new JSONObject();
    try {
      cf.putOpt("name", name);
      cf.putOpt("idcard", idCard);
    } catch (JSONException e) {
    }
    String encryptedConfig = encryptPayload(cf.toString());
    String encodedConfig = StringUtil.urlEncode(encryptedConfig);
    // The encrypted text is URL-encoded because it travels in the query string while the photo
    // goes in the multipart body.
    String url = targetUrl + "?x=" + encodedConfig;

    // The dialog is shown before the request and dismissed first thing in both onError and
    // onResponse.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.processing));
    progressDialog.show();
    AppSetup.createDescriptor(url).setTag("FaceUpload")
        .addMultipartFile("faceImg", file, "application/json", "utf-8")
        .setPriority(Priority.HIGH).build()
        .setUploadProgressListener(new UploadProgressListener() {
          @Override
          public void onProgress(long bytesUploaded, long totalBytes) {
            // Percentage of bytes sent, truncated; 512 of 2048 bytes shows 25%.
            progressDialog.setMessage(getString(R.string.str_uploading)
                + (int) (bytesUploaded / (float) totalBytes * 100.0f) + "%");
          }
        }).getAsString(new UploadResponseListener() {
          @Override
          public void onError(ANError error) {
            progressDialog.dismiss();
            UiHelper.showToast(getString(R.string.face_matching_failed_with_reason,
                error.getErrorDetail()), Toast.LENGTH_LONG);
            Log.d("console", "OnError:" + error.getErrorDetail() + ", "
                + error.getErrorBody() + ", " + error.getErrorCode());
          }

          @Override
          public void onResponse(String response) {
            progressDialog.dismiss();
            AppLog.log("VERIFICATION response: " + response);
            if (TextUtils.isEmpty(response)) {
              UiHelper.showToast(getString(R.string.face_matching_no_response),
                  Toast.LENGTH_SHORT);
            } else {
              Log.d("console", "onResponse:" + response);
              // Stays -1 unless the reply carries "c", so an unparsable or code-less reply falls
              // through to the generic failure toast.
              int code = -1;
              try {
                // "c": result code, "s": non-zero when the face matched,
                // "u": key of the stored picture
                JSONObject obj = new JSONObject(response);
                // Example: {"c":0,"s":1,"u":"abc"} finishes successfully with a picture URL ending
                // in "?f=abc"; {"c":0,"s":0} reaches finishWithResult with success false and only
                // shows a toast.
                if (obj.has("c")) {
                  code = obj.getInt("c");
                  if (code == 0) {
                    boolean success = obj.has("s") && obj.getInt("s") != 0;
                    // An absent or empty key yields an empty picture URL instead of a URL with an
                    // empty query value.
                    String idNumber = obj.has("u") ? obj.getString("u") : "";
                    finishWithResult(
                        success,
                        name,
                        idCard,
                        !TextUtils.isEmpty(idNumber)
                            ? buildUidQueryUrl(idNumber) : "");
                    return;
                  }
                }
              } catch (JSONException e) {
                Log.d("console", "ParseError:" + e.getLocalizedMessage());
              }
              // Example: {"c":2002} lands here and shows the 2002 message; a negative code shows
              // only the generic failure toast.
              if (code > 0) {
                reportFaceMatchError(code);
              } else {
                UiHelper.showToast(getString(R.string.face_matching_failed),
                    Toast.LENGTH_LONG);
              }
            }
          }
        });
    Log.d("console", "uploadFile function finish");
  }

  /**
   * Handles the camera screen's result; any other result code leaves the current photo and button
   * state untouched.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      List<String> paths = data
          .getStringArrayListExtra("camera_results");
      // A result with zero or several paths keeps the earlier picturePath, so the check below then
      // decides whether anything is shown.
      if (paths.size() == 1) {
        picturePath = paths.get(0);
      }
      if (TextUtils.isEmpty(picturePath)) {
        return;
      }
      File sourceFile = new File(picturePath);
      ImageLoader.createGlide(this).load(sourceFile).into(avatarView);
      // The verify button becomes visible only after a photo is shown.
      verifyButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    finishCancelled();
  }

  @Override
  protected void onClickActionBack() {
    finishCancelled();
  }

  /**
   * Wires views and listeners, reads the request identifiers from the launching intent and
   * subscribes to CallObservable.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.title_verify_account);
    setContentView(R.layout.screen_verify_user);
    AvCallSession sipSession = AvCallSession.findActiveSession();
    if (sipSession != null) {
      getWindow().addFlags(128);
    }
    simulateVerification = getEngine().isSimulateVerification();
    // Registered here and removed in onDestroy, so update never fires after the activity is
    // destroyed.
    CallObservable.getInstance().addObserver(this);

    nameField = (EditText) findViewById(R.id.edt_name);
    idField = (EditText) findViewById(R.id.edt_id);
    phoneField = (EditText) findViewById(R.id.edt_phone_number);
    billingAddressField = (EditText) findViewById(R.id.edt_billing_address);
    avatarView = (ImageView) findViewById(R.id.ivAvatar);
    verifyButton = findViewById(R.id.btnVerify);
    verifyButton.setOnClickListener(clickListener);
    captureButton = findViewById(R.id.btnCapture);
    captureButton.setOnClickListener(clickListener);

    requestId = getIntent().getStringExtra("requestId");
    senderId = getIntent().getStringExtra("senderId");
    threadId = getIntent().getStringExtra("threadId");
    // Caps the ID field at 18 characters.
    idField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });

    legalRepresentativeBox = (CheckBox) findViewById(R.id.identity_legal_representative);
    chargeOfFinanceBox = (CheckBox) findViewById(R.id.identity_charge_of_finance);
    taxClerkBox = (CheckBox) findViewById(R.id.identity_tax_clerk);
    invoiceClerkBox = (CheckBox) findViewById(R.id.identity_invoice_clerk);
    businessResponsibleBox = (CheckBox) findViewById(R.id.identity_business_responsible);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    CallObservable.getInstance().deleteObserver(this);
  }

  @Override
  protected void onNewIntent(Intent data) {
    super.onNewIntent(data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The same camera launch as the capture button, with the same extras, repeated once this
    // permission request returns.
    if (requestCode == 9921) {
      Bundle data = new Bundle();
      data.putInt("limitpicturesize", 95);
      data.putString("anchorScreenId", threadId);
      ScreenCameraMain.launch(this, activityResultLauncher, data);
    }
  }

  /**
   * Both closing paths call finish without setting a result.
   */
  @Override
  public void update(Observable observable, Object data) {
    if (observable instanceof CallObservable) {
      Bundle bundle = (Bundle) data;
      if (bundle == null) {
        return;
      }
      String state = bundle.getString("STATE");
      String conferenceId = bundle.getString("CONFERENCE_ID");
      // A terminated conference closes the screen only when its id matches this screen's thread
      // id, ignoring case; a cancel event closes it whatever conference it names.
      if ("CONFERENCE_TERMINATED".equals(state)
          && conferenceId.equalsIgnoreCase(threadId)) {
        finish();
      } else if ("CANCEL_VERIFICATION".equals(state)) {
        finish();
      }
    }
  }
}
