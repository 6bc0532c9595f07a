package com.calmetra.wmc.filetransfer;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calmetra.wmc.R;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.ShadowFileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two peers each send a file: the download button of the older notification downloads the older
 * file, not the one that came since (a case of its own class, as the app's file-transfer singleton
 * lives as long as the JVM that hosts the test).
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPendingFilesTest {

    @Test
    public void eachNotificationDownloadsItsOwnFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        URI ana = COMLibApp.comLibInstance().uri().builder("+34600131313").build();
        URI luis = COMLibApp.comLibInstance().uri().builder("+34600141414").build();

        FileTransferInfo older = ShadowFileTransferInfo.receive(ana, "menu.txt", new MediaType("text/plain"),
                "Soup, fish".getBytes(StandardCharsets.UTF_8));
        EngineTestSupport.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification.Action download = shadowOf(notifications).getAllNotifications().get(0).actions[0];
        assertEquals(app.getString(R.string.chat_file_transfer_download), download.title.toString());
        FileTransferInfo newer = ShadowFileTransferInfo.receive(luis, "list.txt", new MediaType("text/plain"),
                "Milk, bread".getBytes(StandardCharsets.UTF_8));
        EngineTestSupport.await(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        download.actionIntent.send();
        EngineTestSupport.await(() -> older.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED);

        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, older.getState());
        assertEquals(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, newer.getState());
    }
}
