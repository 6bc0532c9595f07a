package com.dortatra.wcl.sdk.filestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The file stores the engine reads and writes through: app assets, the file system, base64 data. */
@RunWith(RobolectricTestRunner.class)
public class FileStoresTest {

    private static String read(FileStorePath path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileStoreInputStream(path)) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void assetFileSystemAndBase64StoresReadAndWrite() throws Exception {
        // asset: the engine's configuration
        FileStorePath config = FileStoreAsset.create("comlib/config.xml");
        assertTrue(FileStore.exists(config));
        assertTrue(read(config).contains("wap-provisioningdoc"));

        // file system: write, size, rename, read, delete
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        FileStorePath file = new FileStorePath(new File(dir, "note.txt").getAbsolutePath());
        try (OutputStream out = new FileStoreOutputStream(file)) {
            out.write("engine file".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(11, FileStore.size(file));
        FileStorePath renamed = new FileStorePath(new File(dir, "note2.txt").getAbsolutePath());
        assertTrue(FileStore.rename(file, renamed));
        assertFalse(FileStore.exists(file));
        assertEquals("engine file", read(renamed));
        assertTrue(FileStore.delete(renamed));
        assertFalse(FileStore.exists(renamed));

        // base64: data carried in the path itself
        FileStorePath inline = FileStoreBase64.create("inline data".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileStore.isBase64(inline));
        assertEquals("inline data", new String(FileStoreBase64.extract(inline), StandardCharsets.UTF_8));
        assertEquals("inline data", read(inline));
    }
}
