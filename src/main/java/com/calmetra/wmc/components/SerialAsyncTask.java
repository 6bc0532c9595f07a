package com.calmetra.wmc.components;

import com.calmetra.wmc.storage.cache.CompatAsyncTask;

/**
 * Async task whose executions run one after another (execute() uses the serial executor).
 */
public abstract class SerialAsyncTask<Params, Progress, Result> extends CompatAsyncTask<Params, Progress, Result> {
}
