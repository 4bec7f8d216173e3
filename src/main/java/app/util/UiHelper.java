/*
 * Static Android UI helpers for the app: text and labels for messages, meetings, presence and file
 * sizes; unit, orientation and screen-size maths; intent builders for SMS, file viewing and
 * sharing; image rotation and rescaling through Glide futures; empty-state, avatar, dialog and
 * confirmation views; and an ARCore availability check. Most methods stand alone, but many
 * delegate to sibling overloads, and every showToast form ends in the four-argument version.
 * getScreenSize caches its result in the one static field. Several methods take the application
 * context from AppContext instead of a passed one. The image methods block on Glide futures, which
 * Glide rejects on the main thread, so they belong on a background thread.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.FutureTarget;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableException;
import com.pdfview.PDFView;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.AvatarDrawableFactory;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ui.ContactViewHolder;
import com.pelnerio.norlevan.screen.ui.ScreenSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.databinding.shared.EmojiHelper;
import image.glide2.ImageLoader;
import app.engine.SessionManager;
import app.notification.AppContext;
import app.notification.NotificationEngine;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.NgnStringUtils;

/**
 * Holds only static members; being abstract, it is not instantiated directly.
 */
public abstract class UiHelper {

    /**
     * Cached result of getScreenSize. It is null until the first call and is replaced only when a
     * caller passes forceRefresh, so dimensions read before a rotation persist until a forced
     * refresh.
     */
    private static ScreenSize screenSize;

    /**
     * Maps Cancelled, Ongoing and Incoming to their own labels. Every other value, including null,
     * falls through to the finished label, because the comparisons use == and never dereference
     * status.
     */
    public static String getMeetingStatusText(MCUMeeting.Status status) {
        Resources resources = AppContext.getContext().getResources();
        if (status == MCUMeeting.Status.Cancelled) {
            return resources.getString(R.string.cancelled);
        }
        if (status == MCUMeeting.Status.Ongoing) {
            return resources.getString(R.string.string_ongoing_meeting);
        }
        if (status == MCUMeeting.Status.Incoming) {
            return resources.getString(R.string.string_incoming_meeting);
        }
        return resources.getString(R.string.finished);
    }

    /**
     * Returns a drawable id for the presence indicator. Online and PhoneOnline share one id, and
     * Busy, BeRightBack and OutToLunch share another. Any status not listed, Invisible among them,
     * takes the default. A null status throws NullPointerException from the enum switch.
     */
    public static int presenceIconRes(NgnPresenceStatus presenceStatus) {
        switch (presenceStatus) {
            default:
                return 2131231376;
            case Online:
                return 2131231377;
            case Away:
                return 2131231373;
            case OnThePhone:
                return 2131231375;
            case Busy:
            case BeRightBack:
            case OutToLunch:
                return 2131231374;
            case PhoneOnline:
                return 2131231377;
        }
    }

    /**
     * Label counterpart to presenceIconRes. Here every listed status has its own string, and only
     * values not listed reach the offline label.
     */
    public static int presenceLabelRes(NgnPresenceStatus presenceStatus) {
        switch (presenceStatus) {
            default:
                return R.string.label_offline;
            case Online:
                return R.string.label_online;
            case Away:
                return R.string.label_away;
            case OnThePhone:
                return R.string.string_on_the_phone;
            case Busy:
                return R.string.label_busy;
            case OutToLunch:
                return R.string.string_out_to_lunch;
            case BeRightBack:
                return R.string.string_be_right_back;
            case PhoneOnline:
                return R.string.string_hyper_available;
            case Invisible:
                return R.string.label_invisible;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 3 dp at density
     * 1.5 gives 4.5 + 0.5 = 5 px, where dpToPx would give 4.
     */
    public static int dpToPixels(final DisplayMetrics metrics, final int dp) {
        return (int) (dp * metrics.density + 0.5);
    }

    /**
     * Reads the metrics from the activity's default display rather than from resources, then
     * applies the rounding overload.
     */
    public static int dpToPixels(final Activity activity, final int dp) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return dpToPixels(metrics, dp);
    }

    /**
     * Resolves a MIME type in two tiers. A file with a recognisable extension is looked up in
     * MimeTypeMap, so /tmp/Report.PDF becomes pdf and then application/pdf. Without an extension
     * the content is sniffed: MediaMetadataRetriever is tried first, and the FileTypeDetector
     * result, used as an extension, is consulted only if the retriever throws. Any null or empty
     * outcome, including an unreadable file, is reported as the literal "File".
     */
    public static String guessMimeType(final Context context, final String filePath) {
        String mimeType;
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        // The URL and the extracted extension are both lower-cased, so the later map lookup, which
        // is made with this exact string, matches upper-case file names too.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase()).toLowerCase();
        if (TextUtils.isEmpty(extension)) {
            try {
                FileInputStream bufferinputstream = new FileInputStream(file);

                // Detection runs before the retriever so that its result is ready for the fallback
                // branch in the catch below.
                String detectedType = FileTypeDetector.getInstance().detect(bufferinputstream);

                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                    retriever.setDataSource(context, uri);

                    // When the retriever succeeds but finds no MIME metadata, this is null and the
                    // detector result is never consulted; the final check then turns null into
                    // "File".
                    mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                } catch (Exception e) {
                    e.printStackTrace();
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(detectedType);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mimeType = "";
            } catch (Exception e) {
                e.printStackTrace();
                mimeType = "";
            }
        } else {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return TextUtils.isEmpty(mimeType) ? "File" : mimeType;
    }

    /**
     * Builds a VIEW intent with the MMS/SMS directory type, and each null argument is simply left
     * out. For example, createSmsIntent(null, text) carries a body but no recipient, which is how
     * the meeting share dialog uses it.
     */
    public static Intent createSmsIntent(final String phoneNumber, final String smsBody) {
        final Intent sendIntent = new Intent("android.intent.action.VIEW");
        sendIntent.setType("vnd.android-dir/mms-sms");

        if (smsBody != null) {
            sendIntent.putExtra("sms_body", smsBody);
        }

        if (phoneNumber != null) {
            sendIntent.putExtra("address", phoneNumber);
        }
        return sendIntent;
    }

    /**
     * Applies a floor of four to the width-based count. A 360 dp screen maps to 3 columns but
     * still gets 4 here; the Configuration overload has no floor.
     */
    public static int getColumnCount(final Activity activity) {
        int columnCount = getColumnCount(activity.getResources().getConfiguration());

        if (columnCount < 4) {
            columnCount = 4;
        }

        return columnCount;
    }

    public static int getColumnCount(final Configuration config) {
        return screenWidthToColumns(config.screenWidthDp);
    }

    /**
     * Steps through width thresholds in dp using strict greater-than. For example, 721 or 581 dp
     * gives 6, 481 gives 5, exactly 480 gives 4, and 360 or less gives 3.
     */
    public static int screenWidthToColumns(int widthDp) {

        int columnCount;

        if (widthDp > 720) {
            columnCount = 6;
        } else if (widthDp > 580) {
            columnCount = 6;
        } else if (widthDp > 480) {
            columnCount = 5;
        } else if (widthDp > 360) {
            columnCount = 4;
        } else {
            columnCount = 3;
        }

        return columnCount;
    }

    /**
     * Produces the notification body for a message by its numeric IM type. Types 0, 1 and 5 show
     * the message text; 2, 3, 4, 6 and 10 show a fixed received-item string; any other type shows
     * the raw content without emoji processing.
     */
    public static CharSequence buildNotificationText(Context context, NgnHistorySMSEvent event) {
        CharSequence text;
        switch (event.getImType()) {
            case 0:
            case 1:
            case 5:
                String eventTxt = event.getContent();
                // Content carrying the "<html><body>" marker is parsed as HTML first so tags are
                // not shown literally; the emoji helper then runs on the resulting spanned text.
                if (eventTxt.contains("<html><body>")) {
                    text = EmojiHelper.toEmojiSpannable(context, Html.fromHtml(eventTxt));
                } else {
                    text = EmojiHelper.toEmojiSpannable(context, eventTxt);
                }
                break;
            case 2:
                text = context.getString(R.string.message_notification_received_photo);
                break;
            case 3:
                text = context.getString(R.string.message_notification_received_audio);
                break;
            case 4:
                text = context.getString(R.string.message_notification_received_video);
                break;
            case 6:
                text = context.getString(R.string.message_notification_received_contact);
                break;
            case 10:
                text = context.getString(R.string.message_notification_received_file);
                break;

            default:
                text = event.getContent();
                break;
        }
        return text;
    }

    /**
     * Builds a one-line message preview prefixed with the sender. Compared with
     * buildNotificationText, type 5 uses a location string here, and type 9 reports a group rename
     * with the event content as the new name.
     */
    public static CharSequence buildMessageHighlight(Context context, NgnHistorySMSEvent event, String displayName) {
        CharSequence text;

        // Build highlight
        if (NgnStringUtils.isEmpty(displayName) || NgnHistoryEvent.StatusType.Outgoing == event.getStatus()) {
            // Outgoing events and senders with an empty name both get the from-you label in place
            // of a name.
            displayName = context.getString(R.string.message_highlight_from_you);
        }

        switch (event.getImType()) {
            case 0:
            case 1:
                // Only the name is formatted in, and the literal "%2$s" is passed back as the
                // second argument, so the placeholder survives into the string. It is replaced
                // below by span-carrying text, which getString could not insert without flattening
                // the emoji spans.
                String highlightTxt = context.getString(R.string.message_highlight_received_text, displayName, "%2$s");

                String s = event.getContent();
                CharSequence content;

                if (s.contains("<html><body>")) {
                    content = EmojiHelper.toEmojiSpannable(context, Html.fromHtml(s));
                } else {
                    content = EmojiHelper.toEmojiSpannable(context, s);
                }

                // TextUtils.replace swaps the placeholder for the emoji-spanned content and
                // returns spannable text, so the spans are kept in the preview.
                text = TextUtils.replace(new SpannableString(highlightTxt), new String[]{"%2$s"}, new CharSequence[]{content});
                break;

            case 2:
                text = context.getString(R.string.message_highlight_received_photo, displayName);
                break;

            case 3:
                text = context.getString(R.string.message_highlight_received_audio, displayName);
                break;
            case 4:
                text = context.getString(R.string.message_highlight_received_video, displayName);
                break;
            case 5:
                text = context.getString(R.string.message_highlight_received_location, displayName);
                break;
            case 6:
                text = context.getString(R.string.message_highlight_received_contact, displayName);
                break;
            case 10:
                text = context.getString(R.string.message_highlight_received_file, displayName);
                break;

            case 9:
                text = context.getString(R.string.message_highlight_group_name_changed, displayName, event.getContent());
                break;

            default:
                text = event.getContent();
                break;
        }

        return text;
    }

    /**
     * Checks the SIM through the application context and shows a short toast whenever the state is
     * anything but ready. Callers therefore only need to abort on false, as the SMS share action
     * does.
     */
    public static boolean isSimReady(final Activity activity) {

        final TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        boolean isReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;

        if (!isReady) {

            showToast(R.string.simcard_not_ready, Toast.LENGTH_SHORT);
        }

        return isReady;
    }

    /**
     * Reads the global setting with 0 as the default, so a missing value counts as airplane mode
     * off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Converts the display rotation into an ActivityInfo orientation constant by first inferring
     * the device's natural orientation. The device counts as naturally portrait if rotation 0 or
     * 180 shows a tall screen, or 90 or 270 shows a wide one. For example, a phone at rotation 90
     * with 2340x1080 px reports LANDSCAPE, and a tablet at rotation 0 with 2560x1600 px also
     * reports LANDSCAPE.
     */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        return orientation;
    }


    /**
     * SCREEN_ORIENTATION_LOCKED holds whatever orientation is current. unlockOrientation hands the
     * choice back to the system with UNSPECIFIED.
     */
    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static ScreenSize getScreenSize(Context context) {
        return getScreenSize(context, false);
    }

    /**
     * Computes width, height and status bar height once and stores them in screenSize. Later calls
     * return that same object unless forceRefresh is true.
     */
    public static ScreenSize getScreenSize(Context context, boolean forceRefresh) {
        if (screenSize == null || forceRefresh) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            int statusBarHeight = 0;
            try {
                // The status bar height is resolved by name from the platform's own dimen
                // resources. It stays 0 if the identifier is missing or the lookup throws.
                int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                }
            } catch (Exception e) {
            }
            screenSize = new ScreenSize(width, height, statusBarHeight);
        }
        return screenSize;
    }


    /**
     * Counts both normal and reverse landscape, using getScreenOrientation's mapping.
     */
    public static boolean isLandscape(Activity activity) {
        int orientation = getScreenOrientation(activity);
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    public static String ellipsize(String text) {
        return ellipsize(text, 28);
    }

    /**
     * Truncates so that the result, dots included, is exactly maxLength long: a 30-character
     * string with the default 28 keeps 25 characters plus "...". Text at or under the limit is
     * returned unchanged. A maxLength below 3 makes substring throw for longer text.
     */
    public static String ellipsize(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * Every shorter showToast form gets the application context when none is given and ends in the
     * four-argument form with centring on. Only callers who pass isCenter false get the platform's
     * default toast position.
     */
    public static void showToast(final CharSequence toast, final int duration) {
        showToast(AppContext.getContext(), toast, duration);
    }

    public static void showToast(final CharSequence toast, final int duration, boolean isCenter) {
        showToast(AppContext.getContext(), toast, duration, isCenter);
    }

    public static void showToast(final int msg, int timeout) {
        Context context = AppContext.getContext();
        showToast(context, context.getString(msg), timeout);
    }

    public static void showToast(final int msg, int timeout, boolean isCenter) {
        Context context = AppContext.getContext();
        String text = context.getString(msg);
        showToast(context, text, timeout, isCenter);
    }

    public static void showToast(final Context context, final int msg, final int duration) {
        showToast(context, context.getString(msg), duration);
    }

    public static void showToast(final Context context, final CharSequence msg, final int duration) {
        showToast(context, msg, duration, true);
    }

    /**
     * Placement is changed only when isCenter is true; otherwise the toast's gravity is left to
     * the platform.
     */
    public static void showToast(final Context context, final CharSequence msg, final int duration, boolean isCenter) {

        Toast toast = Toast.makeText(context, msg, duration);
        if (isCenter)
            toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Splits on ">" and rejoins with " | ", trimming every segment except the first. For example,
     * "Home > Docs >Files" gives "Home  | Docs | Files", because the first segment keeps its
     * trailing space. Null or empty input gives an empty string.
     */
    public static String formatBreadcrumb(String breadcrumb) {

        if (!TextUtils.isEmpty(breadcrumb)) {

            String[] paths = breadcrumb.split(">");
            StringBuilder sb = new StringBuilder();
            sb.append(paths[0]);
            for (int i = 1; i < paths.length; i++) {
                sb.append(" | ").append(paths[i].trim());
            }
            return sb.toString();
        }

        return "";
    }

    /**
     * Joins up to three parts with ", ", skipping null or empty ones so no stray separator
     * appears. For example, (null, "Paris", "France") gives "Paris, France", and three empty parts
     * give "".
     */
    public static String joinNonEmpty(String first, String second, String third) {
        StringBuilder builder = new StringBuilder();
        boolean hasPrevious = false;
        if (!TextUtils.isEmpty(first)) {
            builder.append(first);
            hasPrevious = true;
        }
        if (!TextUtils.isEmpty(second)) {
            if (hasPrevious) {
                builder.append(", ");
            }
            builder.append(second);
            hasPrevious = true;
        }
        if (!TextUtils.isEmpty(third)) {
            if (hasPrevious) {
                builder.append(", ");
            }
            builder.append(third);
        }
        return builder.toString();
    }

    /**
     * Converts bytes to mebibytes (divisor 1,048,576) and truncates to two decimals with an int
     * cast. For example, 1,572,864 bytes prints as 1.5, and 1,500,000 bytes (about 1.4305) prints
     * as 1.43. Anything under 0.1 is reported as 0.1 rather than 0.
     */
    public static String formatSizeInMb(Context context, long bytes) {
        Resources resources = context.getResources();
        float megabytes = bytes / 1.048576E06F;
        if (megabytes < 0.1F) {
            return resources.getString(R.string.x_mbs, "0.1");
        }
        float rounded = (int) (megabytes * 100.0F) / 100.0F;
        if (rounded * 100.0F % 100.0F == 0.0F) {
            return resources.getString(R.string.x_mbs, String.valueOf(rounded));
        }
        return resources.getString(R.string.x_mbs, String.valueOf(rounded));
    }

    /**
     * Under 1024 bytes the raw byte count is shown, and from 1000 KiB (1,024,000 bytes) up the
     * work is passed to formatSizeInMb. In between, the int arithmetic keeps whole kibibytes only:
     * 1536 bytes is 1.5 KiB, 150 after scaling, then 150 / 100 = 1, so it prints as 1.
     */
    public static String formatSize(Context context, long bytes) {
        Resources resources = context.getResources();
        float kilobytes = bytes / 1024.0F;
        if (kilobytes < 1.0F) {
            return resources.getString(R.string.x_bs, String.valueOf(bytes));
        }
        if (kilobytes >= 1000.0F) {
            return formatSizeInMb(context, bytes);
        }
        int rounded = (int) (kilobytes * 100.0F) / 100;
        if (rounded * 100 % 100 == 0) {
            return resources.getString(R.string.x_kbs, String.valueOf(rounded));
        }
        return resources.getString(R.string.x_kbs, String.valueOf(rounded));
    }


    /**
     * Builds a rotated bitmap with filtering enabled; the input bitmap is not recycled here.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Returns a bitmap turned upright for display. For content URIs, the MediaStore orientation
     * column is already in degrees and is applied directly; a null or empty cursor returns the
     * bitmap unchanged. For other URIs, the file path is read with ExifInterface, and only the
     * three pure-rotation tags are honoured, so mirrored orientations reach default and are
     * returned as they are.
     */
    public static Bitmap applyExifRotation(Bitmap bitmap, Context context, Uri inputUri) throws IOException {
        int orientation;
        if (inputUri.getScheme().equals("content")) {
            String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(inputUri, projection, null, null, null);
            if (cursor != null) {
                // Column 0 is read only when there are rows, the first row can be reached and at
                // least one column exists; the cursor is closed on both branches.
                if (!(cursor.getCount() <= 0 || !cursor.moveToFirst() || cursor.getColumnCount() <= 0)) {
                    orientation = cursor.getInt(0);
                    cursor.close();
                    return rotateBitmap(bitmap, orientation);
                }
                cursor.close();
            }
            return bitmap;
        }

        final ExifInterface exif = new ExifInterface(inputUri.getPath());
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * Rewrites an image file in place so its pixels are upright. When the EXIF tag needs no
     * change, it returns true without touching the file. Otherwise it decodes through Glide and
     * compresses to JPEG at quality 100 over the same path. Out-of-memory, execution and
     * interruption failures return false; any other throwable, including an IOException from
     * reading EXIF, is rethrown unchecked through sneakyThrow.
     */
    public static boolean rotateIfNeedAndOverwrite(Context context, String path) throws IOException {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (!TransformationUtils.isExifOrientationRequired(orientation)) {
                return true;
            }
            File file = new File(path);
            Log.e("mypicture", "@rotateIfNeedAndOverwrite > " + orientation);
            try {
                // The loader applies the EXIF rotation while decoding; the result overwrites the file
                FutureTarget glideRequest = ImageLoader.createGlide(context).asBitmap().load(file).submit();
                Log.e("mypicture",
                        "@rotateIfNeedAndOverwrite > "
                        + MediaFileHelper.compressBitmapToFile((Bitmap) glideRequest.get(), file, Bitmap.CompressFormat.JPEG, 100, false));
                // Clearing the target hands the decoded bitmap back to Glide after the file is
                // written, so that bitmap must not be used past this point.
                ImageLoader.createGlide(context).clear(glideRequest);
                return true;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; writing throw in front lets the compiler treat
            // this branch as ending the method.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Create Intent for opening file in default application
     *
     * @param context  Context
     * @param filePath String - Local path to file
     */
    public static Intent createOpenFileIntent(Context context, String filePath) {
        return createOpenFileIntent(context, filePath, null);
    }

    /**
     * Create Intent for opening file in default application
     *
     * @param context  Context
     * @param filePath String - Local path to file
     * @param mimeType String
     */
    public static Intent createOpenFileIntent(Context context, String filePath, String mimeType) {
        // A null or empty MIME type is guessed from the path using the application context; the
        // passed context is used only to build the URI.
        final String dataType = TextUtils.isEmpty(mimeType) ? UiHelper.guessMimeType(AppContext.getContext(), filePath) : mimeType;
        Uri uri = getFileUri(context, filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setDataAndType(uri, dataType);
        // setFlags replaces the flags rather than adding to them, so CLEAR_TOP and SINGLE_TOP from
        // above are dropped. The intent leaves with NEW_TASK and, on N and later, the read grant.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A receiving app needs this grant to read through a FileProvider content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * Create Uri from File
     *
     * @param context Context
     * @param file    File
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.pelnerio.facepro.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Create Uri from filePath
     *
     * @param context  Context
     * @param filePath String - Local path to file
     */
    public static Uri getFileUri(Context context, String filePath) {
        return getFileUri(context, new File(filePath));
    }

    public static Intent createOpenFileIntent(Context context, File file) {
        return createOpenFileIntent(context, file.getAbsolutePath());
    }

    public static Intent createOpenFileIntent(Context context, File file, String mimetype) {
        return createOpenFileIntent(context, file.getAbsolutePath(), mimetype);
    }


    /**
     * Shrinks a view from its measured height to zero and sets it GONE on the final frame. The
     * duration is the height in dp taken as milliseconds: 300 px at density 2 runs for 150 ms. An
     * unmeasured view gives an initialHeight of 0 and therefore zero duration.
     */
    public static void collapseView(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // The layout height is overwritten on every frame and is not restored after
                    // the view is hidden, which is why expandView measures again before showing
                    // it.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    /**
     * Measures the view at its parent's current width with unbounded height to find its natural
     * height. It then starts the view visible at 1 px and grows it linearly. On the last frame the
     * height becomes WRAP_CONTENT, so later content changes can still resize it. The duration
     * follows collapseView's height-in-dp-as-milliseconds rule. The parent must already be laid
     * out, or the width spec is 0.
     */
    public static void expandView(final View view) {

        view.measure(View.MeasureSpec.makeMeasureSpec(((View)view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    public static Intent createWirelessSettingsIntent() {
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * Truncates instead of rounding, unlike dpToPixels: 3 dp at density 1.5 gives 4.
     */
    public static int dpToPx(final Context context, final float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * metrics.density);
    }

    /**
     * Puts the caret after the last character; empty text is left alone.
     */
    public static void moveCursorToEnd(EditText editText) {
        final String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            editText.setSelection(text.length());
        }
    }

    /**
     * Inflates a caller-chosen layout and makes it the list's empty view. Every child of the
     * parent after index 0 is removed first, so repeated calls replace the empty view instead of
     * stacking copies. The list must therefore be the parent's first child, and any other later
     * sibling is removed as well.
     */
    public static View setEmptyLayout(LayoutInflater inflater, AbsListView view, int layoutId) {
        View emptyView = inflater.inflate(layoutId, null);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent.getChildCount() > 1) {
            parent.removeViews(1, parent.getChildCount() - 1);
        }
        parent.addView(emptyView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setEmptyView(emptyView);
        return emptyView;
    }

    public static void setEmptyView(Activity activity, AbsListView view, String message, int resourceId) {
        setEmptyView(activity.getLayoutInflater(), view, message, resourceId);
    }

    /**
     * Works like setEmptyView but keeps the parent's first two children, for layouts where a
     * header sits before the list; children from index 2 on are replaced. A resourceId of 0 or
     * less selects the default empty-messages image.
     */
    public static void setEmptyViewBelowHeader(LayoutInflater inflater, AbsListView view, String msg, int resourceId) {
        View emptyView = inflater.inflate(R.layout.view_simple_list_empty, null);
        ((TextView) emptyView.findViewById(R.id.empty_view_text)).setText(msg);
        final ImageView emptyHint = (ImageView) emptyView.findViewById(R.id.empty_view_image);
        if (resourceId > 0) {
            emptyHint.setImageResource(resourceId);
        } else {
            emptyHint.setImageResource(R.drawable.empty_messages);
        }
        final ViewGroup parent = (ViewGroup) view.getParent();
        if (parent.getChildCount() > 2) {
            parent.removeViews(2, parent.getChildCount() - 2);
        }
        parent.addView(emptyView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setEmptyView(emptyView);
    }

    /**
     * Builds the shared empty layout with the given message and image, keeps only the parent's
     * first child, and attaches the new view filling the parent. A resourceId of 0 or less falls
     * back to the default image.
     */
    public static void setEmptyView(LayoutInflater inflater, AbsListView view, String message, int resourceId) {
        View emptyView = inflater.inflate(R.layout.view_simple_list_empty, null);
        ((TextView) emptyView.findViewById(R.id.empty_view_text)).setText(message);
        final ImageView emptyHint = (ImageView) emptyView.findViewById(R.id.empty_view_image);
        if (resourceId > 0) {
            emptyHint.setImageResource(resourceId);
        } else {
            emptyHint.setImageResource(R.drawable.empty_messages);
        }
        final ViewGroup parent = (ViewGroup) view.getParent();
        if (parent.getChildCount() > 1) {
            parent.removeViews(1, parent.getChildCount() - 1);
        }
        parent.addView(emptyView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setEmptyView(emptyView);
    }

    /**
     * Chooses a file-type icon by comparing, case-insensitively, against full MIME types and bare
     * extensions alike, so "application/pdf" and "PDF" get the same icon. Branches are tested in
     * order and the generic image/ prefix comes last, so the specific image/ types in an earlier
     * branch keep their own icon. Empty input and anything unmatched share one fallback icon.
     */
    public static int getFileIconRes(String mimeType) {
        int resId;
        if (TextUtils.isEmpty(mimeType)) {
            resId = 2131231279;
        } else if (mimeType.equalsIgnoreCase("text/plain") || mimeType.equalsIgnoreCase("txt")) {
            resId = 2131231276;
        } else if (mimeType.equalsIgnoreCase("text/xml")) {
            resId = 2131231291;
        } else if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || mimeType.equalsIgnoreCase("application/msword")
                || mimeType.equalsIgnoreCase("doc")
                || mimeType.equalsIgnoreCase("docx")) {

            resId = 2131231089;
        } else if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                || mimeType.equalsIgnoreCase("application/vnd.ms-excel")
                || mimeType.equalsIgnoreCase("xls")
                || mimeType.equalsIgnoreCase("xlsx")) {

            resId = 2131231290;
        } else if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                || mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint")
                || mimeType.equalsIgnoreCase("ppt")
                || mimeType.equalsIgnoreCase("pptx")) {

            resId = 2131231225;
        } else if (mimeType.equalsIgnoreCase("application/pdf")
                || mimeType.equalsIgnoreCase("pdf")) {

            resId = 2131231215;

        } else if (mimeType.equalsIgnoreCase("text/csv")
                || mimeType.equalsIgnoreCase("text/comma-separated-values")
                || mimeType.equalsIgnoreCase("csv")) {

            resId = 2131231083;

        } else if (mimeType.equalsIgnoreCase("application/x-rar-compressed")
                || mimeType.equalsIgnoreCase("application/x-rar")
                || mimeType.equalsIgnoreCase("rar")) {

            resId = 2131231230;
        } else if (mimeType.equalsIgnoreCase("application/zip")
                || mimeType.equalsIgnoreCase("application/x-7z-compressed")
                || mimeType.equalsIgnoreCase("zip")
                || mimeType.equalsIgnoreCase("7z")) {
            resId = 2131231292;
        } else if (mimeType.equalsIgnoreCase("image/vnd.adobe.photoshop")
                || mimeType.equalsIgnoreCase("application/photoshop")
                || mimeType.equalsIgnoreCase("application/psd")
                || mimeType.equalsIgnoreCase("image/x-photoshop")
                || mimeType.equalsIgnoreCase("application/x-photoshop")
                || mimeType.equalsIgnoreCase("psd")) {

            resId = 2131231227;
        } else if (mimeType.equalsIgnoreCase("audio/mpeg")
                || mimeType.equalsIgnoreCase("audio/mp4")
                || mimeType.equalsIgnoreCase("audio/amr")
                || mimeType.equalsIgnoreCase("audio/x-ms-wma")
                || mimeType.equalsIgnoreCase("audio/amr-wb")
                || mimeType.equalsIgnoreCase("audio/x-wav")
                || mimeType.equalsIgnoreCase("audio/ogg")
                || mimeType.equalsIgnoreCase("audio/aac")
                || mimeType.equalsIgnoreCase("audio/aac-adts")
                || mimeType.equalsIgnoreCase("audio/x-wavpack")) {

            resId = 2131231055;

        } else if (mimeType.equalsIgnoreCase("video/mpeg")
                || mimeType.equalsIgnoreCase("video/mp2p")
                || mimeType.equalsIgnoreCase("video/mp4")
                || mimeType.equalsIgnoreCase("video/3gpp")
                || mimeType.equalsIgnoreCase("video/3gpp2")
                || mimeType.equalsIgnoreCase("video/x-matroska")
                || mimeType.equalsIgnoreCase("video/x-ms-wmv")
                || mimeType.equalsIgnoreCase("video/x-msvideo")
                || mimeType.equalsIgnoreCase("video/x-flv")
                || mimeType.equalsIgnoreCase("application/x-shockwave-flash")) {

            resId = 2131231285;

        } else if (mimeType.startsWith("image/")) {
            resId = 2131231143;
        } else {
            resId = 2131231279;
        }
        return resId;
    }

    /**
     * Accepts either the PDF MIME type or a bare pdf extension, ignoring case; null or empty input
     * gives false.
     */
    public static boolean isPdfMime(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType.equalsIgnoreCase("application/pdf") || mimeType.equalsIgnoreCase("pdf");
        }
        return false;
    }

    /**
     * Wraps the first case-insensitive match of term in bold coloured markup and parses the whole
     * result as HTML, so any markup already in source is interpreted too. The matched slice keeps
     * the source's own casing: "Hello World" with "wor" gives "Hello " + highlighted "Wor" + "ld".
     * Only the first occurrence is marked, and with no match the source is still parsed as HTML.
     */
    public static Spanned highlightSearchTerm(String source, String term, Bundle bundle) {
        final String token = "<b><font color=\"#FFCC00\">";
        final String tokenEnd = "</font></b>";

        final String lcSource = source.toLowerCase();
        final String lcTerm = term.toLowerCase();

        final int i = lcSource.indexOf(lcTerm);
        if (i == -1) return Html.fromHtml(source);

        String followSearchting = "";
        // The tail is taken only when the match does not reach the end of the string; otherwise it
        // stays empty.
        if (term.length() + i < source.length()) {
            followSearchting = source.substring(term.length() + i);
        }

        String searchingString = source.substring(i, term.length() + i);
        String beforeSearchting = source.substring(0, i);

        String highlighted = beforeSearchting + token + searchingString + tokenEnd + followSearchting;

        return Html.fromHtml(highlighted);
    }

    /**
     * Lists activities that accept a plain-text ACTION_SEND and returns the first whose package
     * equals the fixed package name. It returns null when no such activity is found.
     */
    public static ActivityInfo findWeChatActivity(Context context) {
        ActivityInfo activityInfo = null;
        Intent queryIntent = new Intent(Intent.ACTION_SEND);
        queryIntent.setType("text/plain");

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(queryIntent, 0);
        if (!list.isEmpty()) {
            for (ResolveInfo ri : list) {
                if ("com.tencent.mm".equals(ri.activityInfo.packageName)) {
                    activityInfo = ri.activityInfo;
                    break;
                }
            }
        }
        return activityInfo;
    }

    /**
     * Targets the exact activity that findWeChatActivity found, so no chooser appears; a null
     * content becomes an empty text extra. activityInfo must be non-null.
     */
    public static Intent createWeChatShareIntent(ActivityInfo activityInfo, String content) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, content == null ? "" : content);
        shareIntent.setPackage(activityInfo.packageName);
        shareIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        return shareIntent;
    }

    /**
     * Drops a single leading zero, and only when the global AppContext.removeLeadingZero flag is
     * set. For example, "0812" becomes "812" and "00812" becomes "0812".
     */
    public static String stripLeadingZero(String number) {
        if (AppContext.removeLeadingZero && number.startsWith("0")) {
            number = number.substring(1);
        }
        return number;
    }

    /**
     * Starts from the formatted phone number, passed through stripLeadingZero. It is replaced by
     * the account name only when AppContext prefers account names and that name is non-empty.
     */
    public static String getContactDisplayName(UserProfile idaman) {
        String displayName = UiHelper.stripLeadingZero(idaman.getFormattedPhoneNumber());
        if (AppContext.preferAccountName()) {
            if (!TextUtils.isEmpty(idaman.getAccountName())) {
                displayName = idaman.getAccountName();
            }
        }
        return displayName;
    }

    /**
     * Same rule as the UserProfile overload, with the SIP id as the fallback value.
     */
    public static String getContactDisplayName(NgnContact idaman) {
        String displayName = UiHelper.stripLeadingZero(idaman.getSipId());
        if (AppContext.preferAccountName()) {
            if (!TextUtils.isEmpty(idaman.getAccountName())) {
                displayName = idaman.getAccountName();
            }
        }
        return displayName;
    }

    /**
     * Forces landscape when any of the three NgnApplication device checks is true; otherwise it
     * reads the USE_LANDSCAPE_INTERFACE preference, which defaults to false.
     */
    public static boolean shouldUseLandscape() {
        if (NgnApplication.isNibiru() || NgnApplication.isHiar() || NgnApplication.isRk30Board()) {
            return true;
        }
        return NotificationEngine.getInstance().getPreferences().getBoolean("USE_LANDSCAPE_INTERFACE", false);
    }

    /**
     * Fills one tile of the avatar stack. With a remote URL, Glide loads it with the default
     * contact image as placeholder. Without one, a display name starting with an ASCII letter gets
     * a generated upper-case letter avatar in the contact's background colour. A name starting
     * with any other character, or an empty name, gets the default image.
     */
    private static void loadAvatar(Activity activity, NgnContact idaman, CircularImageView imageView) {

        String avatarUrl = idaman.getAvatarRemoteUrl();


        if (TextUtils.isEmpty(avatarUrl)) {

            int bgColor = idaman.getBackgroundColor();
            String displayName = idaman.getDisplayName().trim();

            if (!TextUtils.isEmpty(displayName)) {

                char c = displayName.charAt(0);

                if (isAsciiLetter(c)) {
                    Drawable drawable = AvatarDrawableFactory.getInstance().createLetterAvatar(String.valueOf(c).toUpperCase(), bgColor);
                    imageView.setImageDrawable(drawable);
                } else {
                    ImageLoader.createGlide(activity).load(Integer.valueOf(R.drawable.call_user_contact)).into(imageView);
                }


            } else {
                ImageLoader.createGlide(activity).load(Integer.valueOf(R.drawable.call_user_contact)).into(imageView);
            }

        } else {
            ((RequestBuilder) ImageLoader.createGlide(activity).load(avatarUrl).placeholder(R.drawable.call_user_contact)).into(imageView);

        }
    }

    /**
     * Fills two rows with up to four tiles for a group. Null or empty lists do nothing, and a
     * single contact hides both rows without adding anything. Otherwise line1 gets contact 0, plus
     * contact 2 when there are four or more. line2 gets contact 1, plus contact 2 for exactly
     * three, contact 3 for exactly four, or a counter tile for five or more. Views are appended
     * without clearing, and the raw List must hold NgnContact objects.
     */
    @SuppressWarnings("unchecked")
    public static void showAvatarStack(Activity activity, int imageWidth, List contacts, ViewGroup line1, ViewGroup line2) {
        if (contacts == null || contacts.size() < 1) {
            return;
        } else if (contacts.size() == 1) {

            line1.setVisibility(View.INVISIBLE);
            line2.setVisibility(View.INVISIBLE);

        } else {

            if (contacts.size() > 3) {


                // Collections.sort is stable, so the second sort, by display name descending, sets
                // the final order. The first sort, by avatar URL descending, only orders contacts
                // whose names are equal. Both comparators call compareTo on these fields, so the
                // URLs and names must be non-null.
                Collections.sort(contacts, new Comparator<NgnContact>() {
                    @Override
                    public int compare(NgnContact lhs, NgnContact rhs) {
                        return rhs.getAvatarRemoteUrl().compareTo(lhs.getAvatarRemoteUrl());
                    }
                });

                Collections.sort(contacts, new Comparator<NgnContact>() {
                    @Override
                    public int compare(NgnContact lhs, NgnContact rhs) {
                        return rhs.getDisplayName().compareTo(lhs.getDisplayName());
                    }
                });
            }

            // A 2 dp gap, subtracted from each tile's side so that a tile plus its margin fits
            // within imageWidth.
            int margin = UiHelper.dpToPixels(activity, 2);

            int count = contacts.size();

            // This one LayoutParams instance is shared by every tile added below. Each later
            // setMargins call therefore also changes the tiles already added, and the margins in
            // effect are the ones set last.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    imageWidth - margin,
                    imageWidth - margin);

            lp.gravity = Gravity.CENTER;
            CircularImageView imageView1 = new CircularImageView(activity);
            imageView1.setBorderRadius(1);
            imageView1.setBorderColor(android.R.color.white);

            if (count > 3) {
                lp.setMargins(0, 0, margin, 0);
            }

            imageView1.setLayoutParams(lp);
            imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);

            line1.addView(imageView1);
            loadAvatar(activity, (NgnContact) contacts.get(0), imageView1);


            CircularImageView imageView2 = new CircularImageView(activity);
            imageView2.setBorderRadius(1);
            imageView2.setBorderColor(R.color.color_white);


            // set bottom right view layout parameters
            lp.setMargins(0, 0, margin, 0);
            imageView2.setLayoutParams(lp);
            imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);

            line2.addView(imageView2);
            loadAvatar(activity, (NgnContact) contacts.get(1), imageView2);

            if (count == 3) {

                CircularImageView imageView3 = new CircularImageView(activity);
                imageView3.setBorderRadius(1);
                imageView3.setBorderColor(R.color.color_white);

                lp.setMargins(margin, 0, 0, 0);
                imageView3.setLayoutParams(lp);
                imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);

                line2.addView(imageView3);
                loadAvatar(activity, (NgnContact) contacts.get(2), imageView3);


            } else if (count == 4) {

                CircularImageView imageView3 = new CircularImageView(activity);
                imageView3.setBorderRadius(1);
                imageView3.setBorderColor(R.color.color_white);
                lp.setMargins(margin, 0, 0, 0);
                imageView3.setLayoutParams(lp);
                imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                line1.addView(imageView3);
                loadAvatar(activity, (NgnContact) contacts.get(2), imageView3);

                CircularImageView imageView4 = new CircularImageView(activity);
                lp.setMargins(margin, 0, 0, 0);
                imageView4.setLayoutParams(lp);
                imageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
                line2.addView(imageView4);
                loadAvatar(activity, (NgnContact) contacts.get(3), imageView4);

            } else if (count >= 5) {

                CircularImageView imageView3 = new CircularImageView(activity);
                imageView3.setBorderRadius(1);
                imageView3.setBorderColor(R.color.color_white);
                lp.setMargins(margin, 0, 0, 0);
                imageView3.setLayoutParams(lp);
                imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                line1.addView(imageView3);
                loadAvatar(activity, (NgnContact) contacts.get(2), imageView3);


                TextView tv4 = new TextView(activity);
                // Above 12 contacts the counter shows "10+"; otherwise it shows how many contacts
                // are not pictured, so 7 contacts give "+4". The counter takes the fourth tile's
                // place, so three faces are drawn.
                if (count > 12) {
                    tv4.setText("10+");
                } else {
                    int remain = count - 3;
                    tv4.setText("+" + remain);
                }

                tv4.setTextColor(activity.getResources().getColor(R.color.color_white));

                // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX
                // to avoid scaling it a second time.
                int textSize = (int) activity.getResources().getDimension(R.dimen.list_item_third_text);
                tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tv4.setBackgroundResource(R.drawable.bg_object_count);
                lp.setMargins(margin, 0, 0, 0);
                tv4.setLayoutParams(lp);
                imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tv4.setGravity(Gravity.CENTER);
                line2.addView(tv4);

            }
        }


    }

    /**
     * Accepts only A–Z and a–z, so names that begin with accented or other-script letters get the
     * default image.
     */
    private static boolean isAsciiLetter(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z');
    }

    /**
     * Loads the contact's avatar URL into imageView through Glide, with the default contact image
     * as placeholder. A finishing or destroyed activity is skipped with a warning, and a null
     * context falls back to the application context. Any pending request on the view is cleared
     * first. If the load throws while a non-application context is in use, it is retried once with
     * the application context.
     */
    public static void setAvatarImage(Context context, NgnContact idaman, ImageView imageView) {

        if (context != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    AppLog.warn("@setAvatarImage ignore because activity is finishing or destroyed");
                    return;
                }
            }
        }

        imageView.setTag(idaman);

        if (context == null) {
            context = AppContext.getContext();
        }


        String avatarUrl = idaman.getAvatarRemoteUrl();
        try {
            ImageLoader.createGlide(context).clear(imageView);
            ((RequestBuilder) ImageLoader.createGlide(context).load(avatarUrl).placeholder(R.drawable.call_user_contact)).into(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (context != AppContext.getContext()) {
                context = AppContext.getContext();

                try {
                    ImageLoader.createGlide(context).clear(imageView);
                    ((RequestBuilder) ImageLoader.createGlide(context).load(avatarUrl).placeholder(R.drawable.call_user_contact)).into(imageView);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    public static void setAvatarImage(Context context, NgnContact idaman, ImageView imageView, int itemWidth, int itemHeight) {
        setAvatarImage(context, idaman, imageView);
    }

    /**
     * Shows a titleless dialog whose email, SMS, package-share and back buttons share one listener
     * that dispatches on the view id. The share text is built once from the meeting id. Every path
     * ends by dismissing the dialog, and the back button does nothing else.
     */
    public static void showShareMeetingDialog(final Activity activity, final MCUMeeting meeting) {

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog);
        View layout = activity.getLayoutInflater().inflate(R.layout.view_dialog_share_meeting_actions, null);

        final String shareContent = activity.getString(R.string.share_meeting_content, String.valueOf(meeting.getId()));

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.share_email) {
                    // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The later
                    // setData clears the type set here, leaving only the mailto data.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("message/rfc822");
                    String subject = "";
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.string_choose_email_client)));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else if (id == R.id.share_sms) {
                    // When the SIM is not ready, isSimReady has already shown a toast, so the
                    // dialog just closes and nothing is launched.
                    if (!UiHelper.isSimReady(activity)) {
                        dialog.dismiss();
                        return;
                    }
                    try {
                        activity.startActivity(UiHelper.createSmsIntent(null, shareContent));
                    } catch (ActivityNotFoundException e) {
                        showToast(R.string.no_sms_app_available, Toast.LENGTH_SHORT);
                    }
                } else if (id == R.id.share_wechat) {
                    ActivityInfo wechatActivityInfo = UiHelper.findWeChatActivity(activity);
                    if (wechatActivityInfo != null) {
                        Intent intent = UiHelper.createWeChatShareIntent(wechatActivityInfo, shareContent);
                        activity.startActivity(intent);
                    } else {
                        showToast(activity, R.string.wechat_not_installed, Toast.LENGTH_SHORT);
                    }
                }
                dialog.dismiss();
            }
        };

        ((TextView) layout.findViewById(R.id.tvMeetingId)).setText("ID: " + meeting.getId());

        layout.findViewById(R.id.share_email).setOnClickListener(clickListener);
        layout.findViewById(R.id.share_sms).setOnClickListener(clickListener);
        layout.findViewById(R.id.share_wechat).setOnClickListener(clickListener);
        layout.findViewById(R.id.btnback).setOnClickListener(clickListener);

        // requestWindowFeature has to run before setContentView, or the Dialog throws
        // AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);

        dialog.show();
    }

    /**
     * Builds the disclaimer view around a PDF from assets chosen by the language_code string:
     * codes starting with zh load the _cn asset, and all others load the _en one.
     */
    public static View createDisclaimerView(Activity context) {


        LayoutInflater inflater = context.getLayoutInflater();

        View layout = inflater.inflate(R.layout.view_disclaimer, null);

        PDFView pdfView = (PDFView) layout.findViewById(R.id.pdfView);

        String lang = context.getString(R.string.language_code);

        String fileName = "disclaimer_en.pdf";

        if (lang.startsWith("zh")) {
            fileName = "disclaimer_cn.pdf";
        }

        pdfView.fromAsset(fileName).show();

        return layout;
    }

    /**
     * Fills the shared confirm layout with a meeting icon, the group name, and either the
     * leave-and-delete or the leave-only message. Only the content view is returned.
     */
    public static View createLeaveGroupView(Activity context, NgnDorvoRia dorvoRia, boolean deleteGroup) {

        LayoutInflater inflater = context.getLayoutInflater();

        View layout = inflater.inflate(R.layout.view_confirm_action_1, null);

        ImageView imgAvatar = (ImageView) layout.findViewById(R.id.contact_item_avatar);

        imgAvatar.setImageResource(R.drawable.ic_meeting_blue);

        ((TextView) layout.findViewById(R.id.contact_item_name)).setText(dorvoRia.getName());

        TextView tvMessage = (TextView) layout.findViewById(com.pelnerio.facepro.R.id.message);

        if (deleteGroup) {
            tvMessage.setText(context.getString(R.string.confirm_leave_and_delete_meeting_group));
        } else {
            tvMessage.setText(context.getString(R.string.confirm_leave_meeting_group));
        }

        return layout;
    }

    /**
     * Reuses the same confirm layout, filling the avatar and name through a ContactViewHolder
     * bound to the contact, plus a message that names the member.
     */
    public static View createRemoveMemberView(Activity context, NgnContact idaman) {

        LayoutInflater inflater = context.getLayoutInflater();

        View layout = inflater.inflate(R.layout.view_confirm_action_1, null);

        ContactViewHolder contactViewHolder = new ContactViewHolder(context);
        contactViewHolder.avatarView = (ImageView) layout.findViewById(R.id.contact_item_avatar);
        contactViewHolder.nameView = (TextView) layout.findViewById(R.id.contact_item_name);

        contactViewHolder.bind(idaman);


        TextView tvMessage = (TextView) layout.findViewById(com.pelnerio.facepro.R.id.message);

        tvMessage.setText(context.getString(R.string.confirm_remove_member, idaman.getDisplayName()));

        return layout;
    }

    /**
     * Shows a toast with a custom view; passing -1 as gravity keeps the default placement.
     * Toast.setView is deprecated on recent API levels.
     */
    public static void showToastView(Context context, View view, int duration, int gravity) {
        Toast toast = Toast.makeText(context, "", duration);
        toast.setView(view);
        if (gravity != -1)
            toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static ProgressDialog createProgressDialog(Context context, int message) {
        return createProgressDialog(context, message, ProgressDialog.STYLE_SPINNER, false);
    }

    /**
     * Creates the dialog but does not show it. The message is a string resource id, and the
     * two-argument form gives a non-cancelable spinner.
     */
    public static ProgressDialog createProgressDialog(Context context, int message, int style, boolean canCancel) {
        ProgressDialog mProgressDialog = new ProgressDialog(context, R.style.ProgressDialogWheelStyle);
        mProgressDialog.setMessage(context.getString(message));
        mProgressDialog.setProgressStyle(style);
        mProgressDialog.setCancelable(canCancel);
        return mProgressDialog;
    }

    /**
     * Resizes the image at path so its longer side targets maxSize with the aspect ratio kept,
     * then overwrites the same file as JPEG at the given quality. A first Glide decode only
     * supplies the original dimensions, and a second decode at the target size produces the bitmap
     * that is written. For example, 4000x3000 with maxSize 1280 requests 1280x960. Any exception
     * returns false.
     */
    public static boolean scaleAndWriteImage(final String path, int quality, final int maxSize) {

        try {

            int nWidth = maxSize;
            int nHeight = maxSize;

            FutureTarget boundsTarget = ImageLoader.createGlide(AppContext.getContext())
                    .asBitmap()
                    .load(new File(path))
                    .submit();

            Bitmap bitmapOrg = (Bitmap) boundsTarget.get();

            int w = bitmapOrg.getWidth();
            int h = bitmapOrg.getHeight();

            // Wider images fix the width at maxSize and derive the height; portrait and square
            // images fix the height and derive the width.
            if (bitmapOrg.getWidth() > bitmapOrg.getHeight()) {
                nHeight = (int) (h * ((float) nWidth / bitmapOrg.getWidth()));
            } else {
                nWidth = (int) (w * ((float) nHeight / bitmapOrg.getHeight()));
            }

            // Clears the first target, handing its full-size bitmap back to Glide before the
            // resized decode starts.
            ImageLoader.createGlide(AppContext.getContext()).clear(boundsTarget);

            Log.e("PictureDemo", "@scaleAndWriteImage maxSize = " + maxSize + " nWidth = " + nWidth + ", nHeight = " + nHeight);

            FutureTarget glideRequest = ImageLoader.createGlide(AppContext.getContext())
                    .asBitmap()
                    .load(new File(path))
                    .submit(nWidth, nHeight);


            Bitmap bitmap = (Bitmap) glideRequest.get();

            FileOutputStream out = new FileOutputStream(path);

            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

            out.flush();
            out.close();

            ImageLoader.createGlide(AppContext.getContext()).clear(glideRequest);

            return true;

        } catch (Exception e) {
            Log.e("PictureDemo", "Exception in photoCallback", e);
            return false;
        }
    }

    /**
     * Passes userRequestedInstall as true, so requestInstall shows its install prompt even after
     * an earlier decline.
     */
    public static boolean checkArCore(Activity activity, boolean installAllowed, boolean showMessages) {
        return checkArCore(activity, installAllowed, showMessages, true);
    }

    /**
     * Reports whether ARCore can be used now and records the answer in SessionManager. Below API N
     * the result is false. Otherwise checkAvailability decides: installed gives true; not
     * installed or too old asks for installation only when installAllowed, and both a pending
     * install and a disallowed install give false; unknown or unsupported states give false.
     */
    public static boolean checkArCore(final Activity activity, boolean installAllowed, boolean showMessages, boolean userRequestedInstall) {
        String warning = "";
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (activity != null && showMessages) {
                warning = activity.getString(R.string.warning_arcore_old);
            }
        } else {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);
            result = true;
            switch (availability) {
                case SUPPORTED_INSTALLED:
                    warning = showMessages && installAllowed ? activity.getString(R.string.notif_arcore_installed) : "";
                    break;
                case SUPPORTED_NOT_INSTALLED:
                case SUPPORTED_APK_TOO_OLD:

                    // Starting from INSTALL_REQUESTED makes a disallowed install take the false
                    // branch, with the too-old or not-installed message.
                    ArCoreApk.InstallStatus mUserRequestedInstall = ArCoreApk.InstallStatus.INSTALL_REQUESTED;
                    try {
                        if (installAllowed) {
                            // requestInstall returns INSTALL_REQUESTED after it starts the install
                            // flow; INSTALLED is returned only on a later call once installation
                            // has finished.
                            mUserRequestedInstall = ArCoreApk.getInstance().requestInstall(activity, userRequestedInstall);
                        }
                        switch (mUserRequestedInstall) {
                            case INSTALL_REQUESTED:
                                AppLog.info("ARCore installation requested.");
                                result = false;
                                if (showMessages) {
                                    warning = availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD ? activity.getString(R.string.notif_arcore_too_old) :
                                            activity.getString(R.string.notif_arcore_not_installed);

                                }
                                break;
                            case INSTALLED:
                                warning = showMessages && installAllowed ? activity.getString(R.string.notif_arcore_installed) : "";
                                break;
                        }
                    } catch (UnavailableException e) {
                        AppLog.info("ARCore not installed");
                        if (activity != null && showMessages) {
                            warning = activity.getString(R.string.notif_arcore_failinstalled);
                        }
                        result = false;
                    }
                    break;
                case UNKNOWN_ERROR:
                case UNKNOWN_CHECKING:
                case UNKNOWN_TIMED_OUT:
                case UNSUPPORTED_DEVICE_NOT_CAPABLE:
                    AppLog.info("ARCore is not supported on this device, ArCoreApk.checkAvailability() returned " + availability);
                    if (activity != null && showMessages) {
                        warning = activity.getString(R.string.warning_arcore_not_support) + availability;
                    }
                    result = false;
                    break;
            }
        }
        // Success messages are computed above but never shown, because only a false result with
        // non-empty text reaches the toast.
        if (!result && !TextUtils.isEmpty(warning)) {
            final String toastText = warning;
            // Posted through runOnUiThread, so the check itself may be called off the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
                }
            });
        }
        // The outcome is written on every path, pre-N devices included, replacing whatever these
        // session keys held before.
        SessionManager.getInstance().putString("DEVICE_SUPPORT_AR_SERVICE_NAME", "GOOGLE_ARCORE", true);
        SessionManager.getInstance().putBoolean("DEVICE_SUPPORT_ARCORE", result, true);
        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
        // the original checked exception propagates unchanged and is not wrapped.
        throw (T) thrown;
    }
}
