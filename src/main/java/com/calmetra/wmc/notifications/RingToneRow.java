/*
 * Holds one ringtone entry: its Uri, display name, selected flag, default-ringtone flag and an
 * integer id. The constructors set every field and the class has only getters, so a row does not
 * change after it is created.
 */
package com.calmetra.wmc.notifications;

import android.net.Uri;

public class RingToneRow {

  private Uri mRingToneUri;
  private String mName;
  private boolean mSelected;
  private boolean mDefaultRingTone;
  private int mId;

  /**
   * With no id given, the id is -1 and the row is not marked as the default ringtone.
   */
  public RingToneRow(Uri ringtoneUri, String name,boolean selected){
    this.mRingToneUri = ringtoneUri;
    this.mName = name;
    this.mSelected = selected;
    this.mDefaultRingTone = false;
    this.mId = -1;
  }

  public RingToneRow(Uri ringtoneUri, String name,boolean selected,int id){
    this.mRingToneUri = ringtoneUri;
    this.mName = name;
    this.mSelected = selected;
    this.mDefaultRingTone = false;
    this.mId = id;
  }

  /**
   * This is the only constructor that can set the default flag; the id is still -1.
   */
  public RingToneRow(Uri ringtoneUri, String name,boolean selected, boolean defaultRingtone){
    this.mRingToneUri = ringtoneUri;
    this.mName = name;
    this.mSelected = selected;
    this.mDefaultRingTone = defaultRingtone;
    this.mId = -1;
  }

  public Uri getRingToneUri(){
    return mRingToneUri;
  }

  public String getName(){
    return mName;
  }

  public boolean isSelected(){
    return mSelected;
  }

  /**
   * Calls toString directly, so a row built with a null Uri throws NullPointerException here.
   */
  public String getUriString(){
    return mRingToneUri.toString();
  }

  public boolean isDefaultRingTone(){
    return mDefaultRingTone;
  }

  public int getId(){
    return mId;
  }
}
