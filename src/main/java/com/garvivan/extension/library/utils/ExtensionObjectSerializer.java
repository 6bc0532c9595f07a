/*
 * Converts extension payload bundles to a binary stream and back. The stream is either a
 * structured object or bare bytes. The structured object has a signature, a version, a
 * little-endian header with flagged optional strings, a string map, and then counted,
 * length-prefixed file bodies. Bare text or file bytes are used when the bundle holds only a MIME
 * type, an optional original id, and one text or one file. serializeBundle writes through
 * writeHeader, writeMap and readAndWrite, sizing the header with a dry run into memory first.
 * getInfo and deserializeFiles read the same layout in the same order (readHeader, readMap, then
 * file count and sizes), handing each file body to a FileDeserializerHelper; the primitive helpers
 * share BUFFER_LENGTH and the byte order from BIG_ENDIAN.
 */
package com.garvivan.extension.library.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.garvivan.extension.manager.ExtensionManagerProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/***
 * Extension object serializer
 */
public abstract class ExtensionObjectSerializer {
    /**
     * Version byte written after the signature; readHeader rejects any other value, including the
     * -1 that readByte returns at end of stream.
     */
    private final static byte FILE_VERSION = (byte) 0x01;

    /**
     * Written as 9 ASCII bytes with no length prefix; readHeader reads exactly this many bytes and
     * compares them, so changing the text changes the format.
     */
    private final static String FILE_SIGNATURE = "PLUGINOBJ";

    /**
     * One MiB: the chunk size for copying, and the largest size readBytes fills in one exact-size
     * array; larger or negative requests take its chunked path.
     */
    private final static int BUFFER_LENGTH = 1024 * 1024;

    /**
     * Built from Class.toString, so the value starts with "class " followed by the fully qualified
     * class name and then ".file_size".
     */
    public final static String FILE_SIZE = ExtensionObjectSerializer.class + ".file_size"; 

    private final static String LOGTAG = ExtensionObjectSerializer.class.getName();

    /**
     * False selects little-endian for every int16, int32 and int64 both written and read, e.g. the
     * int32 value 1 becomes the bytes 01 00 00 00.
     */
    private final static boolean BIG_ENDIAN = false;

    /**
     * Order matters: index i here matches flag bit i (title is bit 0, mimetype is bit 4), and
     * writeHeader and readHeader emit and consume the optional strings in this order.
     */
    private final static String[] HEADER_OPTIONAL_FIELDS = new String[] {
            "action_extra_title",
            "action_extra_text",
            "action_extra_sender",
            "action_extra_receiver",
            "action_extra_mimetype"
    };

    /**
     * Each flag equals 1 shifted left by the key's index in HEADER_OPTIONAL_FIELDS; readHeader
     * decodes by bit position, not through these constants.
     */
    private final static int ACTION_EXTRA_TITLE = 0x0001;

    private final static int ACTION_EXTRA_TEXT = 0x0002;

    private final static int ACTION_EXTRA_SENDER = 0x0004;

    private final static int ACTION_EXTRA_RECEIVER = 0x0008;

    private final static int ACTION_EXTRA_MIMETYPE = 0x0010;

    /**
     * Serialize a bundle
     * 
     * @param context Application context
     * @param headerBundle Header bundle
     * @param payloadBundle Payload bundle
     * @param stream Output stream
     * @throws IOException
     * @throws ClassCastException
     * @throws IllegalArgumentException 
     */
    public static void serializeBundle(Context context, Bundle headerBundle, Bundle payloadBundle,
            OutputStream stream) throws IOException, IllegalArgumentException, ClassCastException {
        // Raw mode is chosen only when the bundle holds action_extra_mimetype plus exactly one of
        // action_extra_files or action_extra_raw_text, optionally with action_extra_original_id
        // (two keys without the id, three with it). Any other bundle, including an empty one,
        // takes this structured branch; e.g. mimetype plus raw text plus title is three keys
        // without an id, so it is structured.
        if (payloadBundle.isEmpty()
                || !payloadBundle.containsKey("action_extra_mimetype")
                || ((payloadBundle.keySet().size() != 2 || payloadBundle
                        .containsKey("action_extra_original_id")) && (payloadBundle
                        .keySet().size() != 3 || !payloadBundle
                        .containsKey("action_extra_original_id")))
                || (!payloadBundle.containsKey("action_extra_files") && !payloadBundle
                        .containsKey("action_extra_raw_text"))) {
            // Dry run into memory: the header length does not depend on the padding value, which
            // is a fixed int32, so writing once with 0 gives the exact byte count the real header
            // will have.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeHeader(baos, headerBundle, 0);
            baos.flush();
            final int headerOffset = baos.size();
            try {
                baos.close();
            } catch (Throwable e) {
            }
            // 16 is signature (9) + version (1) + reserved (2) + padding field (4), so the stored
            // padding counts the header bytes after the padding field. With no original id,
            // mimetype or optional strings the header is 16 + 8 + 8 + 3*4 = 44 bytes and padding
            // is 28.
            final int headerPadding = headerOffset - 16;
            writeHeader(stream, headerBundle, headerPadding);
            // Works on a copy so the caller's bundle keeps its keys; header-only keys (optional
            // strings including the MIME type, original id, file list) are removed so the map does
            // not repeat them.
            Bundle payload = new Bundle(payloadBundle);
            for (String okey : HEADER_OPTIONAL_FIELDS) {
                Log.d(LOGTAG, "Removing optional field " + okey);
                payload.remove(okey);
            }
            Log.d(LOGTAG, "Removing original id");
            payload.remove("action_extra_original_id");
            payload.remove("action_extra_files");
            HashMap<String, String> params = new HashMap<String, String>();
            // Only String values enter the map; other types are logged and dropped because
            // writeMap and readMap handle strings only.
            for (String key : payload.keySet()) {
                Object object = payload.get(key);
                if (object instanceof String) {
                    params.put(key, (String) object);
                } else {
                    Log.d(LOGTAG, "Skipping " + key + "=" + object);
                }
            }
            // The map always follows the header, even when empty (then just a zero count), because
            // getInfo and deserializeFiles read it unconditionally.
            writeMap(stream, params);
            // Files are taken from the original bundle because the copy no longer has this key; a
            // value that is not a Parcelable array writes nothing after the map.
            Object object = payloadBundle.get("action_extra_files");
            if (object instanceof Parcelable[]) {
                Parcelable[] files = (Parcelable[]) object;
                LinkedList<Uri> fileList = new LinkedList<Uri>();
                for (Parcelable file : files) {
                    if (file instanceof Uri) {
                        fileList.add((Uri) file);
                    } else {
                        Log.d(LOGTAG, "Not saving file " + file);
                    }
                }
                // With no Uri entries the count is omitted entirely, so the stream ends after the
                // map; deserializeFiles treats that end of stream as no files.
                if (fileList.isEmpty()) {
                    Log.d(LOGTAG, "No file to be saved");
                } else {
                    // Per-file layout: the int32 count once, then for each file an int64 size
                    // followed by that many bytes.
                    writeInt32(stream, fileList.size());
                    for (Uri file : fileList) {
                        ParcelFileDescriptor descriptor = context.getContentResolver()
                                .openFileDescriptor(file, "r");
                        try {
                            // getStatSize reports -1 when the size is unknown; for that and for 0
                            // only the size field is written and no body is copied.
                            final long fileSize = descriptor.getStatSize();
                            writeInt64(stream, fileSize);
                            if (fileSize > 0) {
                                readAndWrite(fileSize, descriptor.getFileDescriptor(), stream);
                            }
                            stream.flush();
                        } finally {
                            descriptor.close();
                        }
                    }
                }
            }
        } else if (payloadBundle.containsKey("action_extra_raw_text")) {
            // Raw text goes out as bare UTF-8 with no header or length prefix, so a reader must
            // take the stream length as the text length.
            String rawText = payloadBundle.getString("action_extra_raw_text");
            if (rawText == null) {
                throw new IllegalArgumentException("Extension supplied a raw text but it's null"); 
            }
            stream.write(rawText.getBytes(CharsetHelper.getUtf8Charset()));
            stream.flush();
        } else {
            // Raw file mode needs exactly one entry, and the casts below take that entry to be a
            // Uri.
            Parcelable[] files = payloadBundle.getParcelableArray("action_extra_files");
            if (files == null || files.length != 1) {
                throw new IllegalArgumentException("Extension supplied a raw file but it's null or more than one file was provided"); 
            }
            Log.d(LOGTAG, "Copying files from " + (Uri) files[0] + " to output stream");
            ParcelFileDescriptor descriptor = context.getContentResolver()
                    .openFileDescriptor((Uri) files[0], "r");
            try {
                final long fileSize = descriptor.getStatSize();
                // Copies the file bytes with no header; a stat size of -1 makes readAndWrite copy
                // until end of stream.
                readAndWrite(fileSize, descriptor.getFileDescriptor(), stream);
                stream.flush();
            } finally {
                descriptor.close();
            }
        }
    }

    /**
     * @param context Application context
     * @param uri Uri
     * @return Bundle
     */
    public static Bundle getInfo(Context context, Uri uri) {
        // Null arguments and any failure, including a bad signature or version, yield null rather
        // than an exception; the stream is closed whenever it was opened.
        if (context == null || uri == null) {
            return null;
        }
        InputStream is = null;
        Bundle result = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            result = getInfo(is);
        } catch(Throwable t) {
            Log.e(LOGTAG, "Error getting info from file", t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }

    /**
     * @param file File
     * @return Bundle
     */
    public static Bundle getInfo(File file) {
        // Same contract as the Uri variant: errors are logged and null returned, and the stream is
        // closed if it was opened.
        FileInputStream stream = null;
        Bundle result = null;
        try {
            stream = new FileInputStream(file);
            result = getInfo(stream);       
        } catch(Throwable t) {
            Log.e(LOGTAG, "Error getting info from file", t);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }

    /**
     * @param stream Input stream
     * @return Bundle the bundle
     */
    public static Bundle getInfo(InputStream stream) throws IOException,
    ClassNotFoundException {
        // Reads the header, then the string map; map entries are added after the header keys, so a
        // map key with the same name replaces the header value. Exceptions propagate here, unlike
        // in the Uri and File variants, and file bodies are not read.
        Bundle result = readHeader(stream);
        if (result != null) {
            Bundle params = readMap(stream, CharsetHelper.getUtf8Charset());
            if (params != null && !params.isEmpty()) {
                result.putAll(params);
            }
        }
        return result;
    }

    /**
     * @param context the context
     * @param fileUri the file Uri
     * @param providerClass Class name
     * @return the file Uri
     */
    public static Uri getFileUri(Context context, Uri fileUri,
            Class<? extends ExtensionManagerProvider> providerClass) {
        // Looks up the provider's authority from the manifest through PackageManager and passes it
        // to ExtensionManagerProvider.encodeFilePath to build the returned Uri; a null class or an
        // undeclared provider throws instead of returning null.
        if (providerClass == null) {
            throw new IllegalArgumentException("File transfer should use a "
                    + "content provider extending LocalFileContentProvider");
        }
        ProviderInfo info = null;
        try {
            info = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, providerClass), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Provider not defined in manifest: " + providerClass);
        }
        if (info == null) {
            throw new IllegalStateException("Provider not defined in manifest: " + providerClass);
        }
        Uri.parse("content://" + info.authority);
        Uri encodedFileUri = ExtensionManagerProvider
                .encodeFilePath(fileUri, info.authority);
        return encodedFileUri;
    }

    /**
     * @param context Application context
     * @param fileUri File Uri
     * @param helper Deserializer helper
     * @throws IOException Exception
     * @throws ClassNotFoundException Exception
     */
    public static Uri[] deserializeFiles(Context context, Uri fileUri,
            FileDeserializerHelper helper) throws IOException, ClassNotFoundException {
        // Returns null when the count is zero or negative or when the stream ends early; otherwise
        // it returns one Uri per file, in stream order.
        Uri[] uris = null;
        BufferedInputStream bufferingInputStream = new BufferedInputStream(
                context.getContentResolver().openInputStream(fileUri));
        try {
            // Header and map are read only to advance the stream to the file section.
            readHeader(bufferingInputStream);
            readMap(bufferingInputStream, CharsetHelper.getUtf8Charset());
            int numberOfFiles = readInt32(bufferingInputStream);
            if (numberOfFiles > 0) {
                LinkedList<Uri> fileUris = new LinkedList<Uri>();
                for (int count = 0; count < numberOfFiles; count++) {
                    // The helper must consume exactly fileSize bytes from the shared stream, since
                    // the next size is read right after; reading more or fewer misaligns every
                    // later file.
                    long fileSize = readInt64(bufferingInputStream);
                    fileUris.add(helper.deserializeFile(fileSize, bufferingInputStream));
                }
                uris = fileUris.toArray(new Uri[fileUris.size()]);
            }
        } catch (EOFException e) {
            // Truncated stream: no files are returned
        } catch (IOException e) {
            // Other I/O errors propagate to the caller after the finally block closes the stream.
            throw e;
        } finally {
            if (bufferingInputStream != null) {
                try {
                    bufferingInputStream.close();
                } catch (Throwable e) {
                }
            }
        }
        return uris;
    }

    /**
     * @param stream Output stream
     * @param string String
     * @return the string length in bytes
     * @throws IOException Exception
     */
    public final static int writeAscii(OutputStream stream,
            String string) throws IOException {
        // Writes raw ASCII bytes with no length prefix, so the reader must already know the
        // length, as readHeader does for the signature.
        byte[] bytes = string.getBytes(CharsetHelper.getAsciiCharset());
        stream.write(bytes);
        return bytes.length;
    }

    /**
     * @param stream Output stream
     * @param value Value
     * @return Number of bytes written
     * @throws IOException Exception
     */
    public final static int writeByte(OutputStream stream, byte value) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so exactly one byte is written.
        stream.write(value);
        return Byte.BYTES;
    }

    /**
     * @param stream Output stream
     * @param value Value
     * @return Number of bytes written
     * @throws IOException Exception
     */
    public final static int writeInt16(OutputStream stream,
            short value) throws IOException {
        // buffer.limit() equals the capacity here, so the return is always 2 (and 4 or 8 in the
        // wider variants).
        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES);
        buffer.order((BIG_ENDIAN) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
        stream.write(buffer.array());
        return buffer.limit();
    }

    /**
     * @param stream Output stream
     * @param value Value
     * @return Number of bytes written
     * @throws IOException Exception
     */
    public final static int writeInt32(OutputStream stream,
            int value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.order((BIG_ENDIAN) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        stream.write(buffer.array());
        return buffer.limit();
    }

    /**
     * @param stream Output stream
     * @param value Value
     * @return Number of bytes written
     * @throws IOException Exception
     */
    public final static int writeInt64(OutputStream stream,
            long value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.order((BIG_ENDIAN) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(value);
        stream.write(buffer.array());
        return buffer.limit();
    }

    /**
     * @param stream Output stream
     * @param value Value
     * @return Number of bytes written
     * @throws UnsupportedEncodingException Exception
     * @throws IOException Exception
     */
    public final static int writeString(OutputStream stream,
            String value) throws UnsupportedEncodingException, IOException {
        // The prefix is the UTF-8 byte count, not the character count: "é" is written as int32 2
        // plus two bytes, and the method returns 6. A null value throws NullPointerException from
        // getBytes.
        byte[] bytes = value.getBytes(CharsetHelper.getUtf8Charset());
        int counter = bytes.length;
        counter += writeInt32(stream, bytes.length);
        stream.write(bytes);
        return counter;
    }

    /**
     * @param stream Output stream
     * @param map Map
     * @return the map length in bytes
     * @throws UnsupportedEncodingException Exception
     * @throws IOException Exception
     */
    public final static int writeMap(OutputStream stream,
            Map<String, String> map) throws UnsupportedEncodingException, IOException {
        // A null map writes nothing, not even a zero count, and returns 0; entries follow HashMap
        // iteration order, which readMap does not depend on.
        int counter = 0;
        if (map != null) {
            counter += writeInt32(stream, map.size());
            for (String key : map.keySet()) {
                counter += writeString(stream, key);
                counter += writeString(stream, map.get(key));
            }
        }
        return counter;
    }

    /**
     * @param stream Input stream
     * @return the item read
     * @throws IOException Exception
     */
    public final static int readByte(InputStream stream) throws IOException {
        // Returns the unsigned byte value 0..255, or -1 at end of stream; no exception is raised
        // for end of stream here.
        int result = stream.read();
        Log.d(LOGTAG, "Read byte " + result);
        return result;
    }

    /**
     * @param stream Input stream
     * @return the item read
     * @throws IOException Exception
     */
    public final static short readInt16(InputStream stream) throws IOException {
        // readBytes throws EOFException if fewer than 2 bytes remain, so a short stream never
        // yields a partial value.
        ByteBuffer buffer = ByteBuffer.wrap(readBytes(stream, Short.BYTES));
        buffer.order((BIG_ENDIAN) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        short result = buffer.getShort();
        Log.d(LOGTAG, "Read int16 " + result);
        return result;
    }

    /**
     * @param stream Input stream
     * @return the item read
     * @throws IOException Exception
     */
    public final static int readInt32(InputStream stream) throws IOException {
        // Decodes with the same byte order as writeInt32, so the bytes 01 00 00 00 read back as 1.
        ByteBuffer buffer = ByteBuffer.wrap(readBytes(stream, Integer.BYTES));
        buffer.order((BIG_ENDIAN) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int result = buffer.getInt();
        Log.d(LOGTAG, "Read int32 " + result);
        return result;
    }

    /**
     * @param stream Input stream
     * @return the item read
     * @throws IOException Exception
     */
    public final static long readInt64(InputStream stream) throws IOException {
        // Needs 8 bytes; as with the narrower readers, an early end of stream raises EOFException
        // through readBytes.
        ByteBuffer buffer = ByteBuffer.wrap(readBytes(stream, Long.BYTES));
        buffer.order((BIG_ENDIAN) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        long result = buffer.getLong();
        Log.d(LOGTAG, "Read int64 " + result);
        return result;
    }

    /**
     * @param stream Input stream
     * @return the item read
     * @throws UnsupportedEncodingException Exception
     * @throws IOException Exception
     */
    public final static String readString(InputStream stream) throws UnsupportedEncodingException,
    IOException {
        // Delegates to the length-prefixed reader with UTF-8 and logs the decoded text.
        String result = readString(stream, CharsetHelper.getUtf8Charset());
        Log.d(LOGTAG, "Read string " + result);
        return result;
    }

    /**
     * @param stream Input stream
     * @return the item read
     * @throws UnsupportedEncodingException Exception
     * @throws IOException Exception
     */
    public final static String readAsciiString(InputStream stream, int length)
    throws UnsupportedEncodingException, IOException {
        // Reads a fixed number of bytes with no prefix, the counterpart of writeAscii.
        String result = new String(readBytes(stream, length), CharsetHelper.getAsciiCharset());
        Log.d(LOGTAG, "Read string " + result);
        return result;
    }

    /**
     * @param stream Input stream
     * @param charset Type of charset
     * @return the item read
     * @throws UnsupportedEncodingException Exception
     * @throws IOException Exception
     */
    public final static String readString(InputStream stream,
            Charset charset) throws UnsupportedEncodingException, IOException {
        // The length is an int32 byte count; 0 yields an empty string, and a stream that ends
        // early throws EOFException through readBytes.
        int size = readInt32(stream);
        return new String(readBytes(stream, size), charset);
    }

    /**
     * @param stream Input stream
     * @param charset Type of charset
     * @return the item read
     * @throws UnsupportedEncodingException Exception
     * @throws IOException Exception
     */
    public final static Bundle readMap(InputStream stream,
            Charset charset) throws UnsupportedEncodingException, IOException {
        // Reads an int32 count, then that many key/value string pairs; a duplicate key keeps its
        // last value, and a count of zero or less yields an empty bundle.
        Bundle map = new Bundle();
        int size = readInt32(stream);
        for (int i = 0; i < size; i++) {
            String key = readString(stream, charset);
            String value = readString(stream, charset);
            map.putString(key, value);
        }
        return map;
    }

    /**
     * @param stream Input stream
     * @param size Size
     * @return the item read
     * @throws IOException Exception
     */
    public final static byte[] readBytes(InputStream stream, int size) throws IOException {
        byte[] result = null;
        byte[] buf;
        int idx = 0;
        int sizeToRead = (size > 0) ? size : 0;
        // Three cases: zero returns an empty array without touching the stream, 1 to BUFFER_LENGTH
        // fills one exact-size array and throws EOFException if the stream ends early, and
        // anything larger or negative reads in 1 MiB chunks.
        if (size != 0) {
            if (size > 0 && size <= BUFFER_LENGTH) {
                result = new byte[size];
                while (sizeToRead > 0) {
                    // idx plus sizeToRead always equals size, so each read is bounded by the space
                    // left in result.
                    int read = stream.read(result, idx, Math.min(sizeToRead, result.length));
                    if (read < 0) {
                        throw new EOFException("Unexpected end of stream");
                    } else {
                        idx += read;
                        sizeToRead -= read;
                        if (idx > size) {
                            throw new IllegalStateException("Length does not match");
                        }
                    }
                }
            } else {
                // Chunked path: for a size above BUFFER_LENGTH it reads until size bytes are
                // collected or the stream ends, returning a shorter array in the latter case
                // instead of throwing.
                buf = new byte[BUFFER_LENGTH];
                // A negative size is limited to one buffer, but the first nonempty read makes idx
                // exceed size and throws IllegalStateException, so only an already-ended stream
                // returns an empty array.
                sizeToRead = (size < 0) ? buf.length : sizeToRead;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (sizeToRead > 0) {
                    int read = stream.read(buf, 0, Math.min(sizeToRead, buf.length));
                    if (read < 0) {
                        break;
                    } else {
                        idx += read;
                        sizeToRead -= read;
                        baos.write(buf, 0, read);
                        if (idx > size) {
                            throw new IllegalStateException("Length does not match");
                        }
                    }
                }
                baos.flush();
                result = baos.toByteArray();
                baos.close();
            }
        } else {
            // Size zero reads nothing and returns an empty, non-null array.
            result = new byte[0];
        }
        Log.d(LOGTAG, "Read " + idx + " byte(s): " + Arrays.toString(result));
        return result;
    }

    /**
     * @param size File size
     * @param fd File descriptor
     * @param stream Output stream
     * @throws IOException Exception
     */
    public final static void readAndWrite(long size,
            FileDescriptor fd, OutputStream stream) throws IOException {
        InputStream fis = null;
        try {
            // The finally block closes the wrapper, and its catch also absorbs the
            // NullPointerException raised when the constructor failed and fis is still null.
            fis = new FileInputStream(fd);
            readAndWrite(size, fis, stream);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * @param size File size
     * @param input Input stream
     * @param output Output stream
     * @throws IOException Exception
     */
    public final static void readAndWrite(long size, InputStream input,
            OutputStream output) throws IOException {
        // A size of zero or more copies at most that many bytes and stops early without error if
        // input ends. A negative size, as from an unknown stat size, copies until end of stream,
        // with sizeToRead pinned at one buffer. E.g. 2.5 MiB is copied as reads of at most 1 MiB,
        // 1 MiB and 0.5 MiB.
        long idx = 0;
        byte[] buf = new byte[BUFFER_LENGTH];
        long sizeToRead = (size >= 0) ? size : buf.length;
        Log.d(LOGTAG, "Copying file from inputstream to outputstream with size " + sizeToRead);
        // A size of 0 ends the loop at once because sizeToRead starts at 0.
        while (size < 0 || (size >= 0 && sizeToRead > 0)) {
            int read = input.read(buf, 0, (int) Math.min(sizeToRead, buf.length));
            if (read < 0) {
                break;
            } else {
                output.write(buf, 0, read);
                idx += read;
                // With a negative size the countdown is skipped, so only end of stream ends the
                // loop.
                sizeToRead -= (size >= 0) ? read : 0;
                if (size > 0 && idx > size) {
                    throw new IllegalStateException("File size does not match");
                }
            }
        }
    }

    /**
     * @param key Key
     * @return Flag for the key
     */
    public final static int getFlagForKey(String key) {
        // Unknown keys, including null, map to 0 and so add no bit when OR-ed into the header
        // flags.
        return "action_extra_title".equals(key) ? ACTION_EXTRA_TITLE
                : "action_extra_text".equals(key) ? ACTION_EXTRA_TEXT
                        : "action_extra_sender".equals(key) ? ACTION_EXTRA_SENDER
                                : "action_extra_receiver".equals(key) ? ACTION_EXTRA_RECEIVER
                                        : "action_extra_mimetype".equals(key) ? ACTION_EXTRA_MIMETYPE
                                                : 0;
    }

    /**
     * @param data Data
     * @return Flags for optional header fields
     */
    public final static int getFlagsForOptionalHeaderFields(Bundle data) {
        // Only non-empty String values set a bit, because Bundle.getString returns null for a
        // missing key or another type; e.g. a title and a mimetype give 0x0001 | 0x0010 = 0x11.
        int flags = 0;
        for (String key : HEADER_OPTIONAL_FIELDS) {
            if (!TextUtils.isEmpty(data.getString(key))) {
                flags = flags | getFlagForKey(key);
            }
        }
        return flags;
    }

    //@formatter:off
    /*
     *   [ 9bytes] signature (ASCII)
     *   [ 1byte ] version (byte)
     *   [ 2bytes] reserved (short int)
     *   [ 4bytes] header padding (int32)
     *   [ 8bytes] flags (long)
     *   [ 8bytes] unused, always 0 (long)
     *   [ xbytes] original id (UTF-8)		-> bundle
     *   [ ybytes] file mime type (UTF-8)	-> bundle
     *   [ zbytes] file uri Deprecated (UTF-8)	-> bundle
     *   [xkbytes] [optional] Title (UTF-8)
     *   [xkbytes] [optional] Text (UTF-8)
     *   [xkbytes] [optional] Sender (UTF-8)
     *   [xkbytes] [optional] Receiver (UTF-8)
     *   [xkbytes] [optional] Mime type (UTF-8)
     */
    //@formatter:on

    private final static void writeHeader(OutputStream stream,
            Bundle data, int headerPadding) throws UnsupportedEncodingException, IOException {
        // The field order here is the format; readHeader consumes the same sequence, so any change
        // must be mirrored there.
        writeAscii(stream, FILE_SIGNATURE);
        writeByte(stream, FILE_VERSION);
        writeInt16(stream, (short) 0);
        writeInt32(stream, headerPadding);
        // The flags use the same non-empty test as the loop below, so each set bit matches exactly
        // one optional string written at the end.
        writeInt64(stream, getFlagsForOptionalHeaderFields(data));  //Optional header fields
        writeInt64(stream, 0); //Unused, always 0
        // Null ids and MIME types become empty strings, so the fixed section always holds its
        // three length-prefixed entries.
        String originalId = data.getString("action_extra_original_id");
        writeString(stream, (originalId != null) ? originalId : "");    //Original ID
        String mimeType = data.getString("action_extra_mimetype");
        writeString(stream, (mimeType != null) ? mimeType : "");        //File mime type
        // The third fixed slot is always written empty; readHeader still reads it into
        // action_extra_object_uri.
        writeString(stream, "");                                                    //File uri Deprecated
        // Optional strings follow array order, so a non-empty MIME type is written both in its
        // fixed slot and here.
        for (String key : HEADER_OPTIONAL_FIELDS) {
            String value = data.getString(key);
            if (!TextUtils.isEmpty(value)) {
                writeString(stream, value);
            }
        }
    }

    private final static Bundle readHeader(InputStream stream) throws UnsupportedEncodingException,
    IOException {
        // Signature and version are checked first; a mismatch throws IllegalArgumentException
        // before anything else is read.
        String signature = readAsciiString(stream, FILE_SIGNATURE.length());
        if (!FILE_SIGNATURE.equals(signature)) {
            throw new IllegalArgumentException("Invalid signature");
        }
        int version = readByte(stream);
        if (version != FILE_VERSION) {
            throw new IllegalArgumentException("Invalid version");
        }
        Bundle data = new Bundle();
        // Reserved, padding and unused fields are read only to advance; parsing relies on the
        // flags, not on the stored padding.
        readInt16(stream);  //Reserved
        readInt32(stream);  //Header padding
        long flags = readInt64(stream);
        readInt64(stream);  //Unused
        String originalId = readString(stream); //Original ID
        data.putString("action_extra_original_id", originalId);
        String fileMimeType = readString(stream);   //File mime type
        data.putString("action_extra_mimetype", fileMimeType);
        String deprecatedUri = readString(stream);  //File uri, deprecated
        data.putString("action_extra_object_uri", deprecatedUri);
        // Bits are tested from 0 upward, so flagged sections must appear in that order in the
        // stream. Bits 0 to 4 are the optional strings writeHeader produces, and bits 5 and 6 are
        // a skipped padding block and a nested string map that writeHeader never sets. Bits above
        // 6 are not examined.
        for (int i=0;i<=6;i++) {
            final long bit = 1 << i;
            if ((bit & flags) != 0) {
                 switch (i) {
                 case 0:
                     String title = readString(stream); //Title
                     data.putString("action_extra_title", title);
                     break;
                 case 1:
                     String text = readString(stream); //Text
                     data.putString("action_extra_text", text);
                     break;
                 case 2:
                     String sender = readString(stream); //Sender
                     data.putString("action_extra_sender", sender);
                     break;
                 case 3:
                     String receiver = readString(stream); //Receiver
                     data.putString("action_extra_receiver", receiver);
                     break;
                 case 4:
                     // The optional MIME type overwrites the fixed-slot value read earlier under
                     // the same key.
                     String mimetype = readString(stream); //File mime type
                     data.putString("action_extra_mimetype", mimetype);
                     break;

                 case 5: //Padding
                     // An int32 byte count, followed by that many bytes that are discarded.
                     final int padding = readInt32(stream);
                     stream.skip(padding);
                     break;
                 case 6: //Bundle
                     // A nested map with the same layout as readMap, stored as a child bundle
                     // under object_bundle.
                     Bundle bundle = readMap(stream, CharsetHelper.getUtf8Charset());
                     data.putBundle("object_bundle", bundle);
                     break;
                 default:
                     throw new IllegalArgumentException("Invalid flags");
                 }
            }
        }
        return data;
    }

    /**
     * File deserializer helper
     */
    public interface FileDeserializerHelper {
        /**
         * @param size File size
         * @param stream Input stream
         * @return the file Uri
         * @exception IOException Exception
         */
        public Uri deserializeFile(long size, InputStream stream) throws IOException;
    }
}
