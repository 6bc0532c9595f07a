/*
 * Loads, for the current theme, every emoticon and emoji from typed-array resources into a Trie
 * keyed by each text expression, along with the category lists and tab icons shown in the picker.
 * getInstance reloads whenever the theme's emoticons array changes, in this order: clearContent,
 * then the emoji categories, then the theme's own emoticon category, then the recents and their
 * tab, which is inserted at tab position 0. The other public methods scan text with the Trie,
 * always restarting at the previous match's end so that matches never overlap. They use the
 * matches to put ImageSpans over text, to count or compare emoticons, to truncate text and to feed
 * the recents cache. Recents are stored in Preferences as their greater expressions joined by "_".
 */
package com.calmetra.wmc.emoticons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.EditText;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.IconTabIndicator;
import com.calmetra.wmc.components.PaddingImageSpan;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Trie;
import com.calmetra.wmc.utils.TrieSearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class responsible for managing the emoticons presented on the emoji fragment
 */

public class EmoticonManager {

    /**
     * The class TAG
     */
    private static final String TAG = "EmoticonManager";

    /**
     * Counts entries rather than bytes, because sizeOf below returns 1 for every entry.
     */
    private static final int NUMBER_OF_RECENT_EMOTICONS = 50;

    /**
     * Singleton
     */
    private static EmoticonManager mInstance = null;

    /**
     * Trie where all the emoticons are stored
     */
    private Trie<Emoticon> mEmoticonTrie;

    /**
     * Represents a list of categories each containing a set of emojis
     */
    private List<List<Emoticon>> mEmoticonSetMatrix;

    /**
     * List containing the tab icon of each category
     */
    private List<IconTabIndicator> mEmoticonsArrayResourceId;

    /**
     * List of recent emoticons
     */
    private List<String> mRecentEmoticonsSet;

    /**
     * Keyed by the emoticon's greater expression; addRecent and loadRecentEmoticons both rely on
     * that key to find existing entries.
     */
    private LruCache<String, Emoticon> mRecentEmoticons;

    /**
     * Resource id provided by the theme indicating the emoticons to be loaded
     */
    private  int mCurrentEmoticonsArrayId = -1;

    /**
     * Gets the singleton instance
     *
     * @return emoticon manager instance
     */
    public static EmoticonManager getInstance(Context context) {
        // Every call re-runs updateEmoticons with the caller's context so that a theme switch is
        // picked up; it reloads only when the theme's array id differs from the last one loaded.
        if (mInstance == null)
            mInstance = new EmoticonManager();
        mInstance.updateEmoticons(context);
        return mInstance;
    }

    private EmoticonManager() {
        mEmoticonTrie = new Trie<>();
        mEmoticonSetMatrix = new ArrayList<>();
        mEmoticonsArrayResourceId = new ArrayList<>();
        mRecentEmoticonsSet = new ArrayList<>();
        // With each entry sized 1, the maximum size of 50 becomes a plain count of entries, so
        // adding a 51st evicts the least recently used one.
        mRecentEmoticons = new LruCache<String, Emoticon>(NUMBER_OF_RECENT_EMOTICONS) {
            @Override
            protected int sizeOf(String key, Emoticon value) {
                return 1;
            }
        };
    }

    /**
     * Returns a match only when the last Trie occurrence ends exactly at the end of the message:
     * for "hi :)" the ":)" match is returned, while for "hi :) x" the result is null.
     */
    public TrieSearchResult<Emoticon> findLastEmoticonPosition(String message) {
        TrieSearchResult<Emoticon> result = mEmoticonTrie.getLastWordOccurrence(message);
        if (result == null || result.getEndIndex() != message.length()) {
            result = null;
        }

        return result;
    }

    private void storeEmoticon(Emoticon emoticon) {
        // Every alternate spelling maps to the same Emoticon, so any of them can be found during
        // text scans.
        String[] expressions = emoticon.getExpressions();
        for (int i = 0; i < expressions.length; i++) {
            mEmoticonTrie.add(expressions[i], emoticon);
        }
    }

    private void storeEmoticonList(List<Emoticon> emoticonList) {
        mEmoticonSetMatrix.add(emoticonList);
    }

    /**
     * Tab and matrix order after a reload is: one tab and one list per emoji category, then the
     * theme emoticons' tab and list, then the recent tab inserted at index 0.
     */
    private void updateEmoticons(Context context) {
        Resources resources = context.getResources();
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.emoticonsArray, outValue, true);

        int themeEmoticonsArrayId = outValue.resourceId;

        if (themeEmoticonsArrayId != -1 && themeEmoticonsArrayId != mCurrentEmoticonsArrayId) {
            mCurrentEmoticonsArrayId = themeEmoticonsArrayId;
            // Clearing first keeps the lists, tabs and Trie from growing across reloads.
            clearContent();
            TypedArray emoticonsArray = resources.obtainTypedArray(outValue.resourceId);
            // Emoji categories are loaded before the loop so that they come first in the matrix
            // and the tab list.
            updateEmojis(context);

            List<Emoticon> listOfEmoticon = new ArrayList<>();
            for (int i = 0; i < emoticonsArray.length(); i++) {
                int emoticonId = emoticonsArray.getResourceId(i, -1);
                // Entry 0 of the theme array is a tab icon resource, not an emoticon.
                if (emoticonId != -1 && i == 0) {
                    storeTabIcon(context, emoticonId);
                } else if (emoticonId != -1) {
                    Emoticon emoticon = loadEmoticonWithId(context.getResources(), emoticonId);
                    // Hidden or duplicate emoticons (by equals) are kept out of the visible list,
                    // but storeEmoticon still runs for every one, so their text still converts to
                    // images.
                    if (emoticon.isDisplayable() && !listOfEmoticon.contains(emoticon)) {
                        listOfEmoticon.add(emoticon);
                    }
                    storeEmoticon(emoticon);
                }

            }
            storeEmoticonList(listOfEmoticon);
            // Must run after the Trie is filled, because it looks up saved expressions in the
            // Trie.
            loadRecentEmoticons(context);
            emoticonsArray.recycle();
        }
    }

    public void loadRecentEmoticons(Context context) {
        // split drops trailing empty strings, so a saved ":)_:(_" yields the two expressions ":)"
        // and ":(".
        String[] recentEmoticonsSet = Preferences.getString(context, "recent_used_emoticons_emojis", "").split("_");
        for (String exp : recentEmoticonsSet) {
            TrieSearchResult<Emoticon> result = mEmoticonTrie.getFirstWordOccurrence(exp);
            // Only expressions that still exist in the current theme's Trie are restored.
            if (result.isFound()) {
                mRecentEmoticons.put(exp, result.getAttachment());
            }
        }

        Resources resources = context.getResources();
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.recentEmoArray, outValue, true);
        int recentEmoArrayId = outValue.resourceId;
        if (recentEmoArrayId != -1) {
            TypedArray recentEmoDrawables = resources.obtainTypedArray(recentEmoArrayId);
            // Only the first entry of the recent array is read; WmcApplication.getAttributeId
            // turns its data into a drawable id, with -1 meaning no icon.
            recentEmoDrawables.getValue(0, outValue);

            int emoRecentTab = WmcApplication.getAttributeId(outValue.data);

            if (emoRecentTab != -1) {
                IconTabIndicator icon = new IconTabIndicator(context);
                icon.setImageResource(emoRecentTab);
                // Inserted at the front so the recent tab precedes every category tab.
                mEmoticonsArrayResourceId.add(0, icon);
            }


            recentEmoDrawables.recycle();
        }
    }

    /**
     * snapshot lists entries from least to most recently used, and loadRecentEmoticons puts them
     * back in that same order, so the order of recency survives a save and reload.
     */
    public void saveRecentEmoticons(Context context) {
        StringBuilder recentEmoticonsString = new StringBuilder("");
        for (Emoticon emoticon : mRecentEmoticons.snapshot().values()) {
            recentEmoticonsString.append(emoticon.getGreaterExpression());
            recentEmoticonsString.append("_");
        }
        Preferences.putString(context, "recent_used_emoticons_emojis", recentEmoticonsString.toString());
    }

    /**
     * Hidden emoticons are never recorded. An existing entry is removed and put back so that it
     * becomes the most recent.
     */
    public void addRecent(Emoticon emoticon) {
        if (emoticon.isDisplayable()) {
            if (mRecentEmoticons.get(emoticon.getGreaterExpression()) != null) {
                mRecentEmoticons.remove(emoticon.getGreaterExpression());
            }
            mRecentEmoticons.put(emoticon.getGreaterExpression(), emoticon);
        }
    }

    /**
     * Each category list is cleared before the matrix is, so callers holding lists from
     * getEmoticonMatrix see them emptied. Recents added since the last saveRecentEmoticons are
     * dropped here.
     */
    private void clearContent() {
        mEmoticonTrie.clear();
        for (int i = 0; i < mEmoticonSetMatrix.size(); i++) {
            List<Emoticon> categoryList = mEmoticonSetMatrix.get(i);
            if (categoryList != null)
                categoryList.clear();
        }
        mEmoticonSetMatrix.clear();
        mEmoticonsArrayResourceId.clear();
        mRecentEmoticons.evictAll();
        mRecentEmoticonsSet.clear();

    }

    /**
     * The id refers to another typed array whose first entry holds the icon reference; no tab is
     * added when getAttributeId returns -1.
     */
    private void storeTabIcon(Context context, int emoticonId) {
        TypedArray tabIconArray = context.getResources().obtainTypedArray(emoticonId);

        TypedValue outValue = new TypedValue();
        tabIconArray.getValue(0, outValue);

        int tabIcon = WmcApplication.getAttributeId(outValue.data);

        if (tabIcon != -1) {
            IconTabIndicator icon = new IconTabIndicator(context);
            icon.setImageResource(tabIcon);
            mEmoticonsArrayResourceId.add(icon);
        }

        tabIconArray.recycle();
    }

    /**
     * Each entry of the theme's emojis array is the id of one category array; entries that do not
     * resolve to a resource id are skipped.
     */
    private void updateEmojis(Context context) {
        Resources resources = context.getResources();
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.emojisArray, outValue, true);

        int themeEmojisArrayId = outValue.resourceId;

        if (themeEmojisArrayId != -1 && themeEmojisArrayId != mCurrentEmoticonsArrayId) {
            TypedArray categoriesArray = resources.obtainTypedArray(outValue.resourceId);

            for (int i = 0; i < categoriesArray.length(); i++) {
                int categoryId = categoriesArray.getResourceId(i, -1);
                if (categoryId != -1) {
                    loadEmojisFromCategory(context, resources, i, categoryId);
                }
            }

            categoriesArray.recycle();
        }
    }

    /**
     * Follows the same layout as the emoticon array: entry 0 is the category's tab icon and the
     * rest are emoji definitions. The category list is added to the matrix even if none of them is
     * displayable.
     */
    private void loadEmojisFromCategory(Context context, Resources resources, int categoryIndex, int categoryId) {
        TypedArray emojisArray = resources.obtainTypedArray(categoryId);

        List<Emoticon> listOfEmojis = new ArrayList<>();

        for (int j = 0; j < emojisArray.length(); j++) {
            int emojiId = emojisArray.getResourceId(j, -1);

            // This is to check if we are in the first index of the array to load the icon from
            if (emojiId != -1 && j == 0) {
                storeTabIcon(context, emojiId);

                // In the rest of the array we can fill all the categories
            } else if (emojiId != -1) {
                Emoticon emoticon = loadEmojiWithId(context.getResources(), emojiId);
                storeEmoticon(emoticon);

                if (emoticon.isDisplayable() && !listOfEmojis.contains(emoticon)) {
                    listOfEmojis.add(emoticon);
                }
            }
        }

        storeEmoticonList(listOfEmojis);
        emojisArray.recycle();
    }

    /**
     * Each emoji definition is a typed array of three items: a string array of expressions written
     * as hex code points, a drawable id, and a visibility string, where only "visible" makes it
     * displayable.
     */
    public Emoticon loadEmojiWithId(Resources resources, int emojiId) {
        Emoticon result;

        TypedArray emojiArray = resources.obtainTypedArray(emojiId);

        int emojiExpressionsId = emojiArray.getResourceId(0, -1);
        int emojiDrawable = emojiArray.getResourceId(1, -1);
        boolean emojiDisplayable = emojiArray.getString(2).equals("visible");

        String[] emojiExpressions = resources.getStringArray(emojiExpressionsId);
        String[] emojiExpr = new String[emojiExpressions.length];

        int index = 0;
        for (String code : emojiExpressions) {
            String unicode = getStringFromUnicode(code);
            emojiExpr[index] = unicode;
            index++;
        }

        // The expressions passed in are the converted Unicode strings, so the Trie matches the
        // actual emoji characters in the text.
        result = new Emoticon(emojiExpr, emojiDrawable, emojiDisplayable, true);

        emojiArray.recycle();
        return result;
    }

    /**
     * Splits at the first '_', appends that part as a code point parsed from hex, and recurses on
     * the rest: "41_42" gives 'A' then "42", which gives "AB". Code points above U+FFFF are
     * appended as surrogate pairs. Text that is not hex makes parseInt throw
     * NumberFormatException.
     */
    private String getStringFromUnicode(String unicode) {
        StringBuilder str = new StringBuilder("");

        int index = unicode.indexOf('_');
        if (index != -1) {
            str.appendCodePoint(Integer.parseInt(unicode.substring(0, index), 16));
            str.append(getStringFromUnicode(unicode.substring(index + 1)));
        } else {
            str.appendCodePoint(Integer.parseInt(unicode, 16));
        }

        return str.toString();
    }

    /**
     * Unlike emojis, these expressions are used literally. A four-item array adds a keyboard
     * drawable and a visibility string; any other length uses only the expressions and the
     * drawable.
     */
    public Emoticon loadEmoticonWithId(Resources resources, int emoticonId) {
        Emoticon result;

        TypedArray emoticonArray = resources.obtainTypedArray(emoticonId);

        int emoticonExpressionsId = emoticonArray.getResourceId(0, -1);
        int emoticonDrawable = emoticonArray.getResourceId(1, -1);
        String[] emoticonExpressions = resources.getStringArray(emoticonExpressionsId);

        if (emoticonArray.length() == 4) {
            int keyboardEmoticonDrawable = emoticonArray.getResourceId(2, -1);
            boolean emoticonDisplayable = emoticonArray.getString(3).equals("visible");
            result = new Emoticon(emoticonExpressions, emoticonDrawable, keyboardEmoticonDrawable, emoticonDisplayable);
        } else {
            result = new Emoticon(emoticonExpressions, emoticonDrawable);
        }

        emoticonArray.recycle();

        return result;
    }


    /**
     * Passes -1 as the maximum index, so the whole string is scanned.
     */
    public SpannableString replaceEmoticonsWithImages(Context context, String inputString, int emoticonSizeResId, boolean isEditText) {
        return replaceEmoticonsWithImages(context, inputString, emoticonSizeResId, -1, isEditText);
    }


    /**
     * Converts the dimension resource to pixels before delegating to the float overload.
     */
    public SpannableString replaceEmoticonsWithImages(Context context, String inputString, int emoticonSizeResId, int maximumIndex, boolean isEditText) {
        Resources resources = context.getResources();
        float emoticonSize = resources.getDimension(emoticonSizeResId);

        return replaceEmoticonsWithImages(context, inputString, emoticonSize, maximumIndex, isEditText);
    }

    /**
     * Replaces recognised emoticons that are present on the inputString with {@link ImageSpan}s
     * that hold the corresponding drawable
     *
     * @param context        application context
     * @param inputString    string to attempt to replace content with images
     * @param emoticonSize   size of the emoticon that will be visualized
     * @param maximumIndex   maximum index to parse (-1 to parse all message)
     * @param isEditText     true if is EditText, false otherwise
     * @return the text with the emoticons replaced by images
     */
    public SpannableString replaceEmoticonsWithImages(Context context, String inputString, float emoticonSize, int maximumIndex, boolean isEditText) {
        if (!TextUtils.isEmpty(inputString)) {

            SpannableString ss = new SpannableString(inputString);
            Resources resources = context.getResources();
            // Truncated to whole pixels; hasSmilesChanged applies the same cast when it recognises
            // these spans by width.
            int side = (int) emoticonSize;

            TrieSearchResult<Emoticon> result;
            int index = 0;
            while ((result = mEmoticonTrie.getFirstWordOccurrence(inputString, index)).isFound()) {
                // Scanning stops at the first match that ends past maximumIndex, so later matches
                // remain plain text: with maximumIndex 10, a match spanning 8 to 12 ends the loop.
                if (maximumIndex != -1 && result.getEndIndex() > maximumIndex) {
                    break;
                }
                // The index advances before the filter below, so skipped matches still move the
                // scan forward and cannot be found again.
                index = result.getEndIndex();
                Emoticon emo = result.getAttachment();

                // Emoticons that are not emojis are only replaced when surrounded by spaces
                if (!emo.isEmoji() && (result.getStartIndex() != 0 && inputString.charAt(result.getStartIndex() - 1) != ' '
                        || result.getEndIndex() != inputString.length() && inputString.charAt(result.getEndIndex()) != ' ')
                        || !emo.isEmoji() && isEditText && result.getEndIndex() == inputString.length())
                    continue;

                // Reached by any emoji, but by a text emoticon only when it is bounded by spaces
                // or the string edges: "a :) b" converts, "a:)" does not, and in an EditText "a
                // :)" stays as text while ":)" ends the string.
                Drawable d = resources.getDrawable(emo.getResourceId());
                d.setBounds(0, 0, side, side);
                ImageSpan is;

                // Emojis get a PaddingImageSpan that adds the emoji_side_padding dimension on both
                // sides; text emoticons use a plain ImageSpan.
                if (emo.isEmoji()) {
                    is = new PaddingImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                    ((PaddingImageSpan)is).setSidePadding((int) context.getResources().getDimension(R.dimen.emoji_side_padding));
                } else {
                    is = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                }

                // With exclusive bounds, text typed right before or after the span is not drawn as
                // part of the image.
                ss.setSpan(is, result.getStartIndex(), result.getEndIndex(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return ss;
        } else {
            // Null or empty input gives an empty SpannableString, never null.
            return new SpannableString("");
        }
    }

    /**
     * Keeps every match that ends at or before truncateAt and replaces everything from the start
     * of the first match past it with spaces, keeping the length. For "ok :) :)" with truncateAt
     * 6, the second ":)" spans 6 to 8, giving "ok :)" plus three spaces. A truncateAt of -1 leaves
     * the text unchanged.
     */
    public SpannableString ellipsizeEmoticons(Context context, SpannableString inputString, int emoticonSize, int truncateAt) {
        if (!TextUtils.isEmpty(inputString)) {
            Resources r = context.getResources();
            float emoticonPixelSize = r.getDimension(emoticonSize);

            TrieSearchResult<Emoticon> result;
            int index = 0;
            int side = (int) emoticonPixelSize;

            String toMatch = inputString.toString();
            while ((result = mEmoticonTrie.getFirstWordOccurrence(toMatch, index)).isFound()) {
                if (truncateAt == -1 || result.getEndIndex() <= truncateAt) {
                    index = result.getEndIndex();
                }else {
                    char[] chars = new char[inputString.length() - result.getStartIndex()];
                    Arrays.fill(chars, ' ');
                    inputString = new SpannableString(TextUtils.concat(inputString.subSequence(0, result.getStartIndex()), new String(chars)));
                    break;
                }
            }

            return inputString;
        } else {
            return new SpannableString("");
        }
    }

    /**
     * Counts every Trie match in each string without the space rule used for images, so an
     * emoticon inside a word counts here.
     */
    public boolean hasNumberOfSmilesChanged(String previousString, String currentString){
        int nNewSmiles = 0, nOldSmiles = 0;
        TrieSearchResult<Emoticon> result;
        int index = 0;

        while ((result = mEmoticonTrie.getFirstWordOccurrence(previousString, index)).isFound()) {
            index = result.getEndIndex();
            nOldSmiles++;
        }

        index = 0;
        while ((result = mEmoticonTrie.getFirstWordOccurrence(currentString, index)).isFound()) {
            index = result.getEndIndex();
            nNewSmiles++;
        }

        return nOldSmiles != nNewSmiles;
    }

    /**
     * Checks if smiles on strings differ from each other
     *
     * @param previousString the older one
     * @param currentText    the newer one
     * @return true if the smiles differ, false otherwise
     */
    public boolean hasSmilesChanged(Context context, String previousString, Editable currentText, int emoticonSize) {
        // Returns true early when the number of matches in the previous string differs from the
        // number of emoticon-sized spans in the current text; otherwise it compares the matches of
        // both strings in order. For ":) :(" against ":( :)" the counts agree, but the first pair
        // differs, so the result is true.
        TrieSearchResult<Emoticon> result;
        ArrayList<Emoticon> oldEmoticons = new ArrayList<>();
        ArrayList<Emoticon> newEmoticons = new ArrayList<>();
        int index = 0;

        // Collects the emoticons of the previous string
        while ((result = mEmoticonTrie.getFirstWordOccurrence(previousString, index)).isFound()) {
            index = result.getEndIndex();
            oldEmoticons.add(result.getAttachment());
        }

        // get number of ImageSpan
        int currentEmoticonSpans = 0;
        //the messages with emojis can also contain spans (emoticons which had to be placed to the right of the text)
        ImageSpan[] spans = currentText.getSpans(0, currentText.length(), ImageSpan.class);
        for (ImageSpan span : spans) {
            // Only spans whose width equals the pixel size of emoticonSize count, so images of
            // other sizes in the text are ignored.
            if (span.getDrawable().getBounds().width() == (int) context.getResources().getDimension(emoticonSize)) {
                currentEmoticonSpans++;
            }
        }

        if (oldEmoticons.size() != currentEmoticonSpans) {
            return true;
        }

        index = 0;
        while ((result = mEmoticonTrie.getFirstWordOccurrence(currentText.toString(), index)).isFound()) {
            index = result.getEndIndex();
            newEmoticons.add(result.getAttachment());
        }

        int size = oldEmoticons.size();

        if (size != newEmoticons.size()) {
            return true;
        }

        for (int i = 0; i < size; i++) {
            if (!oldEmoticons.get(i).equals(newEmoticons.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * checks if there is a difference between the amount of ImageSpans and emoji codes
     * @param richEditText
     * @param currentString
     * @return true if the amounts differ, false otherwise
     */
    public boolean isEmoticonSpanMissing(EditText richEditText, String currentString) {
        // Unlike hasSmilesChanged, every ImageSpan counts here whatever its size.
        int emoticonsCount = 0, spansCount;
        TrieSearchResult<Emoticon> result;
        int index = 0;

        while ((result = mEmoticonTrie.getFirstWordOccurrence(currentString, index)).isFound()) {
            index = result.getEndIndex();
            emoticonsCount += 1;
        }

        spansCount = richEditText.getText().getSpans(0, richEditText.getText().toString().length(), ImageSpan.class).length;

        return emoticonsCount != spansCount;
    }

    /**
     * Replaces the emoticons of the current string with images when forced or when the smiles have changed
     * @param previousString
     * @param currentString
     * @param currentText
     * @param emoticonSize
     * @return the text with images, or null if nothing had to be replaced
     */
    public SpannableString replaceEmoticonsWithImagesOnText(Context context, String previousString, String currentString, Editable currentText, int emoticonSize, boolean revert, boolean isEditText) {
        // Returns null unless revert is set or hasSmilesChanged reports a difference, so callers
        // must handle null; the whole current string is always scanned.
        return revert || hasSmilesChanged(context, previousString, currentText, emoticonSize) ? replaceEmoticonsWithImages(context, currentString, emoticonSize, isEditText) : null;
    }

    /**
     * Returns the live list, not a copy; a theme reload clears it and replaces its contents.
     */
    public List<List<Emoticon>> getEmoticonMatrix() {
        return mEmoticonSetMatrix;
    }

    /**
     * Returns the live cache, the same object that addRecent and saveRecentEmoticons use.
     */
    public LruCache<String, Emoticon> getRecentEmoticons() {
        return mRecentEmoticons;
    }

    /**
     * Live list; after a reload the recent tab is at index 0, followed by the category tabs in
     * matrix order.
     */
    public List<IconTabIndicator> getEmoticonsTab() {
        return mEmoticonsArrayResourceId;
    }

    /**
     * Each match goes through addRecent, so hidden emoticons are filtered out and an emoticon used
     * twice ends up as a single, most recent entry.
     */
    public void updateListOfRecentEmoticons(String message) {
        TrieSearchResult<Emoticon> result;
        int index = 0;

        while ((result = mEmoticonTrie.getFirstWordOccurrence(message, index)).isFound()) {
            index = result.getEndIndex();
            addRecent(result.getAttachment());
        }
    }

    /**
     * This method identifies Unicode character to emojis considering regular character as well
     *
     * @param s String to parse
     * @return true for unicode emotes and emotes, false only to regular text
     */
    public static boolean hasEmojis(String s) {
        // Checks single UTF-16 units for the © and ® signs or anything from U+203C to U+D83D, a
        // range that ends at the lead surrogate of many emoji. It stops at the first hit, and an
        // empty string gives false.
        boolean hasE = false;
        int cint;
        for (int i = 0; i < s.length(); i++) {

            // There are unicode emotes that are contained in 2 chars, so first we need convert to a int
            cint = s.charAt(i);
            if (cint == 0x00A9 || cint == 0x00AE || (cint >= 0x203C && cint <= 0xD83D)) {
                hasE = true;
                break;
            }
        }
        return hasE;
    }

}
