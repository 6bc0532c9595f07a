package com.calmetra.wmc.download;

import android.content.Intent;

import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowFileTransferInfo;
import com.ixvoza.messaging.PhoneDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;

/**
 * A sticker that a content service (a namek peer) sends stays at its URL: the chat that shows it
 * queues its download (DownloadManager2, DownloadService), which puts the file where the engine's
 * file store keeps that URL's copy.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void aStickerShownInItsChatIsDownloaded() throws Exception {
        EngineTestSupport.awaitAppSetup();
        ChatSharesTest.returningUser();
        URI peer = COMLibApp.comLibInstance().uri().builder("namek:pizza").build();
        FileTransferInfo sticker;
        try (MediaServer server = MediaServer.start()) {
            // the peer's sticker is on its way (no thumbnail here yet), at its URL
            FileStorePath file = new FileStorePath(server.baseUrl() + "/stickers/animals/cat.png");
            sticker = ShadowFileTransferInfo.make(peer, file, new MediaType("image/png|basic-sticker"),
                    new FileStorePath(server.baseUrl() + "/stickers/animals/cat-thumb.png"), null, true, FileTransferInfo.State.FT_STATE_TRANSFERRING);
            EngineStandIn.keepHistory(new HistoryEntryData<>(new HistoryEntryData<FileTransferInfo>(peer,
                    new HistoryID(HistoryDefinitions.HISTORY_ENTRY_FILE_TRANSFER, sticker.getId()), false,
                    String.valueOf(sticker.getTimestamp().getTime()), sticker.getTimestamp()), sticker));

            Robolectric.buildActivity(SingleChatActivity.class, IntentUtils.openChat(RuntimeEnvironment.getApplication(), peer)).setup();
            List<Intent> work = new ArrayList<>();
            EngineTestSupport.await(() -> work.addAll(PhoneDevice.Jobs.take(DownloadService.class)));
            assertEquals(1, work.size());
            // the system runs the download that the chat queued
            Robolectric.buildService(DownloadService.class, work.get(0)).create().get().onHandleWork(work.get(0));
        }
        assertEquals('P', Files.readAllBytes(Paths.get(FileStore.fullpath(sticker.getFilePath())))[1]);
    }
}
