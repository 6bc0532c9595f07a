package com.ixvoza.callplus.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Class that holds the info about the state of the stack (SIM provision + registration).
 * It can save and check that state along with the capabilities (user, call composer, unanswered...)
 */
public class ClickConnectionStateCaps implements Parcelable {

  /**
   * Values saved through saveConnectionState are never null, but null values can come back from a
   * parcel.
   */
  private HashMap<String, StackAndRcsState> mData; // user + connectionState + capabilities

  /**
   * Constructs a new instance
   */
  public ClickConnectionStateCaps() {
    mData = new HashMap<String, StackAndRcsState>();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Write the data map
    out.writeInt(mData.size());
    // Each entry is written as the key, a presence flag, then the state only when the flag is
    // true. The Parcel constructor must read the same layout in the same order.
    for (String key : mData.keySet()) {
      out.writeString(key);
      StackAndRcsState object = mData.get(key);
      if (object == null) {
        ParcelableUtils.writeBoolean(out, false);
      } else {
        ParcelableUtils.writeBoolean(out, true);
        // writeParcelable records the class, so reading needs StackAndRcsState's class loader.
        out.writeParcelable(object, 0);
      }
    }
  }

  private ClickConnectionStateCaps(Parcel in) {
    // Initialize the map
    this();

    // Read the data map
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      String key = in.readString();

      if (ParcelableUtils.readBoolean(in)) {
        mData.put(key, (StackAndRcsState) in.readParcelable(StackAndRcsState.class.getClassLoader()));
      } else {
        mData.put(key, null);
      }
    }
  }

  // Standard creator object using an instance of this class
  public static final Parcelable.Creator<ClickConnectionStateCaps> CREATOR = new Parcelable.Creator<ClickConnectionStateCaps>() {
    @Override
    public ClickConnectionStateCaps createFromParcel(Parcel in) {
      return new ClickConnectionStateCaps(in);
    }

    @Override
    public ClickConnectionStateCaps[] newArray(int size) {
      return new ClickConnectionStateCaps[size];
    }
  };

  /**
   * Saves a connection state in the cache
   * @param aUser cache key
   * @param aStackAndRcsState state of the stack
   * @return true if state saved, false if the state is null
   */
  public boolean saveConnectionState(String aUser, StackAndRcsState aStackAndRcsState) {
    // A null state is refused. A repeated key replaces the earlier state.
    if (aStackAndRcsState == null) {
      return false;
    }

    mData.put(aUser, aStackAndRcsState);
    return true;
  }

  /**
   * Gets a cached state
   * @param aUser cache key
   * @return stack state for the specified key
   */
  public StackAndRcsState getCachedState(String aUser) {
    // This returns null both for unknown keys and for entries restored as null from a parcel.
    return mData.get(aUser);
  }

}
