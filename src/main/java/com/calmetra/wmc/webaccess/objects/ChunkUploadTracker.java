/*
 * Tracks one file upload by chunk index through a pending queue and a sent queue, and drops the
 * transaction from WebAccess after 60 seconds without an acknowledgement. Indices move from
 * pending to sent through markChunkSent, leave sent through acknowledgeChunk, and go back to
 * pending through the requeue methods. The countdown only starts once resetTimeout has been
 * called.
 */
package com.calmetra.wmc.webaccess.objects;

import com.calmetra.wmc.webaccess.WebAccess;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class ChunkUploadTracker {

    private Queue<Integer> pendingChunks = new ConcurrentLinkedQueue<>();
    private Queue<Integer> sentChunks = new ConcurrentLinkedQueue<>();

    private WebAccess webAccess;
    private String transactionId;
    private File file;
    private String mimeType;
    private JSONObject metadata;
    private Timer timer;

    public ChunkUploadTracker(WebAccess webAccess, String transactionId, File file, String mimeType, JSONObject metadata) {
        this.webAccess = webAccess;
        this.transactionId = transactionId;
        this.file = file;
        this.mimeType = mimeType;
        this.metadata = metadata;

        // file is split into chunks of 63 KiB
        int chunks = (int) Math.ceil(file.length() / 64512.0);
        for (Integer chunk = 0; chunk < chunks; chunk++) {
            pendingChunks.add(chunk);
        }

        // Daemon timer with no task scheduled yet, so no timeout is armed until resetTimeout runs.
        timer = new Timer(true);
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public Integer peekNextChunk() {
        return pendingChunks.peek();
    }

    public void markChunkSent(Integer chunkIndex) {
        sentChunks.add(chunkIndex);
        pendingChunks.remove(chunkIndex);
    }

    /**
     * True while five or fewer chunks are still waiting for acknowledgement.
     */
    public boolean isWindowOpen() {
        return sentChunks.size() <= 5;
    }

    public synchronized boolean acknowledgeChunk(Integer chunkIndex) {
        resetTimeout();
        boolean removed = sentChunks.remove(chunkIndex);
        // Once both queues are empty, this cancels the timer that resetTimeout has just armed, so
        // a finished upload is not removed later.
        if (pendingChunks.isEmpty() && sentChunks.isEmpty()) {
            timer.cancel();
        }
        return removed;
    }

    public synchronized boolean requeueChunk(Integer chunkIndex) {
        sentChunks.remove(chunkIndex);
        return pendingChunks.add(chunkIndex);
    }

    public synchronized boolean requeueSentChunks(List<Integer> chunks) {
        boolean removeOperation = sentChunks.removeAll(chunks);
        // Any chunks still in sent after the listed ones are removed go back to pending, and the
        // result is true only if both steps changed a queue.
        boolean addOperation = pendingChunks.addAll(sentChunks);
        sentChunks.clear();
        return removeOperation & addOperation;
    }

    public void resetTimeout() {
        timer.cancel();
        timer.purge();
        timer = new Timer(true);
        final Timer current = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                webAccess.removeFileContentTransaction(transactionId);
                current.cancel();
            }
        }, 60000L);
    }

}
