package com.dortatra.wcl.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for file operations.
 *
 */
public class FileUtils
{
    /**
     * Size of the read buffer.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Encoding to be used when storing Strings on files.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Write a string to the the file.
     *
     * @param file the file to use.
     * @param contentString the content to be written.
     * @throws IOException if an error occurs.
     */
    public static void writeString(File file, String contentString)
        throws IOException
    {
        // Replaces any existing content, and creates the file if it does not exist.
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            // Uses UTF-8, the same encoding readString decodes with, so the two round-trip.
            fos.write(contentString.getBytes(ENCODING));
        }
        finally
        {
            fos.close();
        }
    }

    /**
     * Read a string from a file.
     *
     * @param file the file to be used.
     * @return the content of the file.
     * @throws IOException if an error occurs.
     */
    public static String readString(File file)
        throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[BUFFER_SIZE];
        int readBytes;

        // The whole file is gathered in memory before decoding. A multi-byte character split
        // across two buffer reads therefore still decodes correctly.
        try
        {
            while ((readBytes = fis.read(buffer, 0, buffer.length)) != -1)
            {
                bos.write(buffer, 0, readBytes);
            }
        }
        finally
        {
            fis.close();
        }
        return new String(bos.toByteArray(), ENCODING);
    }

    /**
     * Private constructor.
     */
    private FileUtils()
    {
        // Nothing to do here.
    }
}
