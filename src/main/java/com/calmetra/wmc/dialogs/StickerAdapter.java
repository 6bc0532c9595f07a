/*
 * Supplies sticker images to a grid. The constructor walks the app's private stickers folder once
 * and keeps the absolute paths of all .stckr files, and getView draws the path at each position
 * into a GifView sized to the grid cell dimension.
 */
package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.GifView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter responsible for handling stickers.
 */
public class StickerAdapter extends BaseAdapter {

  private Context context;

  private List<String> stickerPaths;

  /**
   * Sticker adapter constructor.
   *
   * @param context Adapter context.
   */
  StickerAdapter(Context context) {
    this.context = context;
    this.stickerPaths = new ArrayList<>();

    // getFilesDir is the app's internal storage, so the paths come from the stickers folder below
    // it.
    File stickersDir = new File(this.context.getFilesDir().getAbsolutePath(), "stickers");
    this.stickerPaths = collectStickerPaths(stickersDir);
  }

  @Override
  public int getCount() {
    return this.stickerPaths.size();
  }

  @Override
  public Object getItem(int position) {
    return this.stickerPaths.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {

    GifView gifView;
    // A recycled cell is cast and reused as a GifView; a new cell is inflated only when no view is
    // passed in.
    if (view == null) {
      LayoutInflater layoutInflater =
          (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      gifView = (GifView) layoutInflater.inflate(R.layout.sticker_grid_cell, null);
    } else {
      gifView = (GifView) view;
    }

    // The same pixel size is used for both width and height, so every sticker is drawn square.
    int stickerSize = this.context.getResources().getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size);

    gifView.setImagePath(this.stickerPaths.get(position), stickerSize, stickerSize);
    return gifView;
  }

  /**
   * Collect all sticker paths.
   *
   * @param directory Storage directory.
   * @return List of sticker paths.
   */
  private List<String> collectStickerPaths(File directory) {
    ArrayList<String> stickerPaths = new ArrayList<>();

    // listFiles returns null when the path is not a readable directory, which gives an empty list.
    // Subfolders are searched recursively, so nested stickers are included, in the order listFiles
    // returns them.
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          stickerPaths.addAll(collectStickerPaths(file));
        } else {
          if (file.getName().endsWith(".stckr")) {
            stickerPaths.add(file.getAbsolutePath());
          }
        }
      }
    }

    return stickerPaths;
  }
}
