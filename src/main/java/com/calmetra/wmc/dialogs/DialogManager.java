package com.calmetra.wmc.dialogs;

import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppService;
import com.calmetra.wmc.utils.Values;

import java.util.Vector;

/**
 * Keeps one process-wide queue of dialogs grouped by priority; the dialog id is both the queue key
 * and the fragment tag. Synchronized methods lock on this class.
 */
public class DialogManager {

    private static String keepDialogId;

    private static Vector<CustomDialogFragment> dialogQueue = new Vector<>();

    /** 
     * Sets the dialog id that shouldn't be dismissed
     * @param dialogId {@link String} Dialog id
     */
    public static void setKeepDialogId(String dialogId) {
        DialogManager.keepDialogId = dialogId;
    }

    /**
     * Enqueue a new dialog.
     * @param params {@link DialogConfig} Dialog parameters.
     */
    public static synchronized void createDialog(DialogParams params) {
        createDialog(params.toDialogConfig());
    }

    public static synchronized void createDialog(DialogConfig params) {
        createDialog(params, null, null, null);
    }

    /**
     * Enqueue a new dialog.
     * @param params {@link DialogConfig} Dialog parameters.
     */
    public static synchronized void createDialog(DialogConfig params, Fragment fragment, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
        if (params != null) {
        	Logger.debug("DialogManager", "Dialog id=" + params.getDialogId());
            enqueueDialog(params, fragment, adapter, listener);
        }
    }

    /**
     * Enqueue a new dialog to show.
     * Adds this new dialog to the queue, according to the dialog priority.
     * @param params {@link DialogConfig} Dialog parameters.
     */
    private static void enqueueDialog(DialogConfig params, Fragment fragment, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {

        // The queue is grouped by equal priority values, not sorted by them. A new dialog goes in
        // front of the first one with its priority, or at the end if none has it. Example: with
        // priorities [2, 2, 5], a new 5 lands at index 2 and a new 1 lands at index 3, the end.
        int indexOfPriority = indexOfPriority(params.getDialogPriority());

        if (!updateExistingDialog(params)) {
            // Add new dialog to the queue
            dialogQueue.add(indexOfPriority, CustomDialogBuilder.createCustomDialog(params, fragment, adapter, listener));

            // Posted only when the new dialog is at the head, that is when the queue was empty or
            // the old head had this priority.
            if (dialogQueue.size() > 0 && indexOfPriority == 0) {
                AppService.send(Message.obtain(null, Values.MSG_SPECIFIC_DIALOG));
            }
        }
    }
    
    /**
    * Updates a dialog already in queue.
    * @param params Dialog configs to be updated.
    * @return True if a dialog was updated. False otherwise.
    */
    private static boolean updateExistingDialog(DialogConfig params) {
        boolean isUpdated = false;
        for (int i = 0; i < dialogQueue.size(); i++) {
            // Only the first entry with this id counts. With the same priority, the queued
            // fragment stays and the new params are dropped. With another priority, it is rebuilt
            // in place and keeps its position rather than joining the new priority's group.
            if (dialogQueue.get(i).getDialogParams().getDialogId().equals(params.getDialogId())) {
                if (dialogQueue.get(i).getDialogParams().getDialogPriority() != params.getDialogPriority()) {
                    replaceDialogAt(params, i);
                }
                
                isUpdated = true;
                break;
            }
        }
        
        return isUpdated;
    }

    /**
     * Checks if the dialogs queue has a dialog in show state
     * @return {@link Boolean} True or false
     */
    public static synchronized boolean isShowingDialog(){
    	boolean showingDialog = false;
    	for (DialogFragment df : dialogQueue) {
    		CustomDialogFragment cdf = (CustomDialogFragment)df;

    		if (cdf.isVisible()){
    			showingDialog = true;
    			break;
    		}
		}
    	return showingDialog;
    }
    
    /**
     * Checks if the dialogs queue has the dialog, identified by its dialog id, in show state
     * @param dialogId {@link String} Dialog id
     * @return {@link Boolean} True or false
     */
    public static synchronized boolean isDialogVisible(String dialogId){
    	for (int i = 0; i < dialogQueue.size(); i++) {
            if (dialogQueue.get(i).getDialogParams().getDialogId().equals(dialogId)) {
                return dialogQueue.get(i).isVisible();
            }
        }
    	return false;
    }

    /**
     * Replace a dialog at a certain index.
     * @param params {@link DialogConfig} Dialog parameters.
     * @param index Dialog replaceable index.
     */
    private static void replaceDialogAt(DialogConfig params, int index) {
        // The rebuilt dialog gets no fragment, adapter or listener; the replaced instance is
        // dismissed here, without its own dismiss handling, which would remove the rebuilt
        // dialog by its id.
        CustomDialogFragment replaced = dialogQueue.set(index, CustomDialogBuilder.createCustomDialog(params));
        if (replaced.getDialog() != null) {
            replaced.getDialog().setOnDismissListener(null);
        }
        dismissFragment(replaced);
        AppService.send(Message.obtain(null, Values.MSG_SPECIFIC_DIALOG));
    }

    /**
     * Get the queue index of the first dialog with the given priority.
     * @param priority Dialog priority.
     * @return Priority index, or the queue size if there is none.
     */
    private static int indexOfPriority(int priority) {
        int i = 0;
        for (; i < dialogQueue.size(); i++) {
            if (dialogQueue.get(i).getDialogParams().getDialogPriority() == priority) {
                break;
            }
        }
        return i;
    }

    /**
     * Start to show the dialogs that have not been added yet.
     *
     * @param fragmentManager Fragment manager.
     * @see FragmentManager
     */
    public static synchronized void showDialog(FragmentManager fragmentManager) {
        if (dialogQueue.size() > 0) {
            for (CustomDialogFragment dialog : dialogQueue) {
                if (!dialog.isShown()) {
                    dialog.setToShow();
                    showFragment(fragmentManager, dialog);
                }
            }
        }
    }

    /**
     * Shows the dialog containing the dialog configs passed as parameter.
     * @param fragmentManager Fragment manager.
     * @param dialogParams Dialog configs.
     */
    public static synchronized void showDialog(FragmentManager fragmentManager, DialogConfig dialogParams) {
        // This fragment is never queued, so lookups and dismissals by id do not find it.
        DialogFragment dialogFragment = CustomDialogBuilder.createCustomDialog(dialogParams);
        showFragment(fragmentManager, dialogFragment);
    }

    /**
     * Start to hide the dialogs that are being shown, except the one set
     * through {@link #setKeepDialogId(String)}.
     * The dialogs are kept in the queue.
     */
    public static synchronized void hideDialogs() {
        for (DialogFragment dialog : dialogQueue) {
        	// With no keep id set, every dialog is hidden; all of them stay queued.
        	if (keepDialogId != null && keepDialogId.equals(((CustomDialogFragment) dialog).getDialogParams().getDialogId())){
        		// Is the dialog that should be kept
        		continue;
        	}
            dismissFragment(dialog);
        }
    }

    /**
     * Removes the dialog from the queue and hides it.
     *
     * @param customDialogFragment {@link DialogFragment} Dialog to remove.
     * @see CustomDialogFragment
     */
    public static synchronized void dismissDialog(DialogFragment customDialogFragment) {
        // Removing an instance that is not queued changes nothing; it is dismissed anyway.
        dialogQueue.remove(customDialogFragment);
        dismissFragment(customDialogFragment);
    }

    /**
     * Start to hide the dialog that is being shown by its identifier.
     * The dialog is also deleted from the queue.
     *
     * @param dialogId The dialog identifier.
     * @see DialogConfig.Builder#dialogId(String)
     * @see #performDismissDialog(String, boolean)
     */
    public static synchronized void dismissDialog(String dialogId) {
        dismissDialogOrSend(dialogId, true, false);
    }

    /**
     * Start to hide the dialog that is being shown by its identifier.
     * The dialog is also deleted from the queue.
     *
     * @param dialogId The dialog identifier.
     * @param send True if the dismiss request is to be sent to the app service
     *            instead of being performed right away
     *
     * @see DialogConfig.Builder#dialogId(String)
     * @see #performDismissDialog(String, boolean)
     */
    public static synchronized void dismissDialog(String dialogId, boolean send) {
        dismissDialogOrSend(dialogId, true, send);
    }

    /**
     * Dismisses the dialog right away or sends the dismiss request to the app service.
     *
     * @param dialogId The dialog identifier.
     * @param removeFromQueue True if the dialog is also removed from the queue.
     * @param send True to send the request to the app service.
     */
    private static void dismissDialogOrSend(String dialogId, boolean removeFromQueue, boolean send) {
        // Send the dismiss dialog request to the app service
        if (send == true) {
            // Nothing is dismissed in this call; the id and the removeFromQueue flag travel as a
            // Pair in message 112.
            Message msg = Message.obtain(null,
                    112,
                    new Pair<>(dialogId, removeFromQueue));
            AppService.send(msg);
        } else {
            performDismissDialog(dialogId, removeFromQueue);
        }
    }

    /**
     * Start to hide the dialog that is being shown by its identifier.
     * If removeFromQueue is true, it is also deleted from the queue.
     *
     * @param dialogId The dialog identifier to dismiss the dialog.
     * @param removeFromQueue True if the dialog is also removed from the queue.
     * @see DialogConfig.Builder#dialogId(String)
     */
    public static void performDismissDialog(String dialogId, boolean removeFromQueue) {
        for (DialogFragment dialog : dialogQueue) {
            if (((CustomDialogFragment) dialog).getDialogParams().getDialogId().equals(dialogId)) {
                // Without removeFromQueue the dialog is only dismissed and stays queued.
                if (removeFromQueue) {
                    ((CustomDialogFragment) dialog).setToDismiss();
                    dialogQueue.remove(dialog);
                }
                dismissFragment(dialog);
                // Stopping right after remove() is needed, because continuing a for-each over the
                // Vector would throw ConcurrentModificationException. Only the first dialog with
                // this id is handled.
                break;
            }
        }
    }

    // Shows the dialog
    private static int showFragment(FragmentManager fragmentManager, DialogFragment dialog) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        return commitFragment(transaction, dialog, true);
    }

    // Begin the dialog commit
    private static int commitFragment(FragmentTransaction transaction, DialogFragment dialog, boolean allowingStateLoss) {
    	Logger.debug("DialogManager", "Dialog TAG=" + ((CustomDialogFragment) dialog).getDialogParams().getDialogId());
        // Dismissing first avoids adding a fragment that is already added, which FragmentManager
        // rejects with IllegalStateException.
        dismissFragment(dialog);
        transaction.add(dialog, ((CustomDialogFragment) dialog).getDialogParams().getDialogId());
        return allowingStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    private static void dismissFragment(DialogFragment dialog) {
        try {
            // dismiss() can throw IllegalStateException once the host has saved its state; the
            // fallback then dismisses without keeping that state.
            if (dialog.isAdded()) {
                dialog.dismiss();
            }
        } catch (IllegalStateException e) {
        	Logger.debug("DialogManager", "Unable to dismiss dialog, trying again with state loss");
        	dialog.dismissAllowingStateLoss();
        }
    }
    
    /**
     * Check if a certain dialog is already in the queue
     * 
     * @param dialogId Dialog identifier.
     * @return True if the dialog exists, false otherwise.
     */
    public static boolean dialogExists(String dialogId) {
        boolean exists = false;
        for (int i = 0; i < dialogQueue.size(); i++) {
            if (dialogQueue.get(i).getDialogParams().getDialogId().equals(dialogId)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

}
