package com.dortatra.wcl.sdk.filestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The base64 file store, which carries a plug-in message's data in the path itself. */
@RunWith(RobolectricTestRunner.class)
public class FileStoresTest {

    @Test
    public void base64StoreCarriesItsData() {
        FileStorePath inline = FileStoreBase64.create("inline data".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileStore.isBase64(inline));
        assertEquals("inline data", new String(FileStoreBase64.extract(inline), StandardCharsets.UTF_8));
    }
}
