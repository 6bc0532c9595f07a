/*
 * Keeps contact aliases in an LRU cache of 250 entries keyed by URI username, with the alias
 * database as backing store. The constructor queues a load of up to 250 database rows onto a
 * single-thread executor. updateAlias queues storeAlias on that same executor, so every write runs
 * after the load and one at a time. getAlias and search read the cache directly on the caller's
 * thread, so before the load finishes they can miss entries. Listeners are notified from the
 * executor thread when an alias first enters the cache or changes.
 */
package com.calmetra.wmc.alias;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.LruCache;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.alias.listener.ContactNameListener;
import com.calmetra.wmc.database.adapters.AliasDatabaseAdapter;
import com.calmetra.wmc.database.entities.NumberAlias;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementation of {@link ContactAliasService}
 *
 */

public class ContactAliasServiceImpl implements ContactAliasService {

    /**
     * Shared by all instances. The contains check and the add or remove run under a lock on this
     * list, so each listener is held at most once.
     */
    private static final List<ContactNameListener> listeners = new CopyOnWriteArrayList<ContactNameListener>();

    /**
     * Maps a URI username to its alias and the time of that alias. LruCache evicts the least
     * recently used entry once 250 entries are held.
     */
    private static LruCache<String, Pair<String, Date>> aliasCache;

    private final ExecutorService executor;

    /*package*/ ContactAliasServiceImpl() {

        aliasCache = new LruCache<String, Pair<String, Date>>(250);
        // A single worker thread runs the initial load and each later storeAlias in submission
        // order, so a store never races the load.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<NumberAlias> list = AliasDatabaseAdapter.getInstance().readAll();
                Logger.debug("AliasManager","Alias DB contains: " + list.size() + " records");
                // Stops at 250 rows, the cache capacity, since further rows would only evict
                // earlier ones. Which rows end up cached depends on the order readAll returns.
                for (int i = 0; i < list.size() && i < 250; i++) {
                    NumberAlias numberAlias = list.get(i);
                    aliasCache.put(numberAlias.getNormalizedNumber(), new Pair<String, Date>(numberAlias.getAlias(), new Date(numberAlias.getUpdatedTimestamp())));
                }
            }
        });
    }

    @Override
    public void subscribeContactAliasChanges(ContactNameListener contactNameListener) {
        synchronized (listeners) {
            if (!listeners.contains(contactNameListener)) {
                listeners.add(contactNameListener);
            }
        }
    }

    @Override
    public void unsubscribeContactAliasChanges(ContactNameListener contactNameListener) {
        synchronized (listeners) {
            if (listeners.contains(contactNameListener)) {
                listeners.remove(contactNameListener);
            }
        }
    }

    @Override
    public String getAlias(final URI uri) {

        String alias;
        Pair<String, Date> pair;

        // The username is the cache key, the same key storeAlias writes with.
        alias = uri.getUsername();
        pair = aliasCache.get(alias);
        if (pair != null) {
            return pair.first;
        }

        // On a cache miss, for example before the background load has reached this contact, the
        // alias carried by the URI itself is returned.
        return uri.getAlias();
    }

    @Override
    public void updateAlias(final Object source) {

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Group messages use the sender, while one-to-one messages and file transfers use
                // the peer. Any other type, or null, matches no branch and nothing is stored.
                if (source instanceof GroupChatMessage) {
                    GroupChatMessage msg = (GroupChatMessage) source;
                    storeAlias(msg.getFrom(), msg.getHistoryTimestamp());
                } else if (source instanceof ChatMessage) {
                    ChatMessage msg = (ChatMessage) source;
                    storeAlias(msg.getPeer(), msg.getHistoryTimestamp());
                } else if (source instanceof FileTransferInfo) {
                    FileTransferInfo fileTransferInfo = (FileTransferInfo) source;
                    storeAlias(fileTransferInfo.getPeer(), fileTransferInfo.getHistoryTimestamp());
                }

            }
        });

    }

    /**
     * Stores or updates the contact alias in the DB and cache and notifies listeners
     *
     * @param uri URI with contact information
     * @param date time of the alias update
     */
    private void storeAlias(URI uri, Date date) {

        Pair<String, Date> pair;
        NumberAlias numberAlias;

        pair = aliasCache.get(uri.getUsername());
        numberAlias = new NumberAlias(uri.getUsername(), uri.getAlias(), date.getTime());

        // On a cache miss the database decides: a new number is inserted, a changed alias is
        // updated, and an unchanged one is only cached. Listeners are notified in all three cases.
        if (pair == null) {
            NumberAlias storedAlias = AliasDatabaseAdapter.getInstance().read(uri.getUsername());
            if (storedAlias == null) {
                AliasDatabaseAdapter.getInstance().create(numberAlias);
                aliasCache.put(uri.getUsername(), new Pair<String, Date>(uri.getAlias(), date));
            } else if (!storedAlias.getAlias().equals(uri.getAlias())) {
                AliasDatabaseAdapter.getInstance().update(numberAlias);
                aliasCache.put(uri.getUsername(), new Pair<String, Date>(uri.getAlias(), date));
            } else {
                // Keeps the stored timestamp rather than the message date, because the alias did
                // not change.
                aliasCache.put(storedAlias.getNormalizedNumber(), new Pair<String, Date>(storedAlias.getAlias(), new Date(storedAlias.getUpdatedTimestamp())));
            }
            notifyAliasListeners(uri);
        } else if (!pair.first.equals(uri.getAlias())) {
            AliasDatabaseAdapter.getInstance().update(numberAlias);
            aliasCache.put(uri.getUsername(), new Pair<String, Date>(uri.getAlias(), date));
            notifyAliasListeners(uri);
        }
    }

    @Override
    public ArrayList<URI> search(final String searchQuery) {

        ArrayList<URI> results = new ArrayList<URI>();

        // A null or empty query returns an empty list without reading the cache.
        if (!TextUtils.isEmpty(searchQuery)) {

            // Prepare a Snapshot view of Alias cache
            Map<String, Pair<String, Date>> cachedAlias = aliasCache.snapshot();

            // The snapshot is a copy, so concurrent puts from the executor cannot disturb this
            // loop. Dates are dropped and only (username, alias) pairs go to ContactUtils.search.
            ArrayList<Pair<String, String>> aliasList = new ArrayList<Pair<String, String>>();

            for (String key : cachedAlias.keySet()) {
                Pair<String, Date> pair = cachedAlias.get(key);
                Pair<String, String> newPair = new Pair<String, String>(key, pair.first);
                aliasList.add(newPair);
            }

            //search
            results = ContactUtils.search(searchQuery, aliasList);
        }
        // Either the list from ContactUtils.search or the empty list created above, never null
        // from this method itself.
        return results;
    }

    /**
     * Notify listeners about contact name change
     */
    private void notifyAliasListeners(URI uri) {
        // Runs on the executor thread. Listeners are called while the list lock is held, so a
        // subscribe or unsubscribe from another thread waits until all listeners are notified.
        synchronized (listeners) {
            for (ContactNameListener listener : listeners) {
                listener.updateContactName(uri);
            }
        }
    }

}
