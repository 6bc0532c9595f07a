/*
 * Describes a file reference: a path that may carry a scheme prefix read by FileStore, a view or
 * size variant, an optional temp filename and typed metadata strings. It round-trips through two
 * formats: an Android Parcel via writeToParcel and the private Parcel constructor, and a single
 * string via str and parse. Equality and hashing use only view, path and temp filename, so
 * metadata never affects map lookups.
 */
package com.dortatra.wcl.sdk.filestore;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortatra.wcl.util.JavaUtils;
import com.dortatra.wcl.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileStorePath implements Parcelable {
	/**
	 * Ordinals are written to parcels and strings, so reordering constants changes how stored
	 * values decode.
	 */
	public enum View {
		ORIGINAL, THUMBNAIL, RESIZED_SMALL, RESIZED_MEDIUM, RESIZED_LARGE, RESIZED_EXTRA_SMALL, TRANSFER;

		/**
		 * Inverse of ordinal for 0 to 6; any other value gives null.
		 */
		private static View fromInt(int field) {
			switch(field) {
				case 0  : return ORIGINAL;
				case 1  : return THUMBNAIL;
				case 2  : return RESIZED_SMALL;
				case 3  : return RESIZED_MEDIUM;
				case 4  : return RESIZED_LARGE;
				case 5	: return RESIZED_EXTRA_SMALL;
				case 6	: return TRANSFER;
				default	: return null;
			}
		}
	}

	public enum MetadataType {
		METADATA_TYPE_VALIDITY,
		METADATA_TYPE_NOT_MANAGED;
		
		private static MetadataType fromInt(int field) {
			switch(field) {
				case 0  : return METADATA_TYPE_VALIDITY;
				case 1  : return METADATA_TYPE_NOT_MANAGED;
				default	: return null;
			}
		}		
	}

	private static final char SEPARATOR = ',';
	/**
	 * Char code 31, a control character, separating the main part from each metadata key and
	 * value.
	 */
	private static final char METADATA_SEPARATOR = 31;

	/**
	* required parcelable object by Android
	*/
	public static final Creator<FileStorePath> CREATOR = new Creator<FileStorePath>() {
		@Override
		public FileStorePath createFromParcel(Parcel in) {
			return new FileStorePath(in);
		}

		@Override
		public FileStorePath[] newArray(int size) {
			return new FileStorePath[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes: view ordinal, path, temp filename, then a Bundle
	 * holding the metadata map. A map absent from the bundle leaves mMetadata null.
	 */
	private FileStorePath(Parcel in) {
		mView = View.fromInt(in.readInt());
		mPath = in.readString();
		mTempFilename = in.readString();

		Bundle b = in.readBundle();
		mMetadata = (HashMap<MetadataType, String>) b.getSerializable("mMetadata");
	}

	/**
	 * Copies metadata into a new map, so later edits on either object do not reach the other;
	 * looking the view up by its ordinal yields the same constant.
	 */
	public FileStorePath(FileStorePath value) {
		mView = (value.getView() != null ? View.fromInt(value.getView().ordinal()) : null);
		mPath = value.getPath();
		mTempFilename = value.getTempFilename();
		mMetadata = (value.getMetadata() != null ? new HashMap<MetadataType, String>(value.getMetadata()) : null);
	}

	public FileStorePath(String path, View view) {
		mView = view;
		mPath = path;
	}

	/**
	 * Keeps the caller's map object itself, including null, unlike setMetadata.
	 */
	public FileStorePath(String path, View view, HashMap<MetadataType, String> metadata) {
		mView = view;
		mPath = path;
		mMetadata = metadata;
	}

	public FileStorePath() {
		this(null, View.ORIGINAL);
	}

	public FileStorePath(String path) {
		this(path, View.ORIGINAL);
	}

	private View mView;
	private String mPath;
	private String mTempFilename;
	/**
	 * Field initializers run before each constructor body, so constructors that never assign
	 * metadata start with an empty map.
	 */
	private HashMap<MetadataType, String> mMetadata = new HashMap<MetadataType, String>();


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @param dest
	 * @param flags
	 *
	 * Implementation of the abstract Parcelable method writeToParcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// mView must be non-null here, since ordinal() is called on it.
		dest.writeInt(mView.ordinal());
		dest.writeString(mPath);
		dest.writeString(mTempFilename);

		Bundle b = new Bundle();
		b.putSerializable("mMetadata", mMetadata);
		dest.writeBundle(b);
	}

	public View getView() {
		return mView;
	}

	public void setView(View mView) {
		this.mView = mView;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	public String getTempFilename() {
		return mTempFilename;
	}

	public void setTempFilename(String mTempFilename) {
		this.mTempFilename = mTempFilename;
	}

	public HashMap<MetadataType, String> getMetadata() {
		return mMetadata;
	}

	/**
	 * Null is replaced with an empty map, so getMetadata then returns an empty map rather than
	 * null.
	 */
	public void setMetadata(HashMap<MetadataType, String> metadata) {
		if (metadata != null) this.mMetadata = metadata;
		else  this.mMetadata = new HashMap<MetadataType, String>();
	}

	/**
	 * Reverses str. The text is split on the metadata separator, and the first part gives view
	 * ordinal, path and optional temp filename, split on commas into at most three fields. The
	 * remaining parts are read as key/value pairs. Empty input resets to the ORIGINAL view with
	 * null path, temp name and metadata. Returns false when the path field or a trailing value is
	 * missing. A non-numeric view or key throws NumberFormatException.
	 */
	public boolean parse(String s) {
		if (TextUtils.isEmpty(s)) {
			mView = View.ORIGINAL;
			mPath = null;
			mTempFilename = null;
			mMetadata = null;
		} else {
			List<String> primary_parts = StringUtils.split(s, METADATA_SEPARATOR);
			if (primary_parts == null || primary_parts.size() < 1)
				return false;

			List<String> secondary_parts = StringUtils.split(primary_parts.get(0), SEPARATOR, 3);
			if (secondary_parts == null || secondary_parts.size() < 2)
				return false;

			mView = View.fromInt(Integer.parseInt(secondary_parts.get(0)));
			mPath = secondary_parts.get(1);
			if (secondary_parts.size() == 3)
				mTempFilename = secondary_parts.get(2);
			else
				mTempFilename = null;

			mMetadata = new HashMap<MetadataType, String>();
			// i advances twice per pass: part 1 is a key ordinal, part 2 its value, and so on.
			// Parts [main, "0", "x"] give {METADATA_TYPE_VALIDITY: "x"}. Parts [main, "0"] make
			// parse return false after view and path were already set.
			for(int i = 1; i < primary_parts.size(); i++) {
				String key = primary_parts.get(i);
				i++;
				if (i >= primary_parts.size()) return false;
				String value = primary_parts.get(i);
				// A key ordinal other than 0 or 1 stores the value under a null key.
				mMetadata.put(MetadataType.fromInt(Integer.parseInt(key)), value);
			}
		}
		return true;
	}

	public String str() {
		String result = null;
		// A null or empty path yields an empty string whatever the view or metadata, and parse
		// turns that back into the reset state.
		if (TextUtils.isEmpty(mPath)) {
			result = new String();
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append(Integer.toString(mView.ordinal()));
			builder.append(SEPARATOR);
			builder.append(StringUtils.escape(mPath, SEPARATOR));
			if (!TextUtils.isEmpty(mTempFilename)) {
				builder.append(SEPARATOR);
				builder.append(StringUtils.escape(mTempFilename, SEPARATOR));
			}
			StringBuilder full_builder = new StringBuilder(StringUtils.escape(builder.toString(), METADATA_SEPARATOR));
			if (mMetadata != null && mMetadata.size() > 0) {
				// Each entry appends separator, key ordinal, separator and escaped value. HashMap
				// order is unspecified, so equal metadata can serialize with pairs in different
				// orders.
				for (Map.Entry<FileStorePath.MetadataType, String> entry : mMetadata.entrySet()) {
					FileStorePath.MetadataType key = entry.getKey();
					String value = entry.getValue();
					full_builder.append(METADATA_SEPARATOR);
					full_builder.append(key.ordinal());
					full_builder.append(METADATA_SEPARATOR);
					full_builder.append(StringUtils.escape(value, METADATA_SEPARATOR));
				}
			}
			result = full_builder.toString();
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FileStorePath)) return false;

		FileStorePath that = (FileStorePath) o;

		if (mView != that.mView) return false;
		if (!StringUtils.equals(mPath, that.mPath, true)) return false;
		return StringUtils.equals(mTempFilename, that.mTempFilename, true);
	}

	@Override
	public int hashCode() {
		return JavaUtils.hashCode(mView, mPath, mTempFilename);
	}
}
