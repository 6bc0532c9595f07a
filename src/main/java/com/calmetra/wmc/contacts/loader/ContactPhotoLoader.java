package com.calmetra.wmc.contacts.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactPhotoLoader
 *
 */
public class ContactPhotoLoader {

    private Handler mainHandler;
    private boolean loading;
    private boolean paused;

    /**
     * Static, so the queue is shared by every loader instance, while loading and paused are per
     * instance. All queue access locks on this list.
     */
    private static final List<PhotoTask> pendingTasks = new ArrayList<>();

    /**
     * Constructor
     */
    public ContactPhotoLoader() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Load contact photo.
     *
     * @param contactId Contact id
     * @param priority True to put the request at the front of the queue
     * @param cb Contact loaded callback
     * @param cached Flag passed on to the photo loading, caching and default photo
     * @param fallbackToDefault Flag passed on to the photo loading and caching
     */
    public void loadContactPhoto(long contactId,
                                 boolean priority,
                                 IContactLoadedCallback cb,
                                 boolean cached,
                                 boolean fallbackToDefault) {
        // Schedule a new task to retrieve the photo
        PhotoTask newTask = new PhotoTask(contactId, cached, fallbackToDefault);

        // Duplicates are found with equals, which requires the same contact id and both flags. A
        // duplicate request only adds its callback to the queued task.
        synchronized (pendingTasks) {
            // Add the new task to the list if it was not yet requested
            int idx = pendingTasks.indexOf(newTask);
            if (idx != -1) {
                PhotoTask existingTask = pendingTasks.get(idx);
                existingTask.addCallback(cb);

                Logger.debug("ContactPhotoLoader", "loadContactPhoto: task already scheduled, adding " +
                        "callback [contactId=" + contactId + ", cbCount=" + existingTask.getCallbacksSize() + "]");

                // If the new request should be set as top priority
                // and the task exists but is not at the top of the list, remove and add it again.
                if (priority && idx != 0) {
                    // The head is always loaded next, so moving the task to index 0 makes it the
                    // next load.
                    pendingTasks.remove(idx);
                    pendingTasks.add(0, existingTask);
                }
            } else {
                newTask.addCallback(cb);

                if (priority) {
                    pendingTasks.add(0, newTask);
                } else {
                    pendingTasks.add(newTask);
                }

                // Only a new task triggers scheduling. An existing task is already queued and will
                // be reached.
                scheduleNextLoad();
            }
        }
    }

    /**
     * Method used to pause contact loader tasks
     *
     * @param pause True should pause, False should continue
     */
    public void setPauseWork(boolean pause) {
        synchronized (pendingTasks) {
            // Set under the queue lock so scheduleNextLoad reads a consistent value.
            paused = pause;
        }

        // Schedule next load if we should continue the operation
        if (!paused) {
            scheduleNextLoad();
        }
    }

    /**
     * Schedule a photo thumbnail load if there is no other thumbnail being loaded
     */
    private void scheduleNextLoad() {
        synchronized (pendingTasks) {
            // The loading flag allows one PhotoLoadTask at a time. Each task's onPostExecute
            // starts the next one.
            if (!loading && !paused) {
                loading = true;

                if (pendingTasks.size() == 0) {
                    loading = false;
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The head is read when the post runs, so a priority task added after
                            // posting is picked first.
                            PhotoTask head;
                            synchronized (pendingTasks) {
                                if (pendingTasks.isEmpty()) {
                                    loading = false;
                                    return;
                                }
                                head = pendingTasks.get(0);
                            }
                            new PhotoLoadTask().execute(head);
                        }
                    });
                }
            }
        }
    }

    /**
     * Photo load task
     */
    private class PhotoLoadTask extends CompatAsyncTask<PhotoTask, Void, Void> {

        @Override
        protected Void doInBackground(PhotoTask... params) {
            // The task stays at the head of the queue until loading finishes. Requests arriving
            // during the load attach their callbacks to it.
            PhotoTask currTask = params[0];

            if (currTask != null) {
                // Get the photo
                Bitmap photo = ContactManager.getInstanceInternal().loadContactPhoto(currTask.contactId, currTask.cached, currTask.fallbackToDefault);
                ContactPhotoBitmap cpBitmap = null;
                if (photo != null) {
                    cpBitmap = new ContactPhotoBitmap(photo, false);
                } else {
                    // When no bitmap is found, the default photo is cached and delivered like a
                    // loaded one.
                    cpBitmap = ContactManager.getInstanceInternal().getDefaultPhoto(currTask.cached);
                }
                ContactManager.getInstanceInternal().cacheContactPhoto(currTask.contactId, cpBitmap, currTask.cached, currTask.fallbackToDefault);

                // 클라이언트에 알리고 완료된 작업을 대기열에서 제거
                List<IContactLoadedCallback> tmpCallbacks = null;
                synchronized (pendingTasks) {
                    int idx = pendingTasks.indexOf(currTask);
                    if (idx != -1) {
                        // Callbacks are copied under the lock and invoked outside it. A request
                        // arriving after removal queues a new task.
                        tmpCallbacks = new ArrayList<>(pendingTasks.get(idx).callbacks);
                        pendingTasks.remove(idx);
                    }
                }

                if (tmpCallbacks != null) {
                    Logger.debug("ContactPhotoLoader", "Contact Photo Loaded [contactId=" + currTask.contactId + ", callbacksCount=" + tmpCallbacks.size() + "]");
                    // 모든 콜백 알림
                    for (IContactLoadedCallback cb : tmpCallbacks) {
                        // Null callbacks are skipped because addCallback accepts null.
                        if (cb != null) {
                            cb.onPhotoLoaded(currTask.contactId, cpBitmap);
                        }
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Clearing the flag before scheduling lets the next queued task start.
            loading = false;
            scheduleNextLoad();
        }
    }

    /**
     * Class that represents a photo loading task
     */
    private class PhotoTask {

        public long contactId;
        public boolean cached;
        public boolean fallbackToDefault;
        public List<IContactLoadedCallback> callbacks;

        /**
         * Constructor
         *
         * @param contactId Contact id
         * @param cached Flag passed on to the photo loading, caching and default photo
         * @param fallbackToDefault Flag passed on to the photo loading and caching
         */
        public PhotoTask(long contactId, boolean cached, boolean fallbackToDefault) {
            this.contactId = contactId;
            this.cached = cached;
            this.fallbackToDefault = fallbackToDefault;
        }

        /**
         * Add a new callback to the task.
         *
         * @param callback Contact loaded callback
         */
        public void addCallback(IContactLoadedCallback callback) {
            if (callbacks == null) {
                callbacks = new ArrayList<>();
            }

            callbacks.add(callback);
        }

        /**
         * Get the number of callbacks available in the task.
         *
         * @return Number of callbacks
         */
        public int getCallbacksSize() {
            return callbacks == null ? 0 : callbacks.size();
        }

        @Override
        public boolean equals(Object obj) {
            // Tasks are equal when the contact id and both flags match
            if (obj.getClass().equals(this.getClass())) {
                PhotoTask other = (PhotoTask)obj;

                return (this.contactId == other.contactId) &&
                        (this.cached == other.cached) && (this.fallbackToDefault == other.fallbackToDefault);
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal tasks hash alike. Example:
            // cached true, fallbackToDefault false and contactId 42 hash the string "truefalse42".
            int result = (String.valueOf(this.cached) + this.fallbackToDefault + this.contactId).hashCode();

            return result;
        }

    }

}
