package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import android.app.AlertDialog;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelnerio.facepro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import app.engine.SessionManager;
import app.prefs.IdentityStore;
import org.norlevan.ngn.utils.FileUtils;
import replacement.appserver.AppServer;
import replacement.logserver.LogServer;

/** The app's update check, about, privacy policy and settings (jobs 53-56), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppServer server;

    @Before
    public void signIn() throws Exception {
        server = new AppServer(0);
        SignedIn.as(server, "alice", "alice-pass");
    }

    @After
    public void stop() {
        SignedIn.signOut();
        server.close();
    }

    /** The settings screen, opened from the More tab, with its fragment's preferences. */
    private static PreferenceFragmentCompat openSettings() throws Exception {
        Activity home = Robolectric.buildActivity(ScreenHome.class).setup().get();
        ViewPager pager = home.findViewById(R.id.home_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        SignedIn.idle();
        home.findViewById(R.id.setting).performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenSetting.class.getName(), next.getComponent().getClassName());
        ScreenSetting settings = Robolectric.buildActivity(ScreenSetting.class, next).setup().get();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Job 56: switching the camera off for calls is kept where the call maker reads it. */
    @Test
    public void settingsKeepCallDefaults() throws Exception {
        IdentityStore store = SessionManager.getInstance().getPreferences();
        try {
            openSettings().findPreference("TURN_ON_CAMERA").performClick();
            assertFalse(store.getBoolean("TURN_ON_CAMERA", true));
        } finally {
            store.putBoolean("TURN_ON_CAMERA", true, true);
        }
    }

    /** The language chosen in the settings is the one the screens open in. */
    @Test
    public void languageSettingLocalizesScreens() throws Exception {
        IdentityStore store = SessionManager.getInstance().getPreferences();
        try {
            ((ListPreference) openSettings().findPreference("LANGUAGE_SETTING")).setValue("zh-rCN");
            Activity about = Robolectric.buildActivity(ScreenAbout.class).setup().get();
            assertEquals(Locale.CHINA, about.getResources().getConfiguration().getLocales().get(0));
        } finally {
            store.putString("LANGUAGE_SETTING", "auto", true);
        }
    }

    /**
     * Jobs 53 and 54: the about screen shows the app's version, and its update button asks the server, which
     * offers a newer release: the update dialog names it by the version the server packed.
     */
    @Test
    public void aboutShowsVersionAndOffersNewerRelease() throws Exception {
        server.setLatestVersion(4, 8, 1);
        Activity about = Robolectric.buildActivity(ScreenAbout.class).setup().get();
        assertTrue(SignedIn.texts(about.findViewById(R.id.tvAbout)).contains("4.7.52"));
        about.findViewById(R.id.btUpdate).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String offer = SignedIn.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(offer, offer.contains("4.8.1"));
    }

    /**
     * Job 54: the privacy policy opens in the PDF viewer, as the splash screen's notice opens it (under Robolectric
     * PdfRenderer has no native side, so its pages are not drawn here).
     */
    @Test
    public void privacyPolicyOpensInPdfViewer() {
        Intent intent = new Intent().putExtra("asset_name", "PrivacyPolicy_en.pdf").putExtra("screen_title", "Privacy policy");
        Activity viewer = Robolectric.buildActivity(ScreenPDFViewer.class, intent).setup().get();
        assertFalse(viewer.isFinishing());
        assertEquals("Privacy policy", viewer.getTitle().toString());
    }

    /** Job 55: a log folder chosen in the settings is zipped and uploaded to the log server. */
    @Test
    public void uploadLogsFromSettings() throws Exception {
        IdentityStore store = SessionManager.getInstance().getPreferences();
        File day = new File(FileUtils.rootPath, "20261214");
        try (LogServer logs = new LogServer("YOUR_FTP_USER", "YOUR_FTP_PASSWORD")) {
            store.putString("LOG_UPLOAD_SERVER", logs.address(), true);
            day.mkdirs();
            Files.write(new File(day, "app.log").toPath(), "call started\n".getBytes(StandardCharsets.UTF_8));
            openSettings().findPreference("SEND_LOG").performClick();
            ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < folders.getCount(); i++) {
                if ("20261214".equals(folders.getItemAtPosition(i).toString())) folders.performItemClick(null, i, i);
            }
            SignedIn.waitFor(() -> !logs.uploads().isEmpty());
            String name = logs.uploads().keySet().iterator().next();
            assertTrue(name, name.startsWith("20261214-01001-") && name.endsWith(".zip"));
        } finally {
            store.putString("LOG_UPLOAD_SERVER", "", true);
            FileUtils.deleteRecursive(day);
        }
    }
}
