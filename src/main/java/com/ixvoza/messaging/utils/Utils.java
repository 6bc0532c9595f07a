package com.ixvoza.messaging.utils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers of the watch side: PCM samples to bytes, the WAV header, and the connected nodes.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * 16-bit samples to little-endian bytes, two per sample, as a WAV file stores them.
     */
    public static byte[] short2byte(short[] data) {
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            bytes[i * 2] = (byte) (data[i] & 0x00FF);
            bytes[i * 2 + 1] = (byte) (data[i] >> 8);
        }
        return bytes;
    }

    /**
     * Writes the 44-byte RIFF/WAVE header of 16-bit PCM audio.
     *
     * @param totalAudioLen bytes of audio data
     * @param totalDataLen  bytes of the file after the first 8 (audio + 36)
     */
    public static void writeWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen,
                                           long longSampleRate, int channels, long byteRate) throws IOException {
        byte[] header = new byte[44];
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        putInt(header, 4, totalDataLen);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        putInt(header, 16, 16);             // size of the fmt chunk
        header[20] = 1;                     // PCM
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;
        putInt(header, 24, longSampleRate);
        putInt(header, 28, byteRate);
        header[32] = (byte) (channels * 16 / 8); // block align
        header[33] = 0;
        header[34] = 16;                    // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        putInt(header, 40, totalAudioLen);
        out.write(header, 0, 44);
    }

    private static void putInt(byte[] header, int offset, long value) {
        header[offset] = (byte) (value & 0xff);
        header[offset + 1] = (byte) ((value >> 8) & 0xff);
        header[offset + 2] = (byte) ((value >> 16) & 0xff);
        header[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    /**
     * Splits the bytes into pieces of chunkSize bytes, in order; the last piece holds the rest.
     */
    public static List<byte[]> divideArray(byte[] source, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();
        for (int start = 0; start < source.length; start += chunkSize) {
            chunks.add(Arrays.copyOfRange(source, start, Math.min(source.length, start + chunkSize)));
        }
        return chunks;
    }

    /**
     * Ids of the connected nodes. Blocks, so it must not run on the UI thread.
     */
    public static Collection<String> getNodes(GoogleApiClient client) {
        Collection<String> nodes = new ArrayList<>();
        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client).await();
        if (result != null && result.getNodes() != null) {
            for (Node node : result.getNodes()) {
                nodes.add(node.getId());
            }
        }
        return nodes;
    }
}
