package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import replacement.appserver.AppServer;
import replacement.fileserver.FileServer;

/** The remote file manager (job 50) on the document server's replacement, signed in as the managed account dave. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRemoteFileManagerTest {
    private static final byte[] REPORT = "%PDF-1.4 pump report".getBytes(StandardCharsets.UTF_8);
    private FileServer server;
    private AppServer appServer;
    private Activity home;

    /** Dave signs in on the app server's replacement, whose login reply names his customer's file server. */
    @Before
    public void signIn() throws Exception {
        server = new FileServer(0);
        server.addDocument("d1", "pump-report.pdf", "application/pdf", "m1", "1004", REPORT);
        server.addDocument("d2", "valve.jpg", "image/jpeg", "m2", "1002", new byte[64]);
        appServer = new AppServer(0);
        appServer.setFileServer(server);
        home = SignedIn.as(appServer, "dave", "dave-pass");
        waitFor(() -> FileServiceHolder.instance.isAuthorized());
    }

    @After
    public void signOut() {
        SignedIn.signOut();
        appServer.close();
        server.close();
    }

    /** More → file manager lists all documents, its search filters them, and a tapped one is downloaded and opened. */
    @Test
    public void documentsAreListedFilteredAndOpenedAfterDownload() throws Exception {
        home.findViewById(R.id.file_mgr).performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenRemoteFileManager.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ScreenRemoteFileManager.class, next).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_dialog_picker_directories);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ((EditText) screen.findViewById(R.id.search_bar)).setText("PUMP");
        assertEquals(1, list.getAdapter().getItemCount());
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
        FileServiceHolder.instance = new FileServiceManager(server.url(), "1004", "wrong");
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
