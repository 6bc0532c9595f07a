// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A folder of the SDK's data files. */
public class GDirectory implements GCommon {
    private final File dir;

    GDirectory(File dir) {
        this.dir = dir;
    }

    /** The names of the files in the folder, sorted. */
    public GVector<String> getContents() {
        GVector<String> names = new GVector<>();
        String[] list = dir.list();
        if (list != null) {
            java.util.Arrays.sort(list);
            for (String name : list) {
                if (new File(dir, name).isFile()) {
                    names.addElement(name);
                }
            }
        }
        return names;
    }

    /** The file's text, or null when it can't be read. */
    public String readText(String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public boolean writeText(String name, String text) {
        try {
            Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
