package com.calmetra.wmc.chats.ui.sharedcontent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.calmetra.wmc.R;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowChatMessage;
import com.dortatra.wcl.standin.ShadowFileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shared content of a conversation, opened for its peer as the chat's contact card opens it:
 * the photos of the conversation's history (and not its text messages) are listed in the Images page.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedContentActivityTest {

    @Test
    public void listsThePhotosOfTheConversation() throws Exception {
        EngineTestSupport.awaitAppSetup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        URI peer = COMLibApp.comLibInstance().uri().builder("+34600121212").build();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunset.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatMessage text = ShadowChatMessage.make(peer, "Look at this", new MediaType("text/plain"),
                ChatMessage.Tech.TECH_IM, "", true, ChatMessage.State.STATE_RECEIVED);
        keep(peer, new HistoryID(HistoryDefinitions.HISTORY_ENTRY_CHAT, text.getId()), text.getTimestamp(), text);
        FileTransferInfo file = ShadowFileTransferInfo.make(peer, new FileStorePath(photo.getAbsolutePath(),
                FileStorePath.View.ORIGINAL), new MediaType("image/png"), null, null, true,
                FileTransferInfo.State.FT_STATE_TRANSFERRED);
        keep(peer, new HistoryID(HistoryDefinitions.HISTORY_ENTRY_FILE_TRANSFER, file.getId()), file.getTimestamp(), file);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedContentActivity.class)
                .putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", peer.toString());
        SharedContentActivity activity = Robolectric.buildActivity(SharedContentActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_pager);
        pager.setCurrentItem(1);
        // The history is loaded on a worker, answered on the engine's thread, then listed on the main thread.
        int photos = -1;
        for (long until = System.nanoTime() + 30_000_000_000L; photos < 1 && System.nanoTime() < until;
                Thread.sleep(20)) {
            EngineTestSupport.drainEngineThread();
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < pager.getChildCount(); i++) {
                RecyclerView grid = (RecyclerView) pager.getChildAt(i).findViewById(R.id.rv_grid);
                if (grid != null && grid.getAdapter() instanceof ImageMediaAdapter) {
                    photos = grid.getAdapter().getItemCount();
                }
            }
        }
        assertEquals(1, photos);
    }

    /** An entry the engine keeps in the peer's history. */
    private static <T> void keep(URI peer, HistoryID id, Date time, T data) {
        HistoryEntry header = new HistoryEntryData<T>(peer, id, false, String.valueOf(time.getTime()), time);
        EngineStandIn.keepHistory(new HistoryEntryData<T>(header, data));
    }
}
