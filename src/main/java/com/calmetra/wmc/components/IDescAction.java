/*
 * Adds a content description accessor to the IAction contract.
 */
package com.calmetra.wmc.components;

public interface IDescAction
        extends
            IAction {

    String getContentDescription();
}
