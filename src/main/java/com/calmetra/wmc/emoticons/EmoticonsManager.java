package com.calmetra.wmc.emoticons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.EditText;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.IconTabIndicator;
import com.calmetra.wmc.components.PaddingImageSpan;
import com.calmetra.wmc.utils.IntHolder;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Trie;
import com.calmetra.wmc.utils.TrieSearchResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps the emoticon search trie, the picker grid rows, their tab indicators and
 * the recently used emoticons, all built from arrays that the current theme points to.
 */
public class EmoticonsManager {
	
	private static volatile EmoticonsManager instance = null;

	/**
	 * Resource id of the theme's emoticon array that was loaded last. -1 means nothing is loaded,
	 * so the next loadEmoticons rebuilds everything.
	 */
	private int currentResourceId = -1;
	
	/**
	 * Trie for search the emoticons
	 */
	private Trie<Emoticon> expressionTrie = new Trie<>();
	
	/**
	 * List of the emoticons to be displayed on the view
	 */
	private List<List<Emoticon>> emoticonMatrix = new ArrayList<List<Emoticon>>();
	
	/**
	 * Tab indicators for the emoticons grid
	 */
	private List<IconTabIndicator> tabIndicators = new ArrayList<IconTabIndicator>();
	
	/**
	 * Recently used emoticons, keyed by their greater expression
	 */
	private LruCache<String, Emoticon> recentEmoticons = new LruCache<String, Emoticon>(50){
		@Override
		protected int sizeOf(String key, Emoticon value) {
			// Each entry weighs 1, so the cache holds at most 50 emoticons.
			return 1;
		};
	};
	
	/**
	 * Private constructor to avoid direct instantiation
	 */
	private EmoticonsManager() { };
	
	/**
	 * Returns the emoticons manager singleton instance
	 * 
	 * @return the emoticons manager instance
	 */
	public static EmoticonsManager getInstance() {
		// The first call builds the data from the application context's theme.
		if(instance == null) {
			synchronized (EmoticonsManager.class) {
				if(instance == null) {
					EmoticonsManager manager = new EmoticonsManager();
					manager.loadEmoticons(WmcApplication.getContext());
					instance = manager;
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns null unless the last occurrence ends exactly at the end of text.
	 */
	public TrieSearchResult<Emoticon> findLastEmoticonPosition(String text) {
		TrieSearchResult<Emoticon> trieResult = expressionTrie.getLastWordOccurrence(text);
		if (trieResult != null && trieResult.getEndIndex() != text.length()) {
			return null;
		}
		return trieResult;
	}
	
	public TrieSearchResult<Emoticon> getLastEmoticon(String text) {
		return expressionTrie.getLastWordOccurrence(text);
	}
	
	/**
	 * Indexes an emoticon for search
	 * 
	 * @param emoticon the emoticon
	 */
	private void indexExpressions(Emoticon emoticon) {
		for (int i = 0; i < emoticon.getExpressions().length; i++) {
			expressionTrie.add(emoticon.getExpressions()[i], emoticon);
		}
	}
	
	/**
	 * Adds an emoticon row to the emoticons/emoji grid
	 * 
	 * @param emoticons the emoticons of the row to be added
	 */
	private void addEmoticonRow(List<Emoticon> emoticons) {
		emoticonMatrix.add(emoticons);
	}
	
	public void forceUpdateEmoticons(Context context) {
		// A reset of the id makes loadEmoticons rebuild even when the theme array is unchanged.
		currentResourceId = -1;
		loadEmoticons(context);
	}
	
	public void forceUpdateEmoticonsNextTime() {
		currentResourceId = -1;
	}
	
	/**
	 * Loads the emoticons grid emoticons
	 * 
	 * @param context the current context
	 */
	private void loadEmoticons(Context context) {
		Resources res = context.getResources();
        TypedValue typed = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.emoticonsArray, typed, true);
		
        // Load the emoticons array
		if (typed.resourceId != -1 && typed.resourceId != currentResourceId) {
			currentResourceId = typed.resourceId;
			// Must run before loading, because every step below appends to the shared collections.
			resetCaches();
			TypedArray emoticons = res.obtainTypedArray(typed.resourceId);
			// Load the emoji rows and their tab indicators
			loadEmojiCategories(context);
			
			/**
			 * Load the regular expression emoticons.
			 */
			List<Emoticon> emoticonRow = new ArrayList<Emoticon>(); 
			for (int i = 0; i < emoticons.length(); i++) {
				final int emoticonResource = emoticons.getResourceId(i, -1);

				// Index 0 of each array is the tab indicator. The other entries are emoticons.
				if (emoticonResource != -1 && i == 0) {
					// Index 0 holds the resources of the tab indicator
					loadTabIndicator(context, emoticonResource);
				} else if (emoticonResource != -1) {
					final Emoticon emoticon = loadEmoticonWithId(context.getResources(), emoticonResource);
					// A row shows each displayable emoticon once. Hidden ones are still indexed,
					// so their expressions are still found in text.
					if (emoticon.isDisplayable() && !emoticonRow.contains(emoticon)) {
						emoticonRow.add(emoticon);
					}
					indexExpressions(emoticon);
				}
			}

			// Add the last emoticon row to the existing rows
			addEmoticonRow(emoticonRow);

			// Must follow indexing, because saved expressions are looked up in the trie.
			loadRecentEmoticons(context);
			
			
			// Recycle the emoticons array to free resources
			emoticons.recycle();
		}
	}
	
	public void loadRecentEmoticons(Context context) {
		/*
		 * Load saved recent emoticons
		 */
		String[] saved = PreferencesHelper.getString(context, "recent_used_emoticons_emojis", "").split("_");
		// Expressions are saved from least to most recently used, so putting them back in that
		// order restores the recency order.
		for (String expression : saved) {
			TrieSearchResult<Emoticon> trieResult = expressionTrie.getFirstWordOccurrence(expression);
			if (trieResult.isFound()) {
				recentEmoticons.put(expression, trieResult.getAttachment());
			}
		}
		
		// Obtain the recent emoticons icon
		Resources res = context.getResources();
        TypedValue typed = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.recentEmoArray, typed, true);
        
        if (typed.resourceId != -1) {
        	TypedArray recents = res.obtainTypedArray(typed.resourceId);
        	TypedValue item = new TypedValue();
        	int inactive;
        	int active;
        	
        	// Load the first item for the inactive state
        	recents.getValue(0, typed);
        	// Each item is a theme attribute, and typed.data holds the attribute id that is
        	// resolved to a drawable.
        	context.getTheme().resolveAttribute(typed.data, item, true);
        	inactive = item.resourceId;
        	
        	// Load the second item for the active state
        	recents.getValue(1, typed);
        	context.getTheme().resolveAttribute(typed.data, item, true);
        	active = item.resourceId;
        	
        	/*
        	 * Add the recent emoticons tab
        	 */
        	if (inactive != -1 && active != -1) {
        		IconTabIndicator tab = new IconTabIndicator(context);
    			tab.setImageStateInactive(inactive);
    			tab.setImageStateActive(active);
    			tab.showRoundBackground(true);
    			// The recent tab is inserted first, ahead of the emoji and emoticon tabs.
    			tabIndicators.add(0, tab);
        	}
        	
        	// Recycle the typed array
        	recents.recycle();
        }
	}
	
	public void saveRecentEmoticons(Context context) {
		StringBuilder builder = new StringBuilder("");
		// snapshot() lists entries from least to most recently used. Each one is written as its
		// greater expression followed by "_".
		for(Emoticon emoticon : recentEmoticons.snapshot().values()) {
			builder.append(emoticon.getGreaterExpression());
			builder.append("_");
		}
		PreferencesHelper.putString(context, "recent_used_emoticons_emojis", builder.toString());
	}

	public void addRecent(Emoticon item) {
		
		// Hidden emoticons are never recorded as recent.
		if (!item.isDisplayable()) {
			return;
		}
		
		// Re-insert the item so it becomes the most recent one
		if (recentEmoticons.get(item.getGreaterExpression()) != null) {
			// One entry per greater expression. Removing it and putting it again makes it the most
			// recent.
			recentEmoticons.remove(item.getGreaterExpression());
		}
		recentEmoticons.put(item.getGreaterExpression(), item);
	}
	
	/**
	 * Resets the internal caches
	 */
	private void resetCaches() {
		expressionTrie.clear();
		// Rows are emptied before being dropped, so lists handed out by getEmoticonMatrix are
		// emptied too.
		for (int i = 0; i < emoticonMatrix.size(); i++) {
			List<Emoticon> row = emoticonMatrix.get(i);
			if (row != null) {
				row.clear();
			}
		}
		emoticonMatrix.clear();
		tabIndicators.clear();
		recentEmoticons.evictAll();
	}
	
	/**
	 * Obtains the resources of an icon tab indicator
	 * 
	 * @param context the current context
	 * @param tabsResourceId the identifier of the wrapper array
	 */
	private void loadTabIndicator(Context context, int tabsResourceId) {
		TypedArray recents = context.getResources().obtainTypedArray(tabsResourceId);
		TypedValue typed = new TypedValue();
		TypedValue item = new TypedValue();
    	int inactive;
    	int active;
    	
		recents.getValue(0, typed);
    	context.getTheme().resolveAttribute(typed.data, item, true);
    	inactive = item.resourceId;
    	
		recents.getValue(1, typed);
    	context.getTheme().resolveAttribute(typed.data, item, true);
    	active = item.resourceId;
    	
    	/*
    	 * Add the tab
    	 */
    	if (inactive != -1 && active != -1) {
    		IconTabIndicator tab = new IconTabIndicator(context);
			tab.setImageStateInactive(inactive);
			tab.setImageStateActive(active);
			tab.showRoundBackground(true);
			tabIndicators.add(tab);
    	}
    	
    	// Recycle the resource
    	recents.recycle();
	}
	
	/**
	 * Loads the emoji rows and their tab indicators
	 * 
	 * @param context the current context
	 */
	private void loadEmojiCategories(Context context) {
		Resources res = context.getResources();
        TypedValue typed = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.emojisArray, typed, true);
		
        // Load the emojis array resources array
		if (typed.resourceId != -1 && typed.resourceId != currentResourceId) {
			TypedArray emojis = res.obtainTypedArray(typed.resourceId);

			// Load each emoji row
			for (int i = 0; i < emojis.length(); i++) {
				final int emojiResource = emojis.getResourceId(i, -1);

				if (emojiResource != -1) {
					// Load an emoji row
					loadEmojiRow(context, res, i, emojiResource);
				}
			}

			// Recycle the emojis array to free resources
			emojis.recycle();
		}
	}
	
	/**
	 * Loads an emoji row
	 * 
	 * @param context the current context
	 * @param resources the resources
	 * @param positionIndex the emojis index of the current grid position
	 * @param emojisResource the emojis array resource
	 */
	private void loadEmojiRow(Context context, Resources resources, int positionIndex, int emojisResource) {
		// Load the emojis array
		TypedArray emojis = resources.obtainTypedArray(emojisResource);

		// Load the emojis of the row
		List<Emoticon> emojiRow = new ArrayList<Emoticon>();
		for (int i = 0; i < emojis.length(); i++) {
			int emojiResource = emojis.getResourceId(i, -1);

			if (emojiResource != -1 && i == 0) {
				// Index 0 holds the resources of the tab indicator
				loadTabIndicator(context, emojiResource);
			} else if (emojiResource != -1){
				// Load the emoji resource
				Emoticon emoji = loadEmojiWithId(context.getResources(), emojiResource);
				indexExpressions(emoji);
				if(emoji.isDisplayable() && !emojiRow.contains(emoji)) {
					emojiRow.add(emoji);
				}		
			}
		}

		addEmoticonRow(emojiRow);

		// Recycle the emojis array to free resources
		emojis.recycle();		
	}

	/**
	 * Loads an emoji
	 * 
	 * @param resources the resources object
	 * @param emoticonsResource the identifier of the emoji resource
	 * @return the loaded emoji
	 */
	public Emoticon loadEmojiWithId(Resources resources, int emoticonsResource) {
		Emoticon newEmoji;

		// Load the emojis array and regex expressions array
		TypedArray emoticonAdapter = resources.obtainTypedArray(emoticonsResource);
		// Layout: 0 is the array of code strings, 1 is the drawable, 2 is the visibility, where
		// only "visible" is displayable.
		int emoticonsCodesResource = emoticonAdapter.getResourceId(0, -1);
		int drawableResource = emoticonAdapter.getResourceId(1, -1);
		boolean isDisplayable = emoticonAdapter.getString(2).equals("visible") ? true : false;
		
		// Load the code points
		String[] codesStrings = resources.getStringArray(emoticonsCodesResource);
		
		String[] emoticonCode = new String[codesStrings.length];
		int i = 0;
		for(String codeString : codesStrings) {
			emoticonCode[i] = parseCodePoints(codeString);
			i++;
		}
		
		newEmoji = new Emoticon(emoticonCode, drawableResource, isDisplayable, true);

		// Recycle the emoji array
		emoticonAdapter.recycle();

		return newEmoji;
	}
	
	/**
	 * Converts hexadecimal code points separated by '_' into a string
	 */
	private String parseCodePoints(String stringToParse) {
		StringBuilder builder = new StringBuilder("");
		int pivot = stringToParse.indexOf('_');
		if(pivot != -1) {
			builder.appendCodePoint(Integer.parseInt(stringToParse.substring(0, pivot), 16));
			builder.append(parseCodePoints(stringToParse.substring(pivot+1)));
		} else {
			builder.appendCodePoint(Integer.parseInt(stringToParse, 16));
		}
		return builder.toString();
	}

	/**
	 * Loads an emoticon
	 * 
	 * @param resources the resources object
	 * @param emoticonsResource the identifier of the emoticon resource
	 * @return the loaded emoticon
	 */
	public Emoticon loadEmoticonWithId(Resources resources, int emoticonsResource) {
		Emoticon newEmoji;

		// Load the emoticon array and regex expressions array
		TypedArray emoticonAdapter = resources.obtainTypedArray(emoticonsResource);
		int emoticonsArrayResource = emoticonAdapter.getResourceId(0, -1);
		int imageResource = emoticonAdapter.getResourceId(1, -1);
		String[] expressions = resources.getStringArray(emoticonsArrayResource);

		// Only a 4-item array carries the extra resource at 2 and the visibility at 3. Other
		// lengths use the two-argument constructor.
		if (emoticonAdapter.length() == 4) {
			// Two more properties: a resource at index 2 and the visibility at index 3
			int sidePadding = emoticonAdapter.getResourceId(2, -1);
			boolean isDisplayable = emoticonAdapter.getString(3).equals("visible") ? true : false;
			newEmoji = new Emoticon(expressions, imageResource, sidePadding, isDisplayable);
		} else {
			newEmoji = new Emoticon(expressions, imageResource);
		}

		// Recycle the emoticon array
		emoticonAdapter.recycle();

		return newEmoji;
	}
	
	/**
	 * Picks a larger image size when the message is made only of emoticons, ignoring spaces.
	 * Example: ":) :)" collects ":):)" (4 chars), which equals the 4 chars left after removing
	 * spaces, with 2 matches, so the medium size is used. At most four matches are collected, so a
	 * fifth emoticon makes the lengths differ and the default size is used.
	 */
	public SpannableString replaceEmoticonsResizingByNumber(Context context, String text) {
		int dimensionId = R.dimen.emoticon_chat_balloon;
		int maxNumberOfEmoticonsSearch = 4;
		
		// Collect the text of up to four emoticons found in the text
		int textFrom = 0;						// Position in the text to search
		boolean foundSmile = true;				// If found a smile the search continues from the end of the previous one
		StringBuilder stringBuilder = new StringBuilder();
		int smilecount = 0;
		while(foundSmile && smilecount < maxNumberOfEmoticonsSearch) {
			// Check if contains any smile
			TrieSearchResult<Emoticon> emoResult = expressionTrie.getFirstWordOccurrence(text, textFrom);
			if(emoResult.isFound()) {
				textFrom = emoResult.getEndIndex();
				if (emoResult.getAttachment() instanceof Emoticon) {
					stringBuilder.append(text.substring(emoResult.getStartIndex(), emoResult.getEndIndex()));
					smilecount++;
				}
			} else {
				foundSmile = false;
			}
		}
		
		// Remove spaces and check if the text consists only of the found smiles
		String side = text.replaceAll(" ", "");
		
		// One trailing U+FE0F variation selector left unmatched still counts as emoticons only.
		if(stringBuilder.length() == side.length() || (stringBuilder.length() == side.length() -1 && side.charAt(side.length()-1)=='\ufe0f')){
			if(smilecount == 1) {
				dimensionId = R.dimen.emoticon_chat_balloon_medium;
			} else if(smilecount == 2) {
				dimensionId = R.dimen.emoticon_chat_balloon_medium;
			} else if(smilecount == 3) {
				dimensionId = R.dimen.emoticon_chat_balloon_small;
			} else {
				dimensionId = R.dimen.emoticon_chat_balloon;
			}
		} else {
			dimensionId = R.dimen.emoticon_chat_balloon;
		}
		
		return replaceEmoticonsWithDimen(context, text, dimensionId, -1, false);
	}
	
	public SpannableString replaceEmoticonsWithImages(Context context, String text, int valueDimensionId, boolean hadWhiteSpaceOnStart) {
		return replaceEmoticonsWithDimen(context, text, valueDimensionId, -1, hadWhiteSpaceOnStart);
	}
	
	/**
	 * Converts the dimension resource to pixels before scanning, so both public variants share one
	 * scanning loop.
	 */
	private SpannableString replaceEmoticonsWithDimen(Context context, String text, int valueDimensionId, int upToPosition, boolean hadWhiteSpaceOnStart) {
		return replaceEmoticonsWithImages(context, text, context.getResources().getDimension(valueDimensionId), upToPosition, hadWhiteSpaceOnStart);
	}
	
	/**
	 * An empty or null text gives an empty SpannableString. An upToPosition of -1 scans the whole
	 * text. Otherwise the first match ending after it stops the scan, even if later matches would
	 * fit.
	 */
	public SpannableString replaceEmoticonsWithImages(Context context, String text, float dimension, int upToPosition, boolean hadWhiteSpaceOnStart) {
		if(!TextUtils.isEmpty(text)) {
		    SpannableString spannableString = new SpannableString(text);
		    Resources res = context.getResources();
		    int textFrom = 0;
			boolean foundSmile = true;
			// Cicle to check for more than one smile in the same text
			while (foundSmile) {

				// Check if in the string exist an emoji or smile
				TrieSearchResult<Emoticon> emoResult = expressionTrie.getFirstWordOccurrence(text, textFrom);
				if (emoResult.isFound() && (upToPosition == -1 || emoResult.getEndIndex() <= upToPosition)) {
					// Advances past the match before the delimiter checks, so a rejected or
					// skipped match cannot be found again and the loop always ends.
					textFrom = emoResult.getEndIndex();
					Emoticon emoticon = emoResult.getAttachment();

					// Smiles that are not emojis must be delimited by spaces or by the string bounds
					if (emoticon.isEmoji() || ((emoResult.getStartIndex() == 0 || text.charAt(emoResult.getStartIndex() - 1) == ' ')
							&& (emoResult.getEndIndex() == text.length() || text.charAt(emoResult.getEndIndex()) == ' '))) {
						// When hadWhiteSpaceOnStart is set, a non-emoji smile at the very end of
						// the text is left as text. Emoji are never skipped here.
						if (!emoticon.isEmoji() && hadWhiteSpaceOnStart && emoResult.getEndIndex() ==text.length()) {
							continue;
						}
						Drawable drawSmile = res.getDrawable(emoticon.getResourceId());
						// Images are square, with the pixel size truncated to an int.
						drawSmile.setBounds(0, 0, (int)dimension, (int)dimension);

						if(emoResult.getAttachment().isEmoji()) {
							// Emoji adjust
							PaddingImageSpan paddingImageSpan = new PaddingImageSpan(drawSmile, ImageSpan.ALIGN_BOTTOM);
							paddingImageSpan.setSidePadding((int) context.getResources().getDimension(R.dimen.emoji_side_padding));
							spannableString.setSpan(paddingImageSpan, emoResult.getStartIndex(), emoResult.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							ImageSpan span = new ImageSpan(drawSmile, ImageSpan.ALIGN_BOTTOM);
							spannableString.setSpan(span, emoResult.getStartIndex(), emoResult.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

					}
				} else {
				   foundSmile = false;
				}
		    }
		    return spannableString;
	    } else {
	    	return new SpannableString("");
	    }
	}
	
	/**
	 * dimension is a dimension resource id. Returns false only when the count of spans with that
	 * pixel width equals the count of smiles in text, and the smiles found in editable are the
	 * same emoticons in the same order.
	 */
	public boolean hasSmilesChanged(Context context, String text, Editable editable, int dimension) {
    	// Check if exists the same number of smiles that already exist and that are being typed
    	ArrayList<Emoticon> strEmotList = new ArrayList<>();
    	ArrayList<Emoticon> edEmotList = new ArrayList<>();
    	
    	int textFrom = 0;
    	TrieSearchResult<Emoticon> strsearchResult;
    	while((strsearchResult = expressionTrie.getFirstWordOccurrence(text, textFrom)).isFound()) {
			textFrom = strsearchResult.getEndIndex();
			// && binds tighter than ||, so emoji always count, and non-emoji count only when
			// bounded by spaces or the text ends on both sides.
			if (strsearchResult.getAttachment().isEmoji() || 
					(text.length() == strsearchResult.getEndIndex() || (text.length() > strsearchResult.getEndIndex() && text.charAt(strsearchResult.getEndIndex()) == ' '))
					&& (strsearchResult.getStartIndex() == 0 || text.charAt(strsearchResult.getStartIndex() - 1) == ' ')) {
				strEmotList.add(strsearchResult.getAttachment());
			}
        }
    	
    	// Check the already added images to the Editable
		ImageSpan[] imgList = editable.getSpans(0, editable.length(), ImageSpan.class);
		int fvalEmoticons = 0;
		int valEmoticons = (int)context.getResources().getDimension(dimension);
		
		// Calculate the ones that have the same size has the smile string
		for (ImageSpan imageSpan : imgList) {
			// Check the size of the image and look if it has the same size has the text smile
			if (imageSpan.getDrawable().getBounds().width() == valEmoticons) {
				fvalEmoticons++;
			}
		}

		if (strEmotList.size() == fvalEmoticons) {
			int edFrom = 0;
			TrieSearchResult<Emoticon> edsearchResult;
			while ((edsearchResult = expressionTrie.getFirstWordOccurrence(editable.toString(), edFrom)).isFound()) {
				edFrom = edsearchResult.getEndIndex();
				if (edsearchResult.getAttachment().isEmoji() || 
						(editable.length() == edsearchResult.getEndIndex() || (editable.length() > edsearchResult.getEndIndex() && editable.charAt(edsearchResult.getEndIndex()) == ' '))
						&& (edsearchResult.getStartIndex() == 0 || editable.charAt(edsearchResult.getStartIndex() - 1) == ' ')) {
					edEmotList.add(edsearchResult.getAttachment());
				}
			}
			if (strEmotList.size() == edEmotList.size()) {
				for (int x = 0; x < strEmotList.size(); x++) {
					if (!strEmotList.get(x).equals(edEmotList.get(x))) {
						return true;
					}
				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Compares the count of delimited smiles with the count of all ImageSpans in the field. Any
	 * mismatch, including extra spans, returns true.
	 */
	public boolean isEmoticonSpanMissing(EditText editText, String text) {
    	// Check if exists the same number of smiles that already exist and that are being typed

    	int countEmotElems = 0;
    	int textFrom = 0;
    	TrieSearchResult<Emoticon> textSearchResult;
    	while ((textSearchResult = expressionTrie.getFirstWordOccurrence(text, textFrom)).isFound()) {
			textFrom = textSearchResult.getEndIndex();
			if (textSearchResult.getAttachment().isEmoji() ||
					(text.length() == textSearchResult.getEndIndex() || (text.length() > textSearchResult.getEndIndex() && text.charAt(textSearchResult.getEndIndex()) == ' '))
					&& (textSearchResult.getStartIndex() == 0 || text.charAt(textSearchResult.getStartIndex() - 1) == ' ')) {
				countEmotElems++;
			}
        }

		return countEmotElems != editText.getText().getSpans(0, editText.getText().toString().length(), ImageSpan.class).length;
	}
	
	/**
	 * Replaces the emoticons of the current text with images when forced or when the
	 * smiles of the old text differ from the ones of the given editable.
	 * @param context
	 * @param oldText - String compared with the editable
	 * @param currentText - String whose emoticons are replaced
	 * @param chatAdapterData - Editable holding the displayed content
	 * @param emoticonSize - dimension resource of the emoticon size
	 * @param force - boolean that tells if it must force the update or not
	 * @param hadWhiteSpaceOnStart - boolean that skips non-emoji smiles at the end of the text
	 * @return {@link SpannableString} with the updated content
	 * or <b>null</b> if nothing changed
	 */
	public SpannableString replaceEmoticonsWithImagesOnText(Context context, String oldText, String currentText, Editable chatAdapterData, int emoticonSize, boolean force, boolean hadWhiteSpaceOnStart) {
		// Stays null when not forced and no smile changed, so callers must handle null.
		SpannableString newContent = null;
		if(force || hasSmilesChanged(context, oldText, chatAdapterData, emoticonSize)) {
			newContent = replaceEmoticonsWithImages(context, currentText, emoticonSize, hadWhiteSpaceOnStart);
		}
		return newContent;
	} 
	
	/**
	 * Returns the emoticons grid
	 * 
	 * @return the emoticons grid
	 */
	public List<List<Emoticon>> getEmoticonMatrix() {
		// The getters return the live collections, so callers share them with the manager.
		return emoticonMatrix;
	}
	
	/**
	 * Returns the recent emoticons
	 * 
	 * @return the recent emoticons
	 */
	public LruCache<String, Emoticon> getRecentEmoticons() {
		return recentEmoticons;
	}
	
	/**
	 * Returns the tab indicators
	 * 
	 * @return the tab indicators
	 */
	public List<IconTabIndicator> getEmoticonsTab() {
		return tabIndicators;
	}
	
	/**
	 * Records every match, without any delimiter check. addRecent skips hidden ones.
	 */
	public void updateListOfRecentEmoticons(String text) {
		int from = 0;
		TrieSearchResult<Emoticon> textSearchResult;
		while ((textSearchResult = expressionTrie.getFirstWordOccurrence(text, from)).isFound()) {
			from = textSearchResult.getEndIndex();
			addRecent(textSearchResult.getAttachment());
		}
	}
	
	/**
	 * Used after the field text shrinks. If the deletion hit an emoticon that is shown as an
	 * image, this removes the whole emoticon instead of leaving a partial expression.
	 * _deletingEmoticon.value holds the deleted position on entry and, after a removal, the start
	 * of the removed emoticon.
	 */
	public static String fixEmoticonString(Context _c,
			final EditText _inputMessageEditText, String _oldExpreTxt,
			String _trimmedText, int _concatenationStartSelection, int _concatenationEndSelection, IntHolder _deletingEmoticon) {
		// --------------------------- Backspace to delete smile ---------------------
		// Check if it's a backspace key to delete a smile
		String originalStr = _trimmedText;
		if (!TextUtils.isEmpty(_oldExpreTxt) && !TextUtils.isEmpty(_trimmedText)) {
			if (_trimmedText.length() < _oldExpreTxt.length() && !_trimmedText.equals(_oldExpreTxt)) {
				int endIndex = _deletingEmoticon.value + 1;
				// The search window covers at most the 8 characters ending at the deleted
				// position, clamped to the text start. A concatenation selection replaces either
				// bound.
				int startIndex = endIndex - 8;
				if (startIndex <= 0) {
					startIndex = 0;
				}
				if (_concatenationStartSelection != -1) {
					startIndex = _concatenationStartSelection;
				}
				if (_concatenationEndSelection != -1 && _concatenationEndSelection > endIndex) {
					endIndex = _concatenationEndSelection;
				}
				if (startIndex < 0)
					startIndex = 0;
				if (endIndex > _oldExpreTxt.length())
					endIndex = _oldExpreTxt.length();
				TrieSearchResult<Emoticon> trieResult = null;
				boolean hasWhiteSpace = false;
				if (startIndex <= endIndex) {
					// If the deleted character was the space that followed a non-emoji smile, the
					// smile is searched for without that space. In that case only its span is
					// dropped and the text is kept.
					if (_oldExpreTxt.charAt(endIndex - 1) == ' ' && (endIndex - 1 >= _trimmedText.length() || _trimmedText.charAt(endIndex - 1) != ' ')
							&& (trieResult = EmoticonsManager.getInstance().findLastEmoticonPosition(_oldExpreTxt.substring(startIndex, endIndex - 1))) != null
							&& !trieResult.getAttachment().isEmoji()) {
						hasWhiteSpace = true;
					} else {
						// findLastEmoticonPosition only matches an emoticon that ends exactly at
						// the window end, meaning right at the deletion.
						trieResult = EmoticonsManager.getInstance().findLastEmoticonPosition(_oldExpreTxt.substring(startIndex, endIndex));
					}
				}
				if (trieResult != null) {
					// Delete the ImageSpan if it exists a replaced smile
					startIndex = startIndex + trieResult.getStartIndex();
					// Equals the match end plus the window start. Example: window start 3 and a
					// match at 2..4 inside the window give the range 5..7 in _oldExpreTxt.
					endIndex = (endIndex - (endIndex - trieResult.getEndIndex())) - trieResult.getStartIndex() + startIndex;
					if (endIndex > _oldExpreTxt.length()) {
						endIndex = _oldExpreTxt.length();
					}
					// The text is only spliced when an ImageSpan covers the emoticon, or when no
					// field is given.
					if (_inputMessageEditText == null || _inputMessageEditText.getText() == null || _inputMessageEditText.getText().getSpans(startIndex, endIndex, ImageSpan.class).length != 0) {
						if (hasWhiteSpace) {
							ImageSpan[] imgSpan = null;
							if(_inputMessageEditText != null && _inputMessageEditText.getText() != null) {
								imgSpan = _inputMessageEditText.getText().getSpans(startIndex, _trimmedText.length(), ImageSpan.class);
							}
							if (imgSpan != null && imgSpan.length > 0) {
								_inputMessageEditText.getText().removeSpan(imgSpan[0]);
							}
						} else {
							byte[] frontPart = _oldExpreTxt.substring(0, startIndex).getBytes();
							byte[] backPart = _oldExpreTxt.substring(endIndex, _oldExpreTxt.length()).getBytes();
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream(frontPart.length + backPart.length);
							outputStream.write(frontPart, 0, frontPart.length);
							outputStream.write(backPart, 0, backPart.length);
							byte[] newArray = outputStream.toByteArray();
							if (newArray.length == 0) {
								// An empty result resets the position to 0.
								_deletingEmoticon.value = 0;
								originalStr = "";
							} else {
								originalStr = new String(outputStream.toByteArray());
								_deletingEmoticon.value = startIndex;
							}
						}
					}
				}
			}
		}
		return originalStr;
	}
}
