package com.calmetra.wmc.cloudstorage;


import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sharing a file picked from the cloud chooser: the message carries the link with the size and
 * extension tag, and only a local copy may go by MMS (pictures at any size).
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxCloudStorageTest {

    private static DropboxFileInfo file(String name, int size, boolean local) {
        DropboxFileInfo info = new DropboxFileInfo();
        info.setName(name);
        info.setSize(size);
        info.setIsLocal(local);
        info.setFileUrl("https://files.example/s/abc/" + name);
        return info;
    }

    @Test
    public void messageCarriesTheLinkAndTheFileTag() {
        CloudStorage storage = CloudStorageManager.getInstance();
        String message = storage.getMessageToSend(RuntimeEnvironment.getApplication(), file("holiday.pdf", 2048, false));

        assertTrue(message.contains("\n\nhttps://files.example/s/abc/holiday.pdf\n\n"));
        assertTrue(message.endsWith("pdf/dropbox-url"));
        assertFalse(message.contains("\uFEFF"));
    }

    @Test
    public void onlyLocalCopiesGoByMms() {
        CloudStorage storage = CloudStorageManager.getInstance();
        assertTrue(storage.canBeSentByMMS(file("photo.jpg", 50 * 1024 * 1024, true), "214"));
        assertFalse(storage.canBeSentByMMS(file("photo.jpg", 1024, false), "214"));
    }
}
