/*
 * Builds login URIs, renders them or wifi URIs as QR code PNG files in the app image directory on
 * a background task, and loads saved images into views. QrCodeTask takes a Uri, chooses by its
 * authority, encodes it with ZXing, stamps the user name on login codes, saves the bitmap through
 * MediaFileHelper and hands the absolute path to the callback on the main thread.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.notification.AppContext;
import image.glide2.ImageLoader;

public abstract class QrCodeUtils {
    public static String getAccountQrFileName(String userName) {
        return String.format("%s_account_qrcode.png", userName);
    }

    public static Uri buildLoginUri(String userName, String password, String server) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("facepro");
        builder.authority("login");
        builder.appendQueryParameter("uid", userName);
        builder.appendQueryParameter("password", password);
        builder.appendQueryParameter("server", server);
        return builder.build();
    }

    public static String getWifiQrFileName(String ssid) {
        return String.format("%s_wifi_qrcode.png", ssid);
    }

    public static void loadQrImage(Context context, ImageView imageView, String path) {
        ImageLoader.createGlide(context).load(new File(path)).into(imageView);
    }

    public interface QrResultCallback {
        void onResult(String result);
    }

    /**
     * Set callback before execute; results only reach it when a file was written, so a failure
     * gives no call at all.
     */
    public static class QrCodeTask extends AsyncTask {
        public QrResultCallback callback;

        private void drawLabel(Bitmap sourceBitmap, String label) {
            Canvas canvas = new Canvas();
            canvas.setBitmap(sourceBitmap);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);

            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            // Text size is an integer share of the width: an 800-pixel bitmap gives 800 / 16 = 50.
            paint.setTextSize(sourceBitmap.getWidth() / 16);
            Rect rect = new Rect();
            // The clip bounds of a canvas on a bitmap cover the whole bitmap; rect is then reused
            // for the text bounds.
            canvas.getClipBounds(rect);
            float windowWidth = rect.width();
            float windowHeight = rect.height();
            paint.getTextBounds(label, 0, label.length(), rect);
            // With a square bitmap these centre the text bounds, subtracting rect.left and
            // rect.bottom so the glyph box, not the baseline origin, lands in the middle.
            float x = windowHeight / 2 - rect.width() / 2.0F - rect.left;
            float y = windowWidth / 2 + rect.height() / 2.0F - rect.bottom;

            Paint paint2 = new Paint();
            paint2.setColor(Color.WHITE);
            paint2.setStyle(Paint.Style.FILL);
            // A white box padded by half the text height on each side is drawn first so the dark
            // modules behind the text do not hide it.
            canvas.drawRect(x - rect.height() / 2, y - rect.height() - rect.height() / 2,
                    x + rect.width() + rect.height() / 2, y + rect.height() / 2, paint2);
            canvas.drawText(label, x, y, paint);
        }

        // generate qr bitmap from content string
        private Bitmap generateQrBitmap(Uri uri) {
            QRCodeWriter writer = new QRCodeWriter();
            try {
                String initialContents = uri.toString();
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // MARGIN 0 drops the quiet zone, so the matrix edge is the code edge.
                hints.put(EncodeHintType.MARGIN, 0);
                int size = 800;
                BitMatrix bitMatrix = writer.encode(initialContents,
                        BarcodeFormat.QR_CODE, size, size, hints);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // The matrix is copied pixel by pixel; at 800 by 800 that is 640,000 setPixel
                // calls, all made in doInBackground.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                return bmp;
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Only the first Uri is used. login URIs get the uid label and the account file name; wifi
         * URIs get no label and a name from their ssid parameter. Any other authority, an encoding
         * failure or a failed save returns null.
         */
        protected String createQrFile(Uri... uris) {
            Uri uri = uris[0];
            String authority = uri.getAuthority();
            if ("login".equals(authority)) {
                String fileName;
                Bitmap qrBitmap = generateQrBitmap(uri);
                if (qrBitmap != null) {
                    drawLabel(qrBitmap, uri.getQueryParameter("uid"));
                    fileName = QrCodeUtils.getAccountQrFileName(uri.getQueryParameter("uid"));
                    File qrFile = new File(AppContext.getImageDir(), fileName);
                    boolean success = MediaFileHelper.saveBitmap(qrBitmap, qrFile);
                    if (success) {
                        return qrFile.getAbsolutePath();
                    }
                }
            } else if ("wifi".equals(authority)) {
                String fileName;
                Bitmap qrBitmap = generateQrBitmap(uri);
                if (qrBitmap != null) {
                    fileName = QrCodeUtils.getWifiQrFileName(uri.getQueryParameter("ssid"));
                    File qrFile = new File(AppContext.getImageDir(), fileName);
                    boolean success = MediaFileHelper.saveBitmap(qrBitmap, qrFile);
                    if (success) {
                        return qrFile.getAbsolutePath();
                    }
                }
            }
            return null;
        }

        protected void deliverResult(String qrFile) {
            super.onPostExecute(qrFile);
            // Null or empty paths are dropped here.
            if (!TextUtils.isEmpty(qrFile) && callback != null) {
                callback.onResult(qrFile);
            }
        }

        // doInBackground(Params... params)
        @Override
        protected Object doInBackground(Object[] objects) {
            // With the raw AsyncTask types, objects[0] must be a Uri; anything else throws
            // ClassCastException.
            return createQrFile((Uri) objects[0]);
        }

        // onPostExecute(Result result)
        @Override
        protected void onPostExecute(Object o) {
            deliverResult((String) o);
        }
    }
}
