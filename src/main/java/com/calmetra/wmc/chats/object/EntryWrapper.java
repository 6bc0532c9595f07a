/*
 * Wraps a conversation entry and works out, once in the constructor, a formatted timestamp label
 * and, for 1-1 and group chat text messages, a preview in which emoticons are replaced by images
 * sized by the chat-balloon dimension. The constructor picks the source fields by the entry's
 * runtime class. The getters only return the stored values, so the label and preview are not
 * recomputed if the entry changes later.
 */
package com.calmetra.wmc.chats.object;

import android.content.Context;
import android.text.SpannableString;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.utils.Utils;

/**
 * Object that wraps an @{@link Entry} item
 */
public class EntryWrapper {

  /**
   * Conversation entry
   */
  private Entry mEntry;
  /**
   * Timestamp label
   */
  private String mTimestamp;
  /**
   * Text preview
   */
  private SpannableString mTextPreview;

  /**
   * Wrapper constructor
   * @param entry Conversation entry
   */
  public EntryWrapper(Entry entry) {
    mEntry = entry;

    // Branches are tested in order by runtime class. An entry that matches none of them leaves
    // both the timestamp and the preview null.
    if (entry instanceof ChatMessageEntry) {
      ChatMessage chat = ((ChatMessageEntry)entry).getData();
      // 1-1 messages take the history timestamp, while the group message branch below uses
      // getTimestamp.
      mTimestamp = Utils.getFormattedTime(chat.getHistoryTimestamp());
      String text = chat.getContent();
      Context context = WmcApplication.getContext();
      EmoticonManager emoticonManager = EmoticonManager.getInstance(context);
      // The application context is fetched statically, so the constructor needs no Context
      // parameter. The dimension resource and the false flag are passed straight to the emoticon
      // manager.
      mTextPreview = emoticonManager.replaceEmoticonsWithImages(context, text,
              R.dimen.emoticon_chat_balloon, false);
    } else if (entry instanceof GroupChatMessageEntry) {
      GroupChatMessage gcMessage = ((GroupChatMessageEntry)entry).getData();
      mTimestamp = Utils.getFormattedTime(gcMessage.getTimestamp());
      String gcText = gcMessage.getContent();
      Context context = WmcApplication.getContext();
      EmoticonManager emoticonManager = EmoticonManager.getInstance(context);
      mTextPreview = emoticonManager.replaceEmoticonsWithImages(context, gcText,
              R.dimen.emoticon_chat_balloon, false);
    } else if (entry instanceof FileTransferEntry) {
      // File transfers and locations get no text preview, so mTextPreview stays null for them.
      FileTransferInfo fileTransferInfo = ((FileTransferEntry)entry).getData();
      // The peer URI picks the timestamp source: a group chat URI uses getTimestamp, and any other
      // peer uses getHistoryTimestamp. This matches the split between the two message branches
      // above.
      if(GroupChatUtils.isGroupChatURI(entry.getPeer())){
        mTimestamp = Utils.getFormattedTime(fileTransferInfo.getTimestamp());
      } else {
        mTimestamp = Utils.getFormattedTime(fileTransferInfo.getHistoryTimestamp());
      }
    } else if (entry instanceof LocationEntry) {
      Location location = ((LocationEntry)entry).getData();
      if(GroupChatUtils.isGroupChatURI(entry.getPeer())){
        mTimestamp = Utils.getFormattedTime(location.getTimestamp());
      } else {
        mTimestamp = Utils.getFormattedTime(location.getHistoryTimestamp());
      }
    }
  }

  /**
   * Returns the entry
   *
   * @return Entry
   */
  public Entry getEntry() {
    return mEntry;
  }

  /**
   * Returns the timestamp
   *
   * @return Timestamp formatted
   */
  public String getTimestamp() {
    return mTimestamp;
  }

  /**
   * Returns the text preview
   *
   * @return Text preview
   */
  public SpannableString getTextPreview() {
    // Null for file transfer, location and unmatched entries, so callers must handle null.
    return mTextPreview;
  }
}
