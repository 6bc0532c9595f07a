package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * Provides an API to register and manipulate files to be managed by the stack.
 *
 * @deprecated use {@link com.dortatra.wcl.api.filemanager.FileManagerAPI} for new code.
 */
@Deprecated
public class FileManagerAPI
{
	/**
	 * Registers a file so the stack can manage it. Any modification
	 * to that file from the app should be followed by a call to {@link #releaseFile(FileStorePath)}
	 * to let the stack manage the file status.
	 *
	 * @param filePath The path to the file to register.
	 */
	@Deprecated
	public static void registerFile(final FileStorePath filePath)
	{
		// Only forwards to the replacement API and keeps no state, so calls through either class
		// act on the same registrations.
		com.dortatra.wcl.api.filemanager.FileManagerAPI.registerFile(filePath);
	}

	/**
	 * Releases a registered file.
	 *
	 * @param filePath The path to the file to release.
	 */
	@Deprecated
	public static void releaseFile(final FileStorePath filePath)
	{
		com.dortatra.wcl.api.filemanager.FileManagerAPI.releaseFile(filePath);
	}

	/**
	 * Release a file from registration and optionally deletes it from storage.
	 *
	 * @param filePath   The path to the file to release.
	 * @param deleteFile Specifies whether to also delete the file.
	 */
	@Deprecated
	public static void unregisterFile(final FileStorePath filePath, final boolean deleteFile)
	{
		com.dortatra.wcl.api.filemanager.FileManagerAPI.unregisterFile(filePath, deleteFile);
	}

	/**
	 * Release a file from registration.
	 *
	 * @param filePath The path to the file to release.
	 */
	@Deprecated
	public static void unregisterFile(final FileStorePath filePath)
	{
		// Forwards to the replacement's own one-argument overload instead of passing false, so
		// whatever default that overload applies also applies here.
		com.dortatra.wcl.api.filemanager.FileManagerAPI.unregisterFile(filePath);
	}

	/**
	 * Private constructor: the class only holds static forwarders, so code outside it cannot
	 * create instances.
	 */
	private FileManagerAPI() {}
}
