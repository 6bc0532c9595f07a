/*
 * Routes path operations to a backend chosen by the scheme prefix of a FileStorePath: file, asset,
 * http, https or base64, from a fixed map built once in the static block. schema extracts the
 * prefix, and instance looks up the backend. Each public wrapper returns a default (false, null or
 * 0) for a null path and otherwise delegates. rename and tempPath work directly on java.io.File,
 * and tempPath needs setCommonPaths to have been called first.
 */
package com.dortatra.wcl.sdk.filestore;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.sdk.filestore.filesystem.FileStoreFS;
import com.dortatra.wcl.sdk.filestore.http.FileStoreHTTP;
import com.dortatra.wcl.sdk.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class FileStore {
	private static final String SCHEMA_FILE = "file";

	/**
	 * Keys are lowercase scheme names; http and https use the same handler type, each with its own
	 * instance.
	 */
	private static HashMap<String, IFileStore> FILESTORE_MAP;
	/**
	 * Static configuration shared by all callers; tempPath dereferences it, so it must be set
	 * before tempPath is used.
	 */
	private static FileStoreCommonPaths sCommonPaths;

	static {
		FILESTORE_MAP = new HashMap<>();
		FILESTORE_MAP.put(SCHEMA_FILE, new FileStoreFS());

		FILESTORE_MAP.put(new String("asset"), new FileStoreAsset());
		FILESTORE_MAP.put(new String("http"), new FileStoreHTTP());
		FILESTORE_MAP.put(new String("https"), new FileStoreHTTP());
		FILESTORE_MAP.put(new String("base64"), new FileStoreBase64());
	}

	public static boolean exists(FileStorePath file_path) {
		boolean result = false;
		if (file_path != null) result = instance(file_path).exists(file_path);
		return result;
	}

	public static String extension(FileStorePath file_path) {
		String result = null;
		if (file_path != null) result = instance(file_path).extension(file_path);
		return result;
	}

	public static boolean delete(FileStorePath file_path) {
		boolean result = false;
		if (file_path != null) result = instance(file_path).delete(file_path);
		return result;
	}

	public static String filename(FileStorePath file_path) {
		String result = null;
		if (file_path != null) result = instance(file_path).filename(file_path);
		return result;
	}

	public static String fullpath(FileStorePath file_path) {
		String result = null;
		if (file_path != null) result = instance(file_path).fullpath(file_path);
		return result;
	}

	public static boolean isBase64(FileStorePath value) {
		boolean result = false;
		if (value != null) result = "base64".equals(schema(value));
		return result;
	}

	public static boolean isHTTP(FileStorePath value) {
		boolean result = false;
		String schema = schema(value);
		// schema(null) returns null, so a null value yields false.
		if (value != null) result = "http".equals(schema) || "https".equals(schema);
		return result;
	}

	public static void makeUnique(FileStorePath file_path) {
		if (file_path != null) instance(file_path).makeUnique(file_path);
	}

	/**
	 * Rename path source to destination
	 *
	 * @param FileStorePath src Source
	 * @param FileStorePath dst Destination
	 * @return boolean result
	 */
	public static boolean rename(FileStorePath src, FileStorePath dst) {
		boolean result = false;
		if (src != null && dst != null) result = rename(src, dst, false);
		return result;
	}

	/**
	 * Rename path source to destination forced or not. If forced, previous existent files/folders will be deleted.
	 *
	 * @param FileStorePath src Source
	 * @param FileStorePath dst Destination
	 * @param boolean       force Force the renaming, deleting previous existent files/folders
	 * @return boolean result
	 */
	public static boolean rename(FileStorePath src, FileStorePath dst, boolean force) {
		// Resolves both sides through fullpath and renames with java.io.File. An empty full path
		// on either side returns false. With force, an existing destination is deleted first. If
		// that delete fails (File.delete refuses a non-empty directory), no rename is tried.
		boolean result = false;
		String src_str = fullpath(src);
		String dst_str = fullpath(dst);
		if (!TextUtils.isEmpty(src_str) && !TextUtils.isEmpty(dst_str)) {
			File src_file = new File(src_str);
			File dst_file = new File(dst_str);
			if (!force || (!dst_file.exists() || dst_file.delete()))
				result = src_file.renameTo(dst_file);
		}
		return result;
	}

	/**
	 * Gets file size in bytes
	 *
	 * @param FileStorePath file_path FileStorePath path
	 * @return size in bytes
	 */
	public static long size(FileStorePath file_path) {
		long result = 0;
		if (file_path != null) result = instance(file_path).size(file_path);
		return result;
	}

	/**
	 * There is no null check here: a null path gives a null schema, no backend matches, and
	 * UnsupportedOperationException is thrown.
	 */
	static IFileStoreInputStream createInputStream(FileStorePath file_path) throws IOException {
		IFileStoreInputStream result = null;

		IFileStore instance = FILESTORE_MAP.get(schema(file_path));
		if (instance == null)
			throw new UnsupportedOperationException("Not implemented");

		result = instance.createInputStream(file_path);

		return result;
	}

	static IFileStoreOutputStream createOutputStream(FileStorePath file_path) throws IOException {
		IFileStoreOutputStream result = null;

		IFileStore instance = FILESTORE_MAP.get(schema(file_path));
		if (instance == null)
			throw new UnsupportedOperationException("Not implemented");

		result = instance.createOutputStream(file_path);

		return result;
	}

	/**
	 * For a non-null path the scheme is always registered, because schema maps unknown prefixes to
	 * file, so only a null path reaches the throw.
	 */
	private static IFileStore instance(FileStorePath file_path) {
		IFileStore instance = FILESTORE_MAP.get(schema(file_path));
		if (instance == null)
			throw new UnsupportedOperationException("Not implemented");
		return instance;
	}

	public static String schema(FileStorePath value) {
		String result;

		if (value == null) {
			result = null;
		} else {
			String str = value.getPath();
			int pos = -1;
			if (str != null) pos = str.indexOf(':');
			if (pos > 0) {
				result = str.substring(0, pos).toLowerCase();
				if (!FILESTORE_MAP.containsKey(result)) {
					result = SCHEMA_FILE;
				}
			} else {
				result = SCHEMA_FILE;
			}
		}

		return result;
	}

	/**
	 * Builds tempDir/scheme/MD5(str())-filename. Since str() includes the view, temp name and
	 * metadata, the same source in different views gets different temp files.
	 */
	public static String tempPath(FileStorePath value) {
		String result;
		if (value == null) {
			result = null;
		} else {
			File file = new File(new File (sCommonPaths.getTempFilesPath(), schema(value)), MD5.hash(value.str()) + "-" + filename(value));
			result = file.getAbsolutePath();
		}
		return result;
	}

	/**
	 * Method use to set and get the calling aplication file paths
	 *
	 * @return common paths object
	 */
	public static FileStoreCommonPaths getCommonPaths() {
		return sCommonPaths;
	}

	public static void setCommonPaths(FileStoreCommonPaths value) {
		sCommonPaths = value;
	}
}
