package com.calmetra.wmc.components;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.utils.TrieSearchResult;

/**
 * This filter allow remove last emoticon when message length is bigger than max length.
 * <p>
 * This class will mark the index, avoiding remove chars.
 */
public class InteractiveLengthFilter implements InputFilter {

    private int mMax;
    private boolean mWarnSent = false;
    private int mLastLength = 0;
    private EditText mEditText;
    private ILengthFilterCallback mCallback;

    public InteractiveLengthFilter(int maxLength, EditText editText, ILengthFilterCallback callback) {
        mMax = maxLength;
        mEditText = editText;
        mCallback = callback;
    }

    /**
     * Limits text by encoded byte count in the platform default charset, not by chars. Returning
     * null keeps the source unchanged; returning "" rejects it.
     */
    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
                               final int dstart, final int dend) {
        // Calculate the bytes of the string that is going to be inserted
        final byte[] insertStringBytes = source.subSequence(start, end).toString().getBytes();
        final int insertLength = insertStringBytes.length;
        // Calculate what is going to be removed from the string
        final byte[] removeStringBytes = dest.subSequence(dstart, dend).toString().getBytes();
        final int removeLength = removeStringBytes.length;
        // Calculate the length of what remains of the current string
        final int newLength = dest.toString().getBytes().length - removeLength;
        // This is the remaining byte budget, less the extra bytes that multi-byte characters in
        // the whole source add over its char count. For example, max 10 with dest at 6 bytes and
        // plain source "ab" gives 4, so "ab" is accepted as is.
        final int newInsertLength = mMax - newLength - (source.toString().getBytes().length - source.length());
        CharSequence newInsert;
        // Check if the insertion is to be made
        if (newInsertLength <= 0) {
            newInsert = "";
        } else if (newInsertLength >= end - start) {
            newInsert = null;
        } else {
            // When truncating, step back through emoticons found in the source until one starts at
            // or before the cut, so an emoticon is not split.
            int newEnd = start + newInsertLength;
            TrieSearchResult<Emoticon> emoticon = EmoticonsManager.getInstance().getLastEmoticon(source.toString());
            while (emoticon != null && emoticon.getStartIndex() > newEnd) {
                emoticon = EmoticonsManager.getInstance()
                        .getLastEmoticon(source.subSequence(start, emoticon.getStartIndex()).toString());
            }

            if (emoticon != null
                    // We are assuming that emoticons were written with one space at the beginning, except emoji
                && emoticon.getStartIndex() - (emoticon.getAttachment().isEmoji() ? 0 : 1) <= newEnd
                && emoticon.getEndIndex() > newEnd) {
                // Moves the cut to the emoticon's start, or one char earlier for its leading space
                // when it is not an emoji, dropping it whole.
                newEnd -= newEnd - (emoticon.getStartIndex() - (emoticon.getAttachment().isEmoji() ? 0 : 1));
                if (newEnd > 0 && newEnd >= start) {
                    newInsert = source.subSequence(start, newEnd);
                } else {
                    newInsert = "";
                }
            } else {
                newInsert = source.subSequence(start, newEnd);
                // Otherwise the cut grows one char at a time until the byte total reaches the max.
                // The check below backs off one char if it overshot.
                while ((newInsert.toString().getBytes().length + (dest.toString().getBytes().length - removeLength)) < mMax) {
                    newInsert = source.subSequence(start, ++newEnd);
                }
            }
            if ((newInsert.toString().getBytes().length + (dest.toString().getBytes().length - removeLength)) > mMax) {
                newInsert = source.subSequence(start, --newEnd);
            }
        }
        // Notify the callback once when the maximum length is exceeded
        int currentLength = insertLength - removeLength;
        if (currentLength != mLastLength) {
            if (mEditText != null) {
                currentLength += mEditText.getText().toString().getBytes().length;
            }
            if (currentLength > mMax) {
                if (!mWarnSent) {
                    if (mCallback != null) {
                        mCallback.onLengthExceeded();
                    }
                    mWarnSent = true;
                }
            } else {
                mWarnSent = false;
            }
            mLastLength = currentLength;
        }
        return newInsert;
    }
}
