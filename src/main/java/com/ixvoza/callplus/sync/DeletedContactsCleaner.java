package com.ixvoza.callplus.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;

import java.util.ArrayList;

/**
 * Worker thread dedicated to the clean up of search table data after a contact deletion.
 */
public class DeletedContactsCleaner extends Thread {

    private static final String DELETED_FLAG = "1";
    private static final String LOGTAG = DeletedContactsCleaner.class.getSimpleName();
    private Context context;
    private ArrayList<ContentProviderOperation> deleteOps;
    /**
     * -1 means the _ID column was not found. In that case no delete operations are built.
     */
    int idxRawContactId = -1;

    public DeletedContactsCleaner(Context context, String name) {
        super(name);
        init(context);
    }

    public DeletedContactsCleaner(Context context) {
        init(context);
    }

    private void init(Context context) {
        // The application context is kept so this thread holds no reference to an Activity.
        this.context = context.getApplicationContext();
        deleteOps = new ArrayList<>();
    }

    @Override
    public void run() {
        // Without the read-contacts permission nothing is queried or deleted.
        if(NewPermissionModelUtils.checkReadContactsPermission(context)) {
            Cursor deletedRawContacts = queryDeletedRawContacts();
            if (deletedRawContacts != null) {
                idxRawContactId = deletedRawContacts.getColumnIndex(ContactsContract.RawContacts._ID);
                markRawContactsForDeletion(deletedRawContacts);
                deletedRawContacts.close();
                // This runs after the cursor is closed. With no matching rows the batch is empty.
                clearDeletedContactsFromDb();
            }
        }
    }

    /**
     * Queries the System Contacts provider for all the raw contacts that have been marked for
     * deletion.
     */
    private Cursor queryDeletedRawContacts() {
        Cursor deletedRawContacts = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                null,
                ContactsContract.RawContacts.DELETED + "=?", new String[] {DELETED_FLAG}, null);
        return deletedRawContacts;
    }

    /**
     * Lists the Search contacts that have to be deleted due to marking of corresponding
     * RawContacts for deletion by the System Contacts provider.
     * @param deletedRawContacts the Cursor containing all the RawContacts marked for deletion
     *                           by the System Contacts provider.
     */
    private void markRawContactsForDeletion(Cursor deletedRawContacts) {
        if(idxRawContactId != -1) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CallPlusProvider.SEARCH_CONTACT_URI);
            // The batch is applied without yield points between deletes.
            builder.withYieldAllowed(false);

            while (deletedRawContacts.moveToNext()) {
                long rawContactId = deletedRawContacts.getLong(idxRawContactId);
                // The same builder is reused; each withSelection replaces the previous selection,
                // so every built operation targets exactly one raw contact id.
                builder.withSelection("search_rawcontact_id=?",
                        new String[]{Long.toString(rawContactId)});

                ContentProviderOperation deleteOp = builder.build();
                deleteOps.add(deleteOp);
            }
        }
    }

    /**
     * Delete all the Search contacts previously listed in deleteOps from the Search Contact
     * table.
     */
    public void clearDeletedContactsFromDb() {
        try {
            // Failures are only logged. deleteOps is never cleared, so a second call reapplies the
            // same operations.
            context.getContentResolver().applyBatch("com.ixvoza.callplus.provider.authority", deleteOps);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.w(LOGTAG, "Unable to clear deleted contacts from db", e);
        }
    }
}
