package com.dortatra.wcl.api;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.api.filemanager.FileStoreSettings;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * Final, with both constructors non-public, so applications cannot subclass or instantiate it.
 */
public final class FileManagerAPI {

	private COMLib m_comlib;

	FileManagerAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	/**
	 * Private, so outside this class a FileManagerAPI can only be made through the COMLib
	 * constructor.
	 */
	private FileManagerAPI() {
	}

	/**
	 * Callback for loading the files' settings.
	 */
	public interface LoadFileSettingsCallback {
		/**
		 * Event fired when the files' settings are loaded.
		 *
		 * @param fileSettings
		 *            The files settings.
		 */
		public void onFileSettingsLoaded(FileStoreSettings fileSettings);
	}

	/**
	 * Load the current file settings, such as the original name of the
	 * attachment, and the current size of the file on disk.
	 *
	 * @param cb
	 *            Callback fired when the file settings are loaded.
	 * @param filePath
	 *            The path on the file system where the file is stored.
	 */
	public void loadFileSettings(LoadFileSettingsCallback cb, FileStorePath filePath) {
		// Forwards a null MediaType. The three-argument native form takes the media type as an
		// extra input.
		loadFileSettings(cb, filePath, null);
	}

	native public void loadFileSettings(LoadFileSettingsCallback cb, FileStorePath filePath, MediaType mediaType);

	/**
	 *
     * Register a file which you plan to transfer. If the file is not
     * on the local file system, it will not be reserved nor registered.
     *
     * This is Step 1 for sending a file with FT Classic.
     *
	 * @param filePath
	 *            The path on the file system where the file is stored.
	 */
	public void registerFile(FileStorePath filePath)
	{
		// Registers with an empty opaque tag; use the two-argument form to bind a tag to the file.
		registerFile(filePath, "");
	}

	/**
	 *
	 * Register a file which you plan to transfer. If the file is not
	 * on the local file system, it will not be reserved nor registered.
	 *
	 * This is Step 1 for sending a file with FT Classic.
	 *
	 * @param filePath
	 *            The path on the file system where the file is stored.
	 * @param opaqueTag
	 *            arbitrary string to bind to the file
	 */
	native public void registerFile(FileStorePath filePath, String opaqueTag);

	/**
	 * Change in which directory incoming files will be saved
	 *
	 * @param filePath
	 *            where the directory is living
	 */
	native public void setFolderPath(FileStorePath filePath, String folderName);

    /**
     * Unregister a file. If the file is not present, it will not be unregistered.
     *
     * @param filePath
	 *            The path on the file system where the file is stored.
     */
	native public void unregisterFile(FileStorePath filePath);
}
