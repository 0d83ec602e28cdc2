/*
 * Checks the in-app update from launch to install. AppServer publishes a version one above
 * MyApplication.currentVersion; MainActivity then shows a SweetAlert prompt whose confirm starts
 * DownloadService and a progress dialog. The service is built and run by hand, writes the package
 * under the app's external files directory and opens the installer, after which a ConfirmDialog
 * offers the install again. The server is started before each test and stopped after it, with
 * PayTest clearing the shared server state so a published version does not carry into other tests.
 */
package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solvavio.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import appserver.AppServer;
import pay.ConfirmDialog;

/** The update: MainActivity asks the server stand-in, which reports a newer version. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateTest {

    @Before
    public void startServer() {
        AppServer.start();
    }

    @After
    public void stopServer() {
        // resetServerState also runs, so state such as the published version does not reach the
        // next test that starts a server.
        AppServer.stop();
        PayTest.resetServerState();
    }

    /**
     * Gives an empty string when the dialog has no view with that id, so a poll that meets a
     * dialog of another layout just compares unequal instead of throwing.
     */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // currentVersion + 1 makes the server's version newer than the running app's; 2.0 is the
        // version name the prompt title must show and the third argument its content text.
        AppServer.get().publishVersion(MyApplication.currentVersion + 1, "2.0", "修复了一些问题");
        MainActivity main = (MainActivity) StartApp.launch(true);
        // The update check finishes off the main looper, so the test polls the latest dialog's
        // title until the prompt appears.
        PayTest.waitFor(() -> text(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.title_text).equals("发现新版本 2.0"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("修复了一些问题", text(prompt, cn.pedant.SweetAlert.R.id.content_text));
        // The confirm click is followed by idling so the progress dialog becomes the latest dialog
        // before it is read.
        prompt.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("正在下载新版本", text(progress, cn.pedant.SweetAlert.R.id.title_text));
        // The service is only requested here, not run; its start intent must carry the package
        // link in the link extra.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals("https://vc.service.example/audiocut/download/audiocut.apk", start.getStringExtra("link"));

        // The service downloads the package and opens the installer; the receiver turns the
        // progress dialog into the install prompt.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // getNextStartedActivity removes each intent it returns, so intents are saved into the
        // list inside the poll; the poll ends at the first one.
        List<Intent> started = new ArrayList<>();
        PayTest.waitFor(() -> {
            Intent next = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        // The package is saved as download/audiocut.apk under the external files directory; it is
        // read as a zip, and its version.txt must name versionCode currentVersion + 1, showing the
        // newer package was the one downloaded.
        File apk = new File(MyApplication.getInstance().getExternalFilesDir(null), "download/audiocut.apk");
        try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry("version.txt"))) {
            String version = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(version.contains("versionCode=" + (MyApplication.currentVersion + 1)));
        }
        // The first activity started is the installer: ACTION_VIEW with the package-archive MIME
        // type and a data URI ending in the download path.
        Intent install = started.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/download/audiocut.apk"));

        // Idling lets the receiver run on the main looper; it must close the progress dialog and
        // show a ConfirmDialog with the done title.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done instanceof ConfirmDialog);
        assertEquals("下载完成", text(done, R.id.tv_title));
        // The positive button must start the installer again on the same data URI as the first
        // install intent.
        done.findViewById(R.id.btn_postive).performClick();
        Intent again = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", again.getType());
        assertEquals(install.getData(), again.getData());
    }
}
