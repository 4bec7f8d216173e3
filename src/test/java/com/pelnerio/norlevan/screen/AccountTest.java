package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.Main;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.model.UserProfile;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.engine.SessionManager;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.QrCodeUtils;
import oauth.OAuthClient;
import permissions.PermissionUtils;
import replacement.appserver.AppServer;
import storage.PrefStore;

/** The account and session jobs, on the app server's replacement, behind the splash screen's signature check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(0);
        SessionManager.getPreferences().putInt("LOGOUT_CODE", -1, true);
    }

    @After
    public void stopServer() {
        SignedIn.clearSession();
        server.close();
    }

    /** Job 2: Main takes a live session straight home; a lost registration comes back when a screen resumes. */
    @Test
    public void sessionRestores() throws Exception {
        Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup();
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(ScreenHome.class.getName(), nextScreen(main).getComponent().getClassName());
        NgnSipService sip = NotificationEngine.getInstance().getSipService();
        sip.unregister();
        assertTrue(waitFor(() -> !sip.isRegistered()));
        Robolectric.buildActivity(ScreenHome.class).setup();
        assertTrue("not registered again", waitFor(sip::isRegistered));
    }

    /** Job 3: More → Logout, confirmed: the server ends the session, SIP unregisters, the sign-in screen opens. */
    @Test
    public void logOutEndsTheSession() throws Exception {
        server.setLicencedUsers(1);
        Activity home = Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup().get();
        home.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ScreenSignIn.class.getName(), nextScreen(home).getComponent().getClassName());
        assertFalse(NotificationEngine.getInstance().getSipService().isRegistered());
        assertFalse(NotificationEngine.isUserLoggedIn());
        // the server ended Alice's session: the licence's one place is free for Bob
        assertTrue(new OAuthClient().login(server.address(), "bob", "bob-pass", null, null).has("vmeet_id"));
    }

    /** Job 5: a caller's login link (facepro://login?uid&password&server) goes to the splash screen, which signs in with it. */
    @Test
    public void loginLinkGoesToTheSplashScreen() throws Exception {
        String link = QrCodeUtils.buildLoginUri("bob", "bob-pass", server.url()).toString();
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        Activity main = Robolectric.buildActivity(Main.class, view).setup().get();
        Intent next = nextScreen(main);
        assertEquals(ScreenSplash.class.getName(), next.getComponent().getClassName());
        assertEquals(17, next.getIntExtra("action", 0));
        assertEquals(link, next.getStringExtra("uri"));
    }

    /** Job 6: the passcode sent to the phone, checked (a wrong one is refused), then the new password: the server takes it. */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        // the check goes to the app's default server (OAUTH_SERVER), the new password to the web server: this machine's
        new PrefStore(RuntimeEnvironment.getApplication(), "APP_CONFIGURATION").edit().putString("OAUTH_SERVER", server.address()).commit();
        SessionManager.setServerAddress(server.url());
        ScreenForgotPassword_ChinaMobile screen = Robolectric.buildActivity(ScreenForgotPassword_ChinaMobile.class).setup().get();
        ((EditText) screen.findViewById(R.id.etPhoneNumber)).setText("2025550103");
        screen.findViewById(R.id.btTimer).performClick();
        assertTrue(waitFor(() -> server.passCode("carol") != null && screen.findViewById(R.id.etPassCode).isEnabled()));
        ((EditText) screen.findViewById(R.id.etPassCode)).setText("00000");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu1).setTitle(screen.getString(R.string.string_next)));
        String invalid = screen.getString(R.string.error_invalid_verification);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && invalid.contentEquals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) screen.findViewById(R.id.etPassCode)).setText(server.passCode("carol"));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu1).setTitle(screen.getString(R.string.string_next)));
        assertTrue(waitFor(() -> screen.findViewById(R.id.llChangePassword).getVisibility() == android.view.View.VISIBLE));
        ((EditText) screen.findViewById(R.id.etPassword)).setText("carol2new");
        ((EditText) screen.findViewById(R.id.etConfirmPassword)).setText("carol2new");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu1).setTitle(screen.getString(R.string.string_complete)));
        String done = screen.getString(R.string.string_change_password_success);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.contentEquals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("carol2new", Shadows.shadowOf(screen).getResultIntent().getStringExtra("password"));
        assertTrue(new OAuthClient().login(server.address(), "carol", "carol2new", null, null).has("vmeet_id"));
    }

    /** Job 8: More → password: the change-password screen starts with the account's mobile phone, ready to send the SMS. */
    @Test
    public void changePasswordStartsWithTheAccountsNumber() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup().get();
        home.findViewById(R.id.password_mgr).performClick();
        Intent next = nextScreen(home);
        assertEquals(ScreenUserChangePassword.class.getName(), next.getComponent().getClassName());
        assertTrue(waitFor(() -> "Alice Martin".equals(UserAccount.getInstance().getAccountInfo().getName())));
        Activity screen = Robolectric.buildActivity(ScreenUserChangePassword.class, next).setup().get();
        assertEquals("2025550101", ((EditText) screen.findViewById(R.id.etPhoneNumber)).getText().toString());
        assertTrue(screen.findViewById(R.id.btTimer).isEnabled());
    }

    /** Job 9: More → account: the profile shows the server's account, and its rights screen what the login granted. */
    @Test
    public void profileAndRightsShowTheAccount() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup().get();
        home.findViewById(R.id.account_info_panel).performClick();
        Intent next = nextScreen(home);
        assertEquals(ScreenUserManager.class.getName(), next.getComponent().getClassName());
        assertTrue(waitFor(() -> "Alice Martin".equals(UserAccount.getInstance().getAccountInfo().getName())));
        Activity profile = Robolectric.buildActivity(ScreenUserManager.class, next).setup().get();
        assertEquals("Alice Martin", ((TextView) profile.findViewById(R.id.contact_item_name)).getText().toString());
        profile.findViewById(R.id.tvUserRights).performClick();
        Activity rights = Robolectric.buildActivity(ScreenUserRights.class, nextScreen(profile)).setup().get();
        assertEquals(rights.getString(R.string.allowed), ((TextView) rights.findViewById(R.id.rightsCreateMeeting)).getText().toString());
    }

    /**
     * Job 9: the profile picture's gallery item opens the gallery; its 480×360 picture is cropped square, uploaded
     * and shown on the profile, and the contacts carry it.
     */
    @Test
    public void profilePictureFromTheGallery() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup().get();
        home.findViewById(R.id.account_info_panel).performClick();
        Activity profile = Robolectric.buildActivity(ScreenUserManager.class, nextScreen(home)).setup().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        profile.findViewById(R.id.rlAvatar).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = nextScreen(profile);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        ContentResolver resolver = profile.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "yard.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES);
        Uri picture = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap green = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (java.io.OutputStream out = resolver.openOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = nextScreen(profile);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Shadows.shadowOf(profile).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());

        UserProfile account = UserAccount.getInstance().getAccountInfo();
        assertTrue("not uploaded", waitFor(() -> !TextUtils.isEmpty(account.getAvatar())));
        BufferedImage kept = ImageIO.read(new java.net.URL(account.getAvatar()));
        assertEquals(List.of(360, 360), List.of(kept.getWidth(), kept.getHeight()));
        ImageView shown = profile.findViewById(R.id.contact_item_avatar);
        assertTrue("not shown", waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && Color.green(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0)) > 200));
        NotificationEngine.getInstance().getContactDirectory().load(true);
        assertTrue(waitFor(() -> account.getAvatar().equals(
                NotificationEngine.getInstance().getContactDirectory().getContactByUserId("01001").getAvatarRemoteUrl())));
    }

    /** Job 10: a login QR code is made for the id, password and sign-in server, and reads back as the login link. */
    @Test
    public void loginQrCodeReadsBack() throws Exception {
        SessionManager.saveSignInServer(server.url());
        Activity screen = Robolectric.buildActivity(ScreenCreateQRCode.class).setup().get();
        ((EditText) screen.findViewById(R.id.edtId)).setText("dave");
        ((EditText) screen.findViewById(R.id.edtPassword)).setText("dave-pass");
        screen.findViewById(R.id.btnCreateQRCode).performClick();
        assertTrue(waitFor(screen::isFinishing));
        File png = new File(Shadows.shadowOf(screen).getResultIntent().getStringExtra("info"));
        assertEquals(QrCodeUtils.buildLoginUri("dave", "dave-pass", server.url()).toString(), readQrCode(png));
    }

    /** Job 10: the profile's My QR code and Wi-Fi QR code are images that read back as their links. */
    @Test
    public void myAndWifiQrCodesReadBack() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class, signIn(server, "alice", "alice-pass")).setup().get();
        home.findViewById(R.id.account_info_panel).performClick();
        Activity profile = Robolectric.buildActivity(ScreenUserManager.class, nextScreen(home)).setup().get();
        profile.findViewById(R.id.tvQrCode).performClick();
        Robolectric.buildActivity(ScreenQRCode.class, nextScreen(profile)).setup();
        File mine = new File(app.notification.AppContext.getImageDir(), QrCodeUtils.getAccountQrFileName("01001"));
        assertTrue(waitFor(mine::exists));
        assertEquals(QrCodeUtils.buildLoginUri("01001", "", SessionManager.getLoginServer()).toString(), readQrCode(mine));

        profile.findViewById(R.id.tvQrWifiCode).performClick();
        Activity wifi = Robolectric.buildActivity(ScreenWifiQRCode.class, nextScreen(profile)).setup().get();
        String ssid = ((TextView) wifi.findViewById(R.id.tvWifi)).getText().toString();
        wifi.findViewById(R.id.btnCreateQRCode).performClick();
        android.app.Dialog password = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.edt)).setText("s3cret");
        password.findViewById(R.id.btUpdate).performClick();
        File code = new File(app.notification.AppContext.getImageDir(), QrCodeUtils.getWifiQrFileName(ssid));
        assertTrue(waitFor(code::exists));
        android.net.Uri link = android.net.Uri.parse(readQrCode(code));
        assertEquals(ssid, link.getQueryParameter("ssid"));
        assertEquals("s3cret", link.getQueryParameter("password"));
    }

    /** The QR code's text, once the file is written whole (at most 30 s); null if it never reads. */
    static String readQrCode(File png) throws Exception {
        String[] text = new String[1];
        waitFor(() -> {
            try {
                BufferedImage image = ImageIO.read(png);
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                text[0] = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                        // the file is the bare code with no quiet zone around it (margin 0), which a search for its corners misreads at times
                        java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
                return true;
            } catch (Exception partlyWritten) {
                return false;
            }
        });
        return text[0];
    }

    /** The account that signed in last: of the accounts' databases, only its own outlives a test here. */
    private static String lastUser;

    /** Signs in through the sign-in screen; returns the home screen's intent that it starts. */
    static Intent signIn(AppServer server, String user, String password) throws InterruptedException {
        // each test has new databases, while the engine keeps the data folder of the test that made it, with the
        // accounts' settings (<id>.info, with the directory's hash): another account's kept hash would find its new,
        // empty directory up to date, so its settings go with its database
        if (!user.equals(lastUser)) {
            File[] kept = new File(NotificationEngine.getInstance().getDataPathProvider().getDataPath()).listFiles((dir, name) -> name.endsWith(".info"));
            for (File info : kept == null ? new File[0] : kept) info.delete();
        }
        lastUser = user;
        ActivityController<ScreenSignIn> controller = Robolectric.buildActivity(ScreenSignIn.class).setup();
        Activity screen = controller.get();
        ((EditText) screen.findViewById(R.id.sign_in_server)).setText(server.address());
        ((EditText) screen.findViewById(R.id.sign_in_user)).setText(user);
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        Intent next = nextScreen(screen);
        assertNotNull("not signed in", next);
        assertEquals(ScreenHome.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy(); // it finished: Android destroys it
        return next;
    }

    static Intent nextScreen(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Lets the main looper and the workers run, up to 30 s, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
