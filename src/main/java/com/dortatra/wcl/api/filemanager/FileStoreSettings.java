/*
 * Read-only holder of file store settings: a file path, the supported views and the estimated
 * sizes. The constructor is package-private, so only code in this package can create instances.
 */
package com.dortatra.wcl.api.filemanager;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.Collections;
import java.util.List;

public final class FileStoreSettings {

  private FileStorePath mFilePath;
  /**
   * These two start as an empty list and an empty array, not null; mFilePath has no default and is
   * null until assigned.
   */
  private List<FileStorePath.View> mSupportedFileViews = Collections.emptyList();
  private long[] mEstimatedFileSizes = {};

  FileStoreSettings() {}

  public final FileStorePath getFilePath() {
    return mFilePath;
  }

  public final List<FileStorePath.View> getSupportedFileViews() {
    return mSupportedFileViews;
  }

  public final long[] getEstimatedFileSizes() {
    return mEstimatedFileSizes;
  }
}
