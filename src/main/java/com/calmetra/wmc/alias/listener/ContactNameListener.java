package com.calmetra.wmc.alias.listener;

import com.dortatra.wcl.URI;

/**
 * Implementations of this interface are called from the alias service's background executor
 * thread.
 */
public interface ContactNameListener {

    /**
     * Update contact name based on {@code uri}
     */
    void updateContactName(URI uri);
}
