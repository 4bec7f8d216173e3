package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.NgnProject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.databinding.shared.FileServiceHolder;
import app.databinding.shared.FileServiceManager;
import replacement.fileserver.FileServer;

/** The remote file manager (job 50) on the document server's replacement, signed in as LoginManager leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRemoteFileManagerTest {
    private static final byte[] REPORT = "%PDF-1.4 pump report".getBytes(StandardCharsets.UTF_8);
    private FileServer server;
    private FileServiceManager signedOut;

    @Before
    public void signIn() throws Exception {
        NgnProject.initialize();
        server = new FileServer(0);
        server.addUser("01001", "sip-alice");
        server.addDocument("d1", "pump-report.pdf", "application/pdf", "m1", "01001", REPORT);
        server.addDocument("d2", "valve.jpg", "image/jpeg", "m2", "01002", new byte[64]);
        signedOut = FileServiceHolder.instance;
        FileServiceHolder.instance = new FileServiceManager(server.url(), "01001", "sip-alice");
        waitFor(() -> FileServiceHolder.instance.isAuthorized());
    }

    @After
    public void signOut() {
        FileServiceHolder.instance = signedOut;
        server.close();
    }

    /** All documents are listed; tapping one not yet here downloads it and opens it. */
    @Test
    public void documentsAreListedAndOpenedAfterDownload() throws Exception {
        Activity screen = Robolectric.buildActivity(ScreenRemoteFileManager.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_dialog_picker_directories);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        Intent open = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File saved = new File(app.notification.AppContext.storageDir() + "/d1/pump-report.pdf");
        assertArrayEquals(REPORT, Files.readAllBytes(saved.toPath()));
    }

    /** A documents link lists only its memo's documents. */
    @Test
    public void aMemoLinkListsOnlyItsDocuments() throws Exception {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ScreenRemoteFileManager.class).putExtra("memo_id", "m2");
        Activity screen = Robolectric.buildActivity(ScreenRemoteFileManager.class, link).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_dialog_picker_directories);
        waitFor(() -> list.getAdapter() != null);
        idle(300);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** After a refused login (wrong password) nothing is listed. */
    @Test
    public void aRefusedLoginListsNothing() throws Exception {
        FileServiceHolder.instance = new FileServiceManager(server.url(), "01001", "wrong");
        idle(500);
        Activity screen = Robolectric.buildActivity(ScreenRemoteFileManager.class).setup().get();
        idle(500);
        assertEquals(null, ((RecyclerView) screen.findViewById(R.id.rv_dialog_picker_directories)).getAdapter());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; waited < 10000 && !condition.getAsBoolean(); waited += 50) idle(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
