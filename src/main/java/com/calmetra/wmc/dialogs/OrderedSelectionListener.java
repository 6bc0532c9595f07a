package com.calmetra.wmc.dialogs;

/**
 * Defines a selection listener that carries an order.
 *
 * @see DialogConfig.Builder#addButton(String, int, SelectionListener)
 */
public interface OrderedSelectionListener extends SelectionListener {

    /**
     * @return The order of this listener.
     */
    int getOrder();
}
