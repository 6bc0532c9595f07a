/*
 * Loads contact photos on a background handler thread and merges duplicate requests.
 * loadContactPhoto records each caller's callback in a static map keyed by contact id, resolution
 * and banner flag, and only the first request for a key posts a load message. The handler thread
 * then loads the bitmap through ContactManager and caches it. It then takes the callback list out
 * of the map under the map's lock and notifies each callback. The map is shared by every loader
 * instance.
 */
package com.calmetra.wmc.contacts.tasks;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPhotoLoader extends AbstractHandlerThread {

    private static final int MESSAGE_LOAD_NATIVE_CONTACT_PHOTO = 1;

    /**
     * Callbacks waiting on a photo load, keyed by request. The map is static, so requests from
     * separate loader instances for the same key are merged. Every access locks the map itself,
     * because both caller threads and the loader thread touch it.
     */
    private static final Map<ContactPhotoRef, List<IContactLoadedCallback>> sPendingRequests = new HashMap<>();

    public ContactPhotoLoader() {
        TAG = "ContactPhotoLoader";
        THREAD_NAME = "ContactPhotoLoader";

        // A background-priority thread whose looper drives the handler. It must be started before
        // getLooper can return that looper.
        mThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new ContactPhotoLoaderHandler(mThread.getLooper());
    }

    /**
     * Either joins a pending load for the same contact, resolution and banner flag, or starts a
     * new one. Only the caller that creates the callback list sends a message, so a single load
     * serves every waiting caller. The message is sent outside the lock, and the prioritize flag
     * is passed on to the inherited sendMessage.
     */
    public void loadContactPhoto(final long contactId, boolean prioritize, IContactLoadedCallback cb, boolean highRes, boolean isBanner) {
        ContactPhotoRef photoRef = new ContactPhotoRef(contactId, highRes, isBanner);
        synchronized (sPendingRequests) {
            List<IContactLoadedCallback> pendingRequestCbs = sPendingRequests.get(photoRef);
            if (pendingRequestCbs != null) {
                pendingRequestCbs.add(cb);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "loadContactPhoto: task already scheduled, adding callback [" + "contactId=" + contactId + ", cbCount=" + pendingRequestCbs.size() + "]");
                return;
            } else {
                pendingRequestCbs = new ArrayList<>();
                pendingRequestCbs.add(cb);
                sPendingRequests.put(photoRef, pendingRequestCbs);
            }
        }

        sendMessage(MESSAGE_LOAD_NATIVE_CONTACT_PHOTO, photoRef, prioritize);
    }

    private class ContactPhotoRef {
        public long contactId;
        public boolean isHighRes;
        public boolean isBanner;

        public ContactPhotoRef(long contactId, boolean isHighRes, boolean isBanner) {
            this.contactId = contactId;
            this.isHighRes = isHighRes;
            this.isBanner = isBanner;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o.getClass().equals(this.getClass())) {
                ContactPhotoRef other = (ContactPhotoRef) o;
                if (this.contactId == other.contactId && this.isHighRes == other.isHighRes && this.isBanner == other.isBanner) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Hashes the concatenated text: a high-res, non-banner ref for id 42 gives the string
            // "truefalse42". Refs that are equal build the same string, which keeps the hash
            // consistent with equals.
            String hashIt = "" + isHighRes + isBanner + contactId;
            return hashIt.hashCode();
        }
    }

    private static class ContactPhotoLoaderHandler extends Handler {

        private static final String TAG = "ContactPhotoLoaderHandler";

        public ContactPhotoLoaderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_LOAD_NATIVE_CONTACT_PHOTO:
                    ContactPhotoRef photoRef = (ContactPhotoRef) msg.obj;
                    if (photoRef != null) {
                        // Runs on the loader thread. The photo is cached before any callback
                        // fires, so callbacks are only notified after the bitmap has been handed
                        // to the cache.
                        Bitmap bmp = ContactManager.getInstanceInternal().loadContactPhoto(photoRef.contactId, photoRef.isHighRes, photoRef.isBanner);
                        ContactManager.getInstanceInternal().cacheContactPhoto(photoRef.contactId, bmp, photoRef.isHighRes, photoRef.isBanner);
                        List<IContactLoadedCallback> callbacks = null;
                        synchronized (sPendingRequests) {
                            // Removing the list ends the merge window, so a request arriving after
                            // this point starts a new load. The callbacks are invoked after the
                            // lock is released.
                            callbacks = sPendingRequests.remove(photoRef);
                        }
                        if (callbacks != null) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contact Photo Loaded [contactId=" + photoRef.contactId + ", callbacksCount=" + callbacks.size() + "]");
                            for (IContactLoadedCallback cb : callbacks) {
                                if (cb != null)
                                    cb.onPhotoLoaded(photoRef.contactId);
                            }
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }
}
