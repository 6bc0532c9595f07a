package com.calmetra.wmc.storage.cache;

/**
 * The back-ported async task under the name some callers use; the members stand in
 * {@link CompatAsyncTask}.
 */
public abstract class AsyncTask<Params, Progress, Result> extends CompatAsyncTask<Params, Progress, Result> {
}
