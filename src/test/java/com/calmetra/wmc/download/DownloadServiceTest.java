package com.calmetra.wmc.download;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Downloading a received sticker file: DownloadService fetches the URL into a temporary file,
 * moves it to the destination and tells DownloadManager2 (and its listeners) that it is done.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsToTheDestinationAndReportsCompletion() throws Exception {
        final AtomicInteger completed = new AtomicInteger();
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                completed.incrementAndGet();
            }
        };
        DownloadManager2.getInstance().addDownloadListener(listener);
        String url = server.baseUrl() + "/stickers/animals/cat.png";
        File destination = new File(folder.getRoot(), "cat.png");

        // The job as DownloadService.startDownload enqueues it.
        Intent job = new Intent().setAction("com.ixvoza.messagingdownload.action.DOWNLOAD")
                .putExtra("com.ixvoza.messagingdownload.extra.URL", url)
                .putExtra("com.ixvoza.messagingdownload.extra.DESTINATION", destination.getAbsolutePath());
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onHandleWork(job);
        DownloadManager2.getInstance().removeDownloadListener(listener);

        assertTrue(destination.isFile());
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(destination)) {
            assertEquals(4, in.read(header));
        }
        assertEquals('P', header[1]);
        assertEquals(1, completed.get());
    }
}
