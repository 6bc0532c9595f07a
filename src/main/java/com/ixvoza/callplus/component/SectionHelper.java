/*
 * Decides where section headers belong in a list by comparing the section keys a SectionInterface
 * returns for neighbouring positions. showSectionHeader answers for the cursor's current row, and
 * getTopHeaderState classifies the first visible row.
 */
package com.ixvoza.callplus.component;

import android.content.Context;
import android.database.Cursor;

import com.ixvoza.callplus.interfaces.SectionInterface;

public class SectionHelper {
    private static final String LOGTAG = SectionHelper.class.getName();

    public SectionHelper(Context context) {

    }

    /**
     * True when the row is the first one or its section key differs from the row above; with keys
     * A, A, B, positions 0 and 2 get headers and position 1 does not.
     */
    public boolean showSectionHeader(Cursor cursor, SectionInterface sectionInterface){
        boolean isFirstLetterDifferent = true;
        int currentPosition = cursor.getPosition();
        if (cursor.getPosition() == 0){
            isFirstLetterDifferent = true;
        }else{
            String curent_section = sectionInterface.getHeaderSectionForPosition(cursor.getPosition());
            String pre_section = sectionInterface.getHeaderSectionForPosition(cursor.getPosition() - 1);// compare with his previous item
            isFirstLetterDifferent = curent_section.compareTo(pre_section) == 0 ?  false : true;
        }
        // Moves the cursor back to the row it was on at entry, whatever the section lookups did
        // with it.
        cursor.moveToPosition(currentPosition);
        return isFirstLetterDifferent;
    }

    /**
     * Returns 0 for a negative first position or an empty list. It returns 1 when all items fit on
     * screen or the first visible item shares its section with the next. It returns 2 when the
     * next item starts a new section; with keys A, A, B and first visible item 1, the result is 2.
     */
    public int getTopHeaderState(int firstVisibleItem, int visibleItemCount, int totalItemCount, SectionInterface sectionInterface) {
        int state = 0;
        if (firstVisibleItem < 0 || totalItemCount == 0) {
            return state;
        }

        if (visibleItemCount == totalItemCount) {
            return 1;
        }

        String currentSection = sectionInterface.getHeaderSectionForPosition(firstVisibleItem);
        String nextSection = sectionInterface.getHeaderSectionForPosition(firstVisibleItem + 1);
        if (currentSection.compareTo(nextSection) != 0) {
            state = 2;
        } else {
            state = 1;
        }

        return state;
    }
}
