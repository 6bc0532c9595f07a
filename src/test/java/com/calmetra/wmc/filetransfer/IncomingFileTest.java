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
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.standin.ShadowFileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A file a peer sends: its notification offers to download it, and the download writes it where
 * the app keeps received files, the notification following its progress to completion.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingFileTest {

    /** The action with the given title in the app's notifications, or null. */
    private static Notification.Action action(Application app, int title) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                if (app.getString(title).equals(notification.actions[i].title.toString())) {
                    return notification.actions[i];
                }
            }
        }
        return null;
    }

    @Test
    public void fileIsDownloadedFromItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineTestSupport.awaitAppSetup();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600121212").build();
        byte[] content = "Meeting notes: bring the plans".getBytes(StandardCharsets.UTF_8);
        // The progress bars on screen as the engine's progress events go by.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> shown = new CopyOnWriteArrayList<>();
        COMLibApp.comLibInstance().apis().fileTransfer().subscribeFileTransferProgressEvent((id, done, total, step, steps) -> {
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        });

        FileTransferInfo file = ShadowFileTransferInfo.receive(peer, "notes.txt", new MediaType("text/plain"), content);
        // The notification is built once the conversation's history is loaded.
        EngineTestSupport.await(() -> action(app, R.string.chat_file_transfer_download) != null);
        Notification.Action download = action(app, R.string.chat_file_transfer_download);
        assertNotNull("no download offered", download);
        download.actionIntent.send();
        // The engine writes the file in parts; the notification follows it to completion.
        EngineTestSupport.await(() -> file.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                && action(app, R.string.chat_file_transfer_download) == null);

        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, file.getState());
        assertNull(action(app, R.string.chat_file_transfer_download));
        File received = new File(COMLibApp.getGlobalSettings().getReceivedFilesPath(), "notes.txt");
        assertEquals(received.getPath(), FileStore.fullpath(file.getFilePath()));
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
        assertTrue("progress shown: " + shown, shown.stream().filter(p -> p > 0).distinct().count() > 1);
    }
}
