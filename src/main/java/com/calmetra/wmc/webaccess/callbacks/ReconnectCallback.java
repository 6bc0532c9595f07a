/*
 * Reports whether reconnecting succeeded, or its failure code and message.
 */
package com.calmetra.wmc.webaccess.callbacks;

public interface ReconnectCallback
{
    void onSuccess();

    void onError(int code, String message);
}
