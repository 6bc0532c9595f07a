package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.persistence.IDatabase;

/**
 * This class coordinates the actual upload of events, detail in lifecycleCache,
 * managed by LifecycleCache.
 * 
 */
public interface IUploader
{
	/**
	 * Upload all logs in the supplied database.
	 * 
	 * @param database
	 *            Holding the logs to be sent
	 * @param configuration
	 *            The configuration used for the upload
	 */
	void upload(IDatabase database, Configuration configuration);
}
