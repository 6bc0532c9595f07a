/*
 * Formats contact display names into styled SpannableStrings for TextViews.
 * setContactNameWithDoubleStyle applies a medium text appearance to the word the list is sorted
 * by. It finds that word by locating the first word of the comma-stripped sorted name inside the
 * display name. highlightContactNameWithDoubleStyle rebuilds the name word by word through
 * getHighlightedString. That method adds a background colour where query words match, ignoring
 * case and accents, and the medium style on the word equal to the sorting word.
 */
package com.ixvoza.callplus.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.strings.RegexUtils;

import java.util.LinkedList;
import java.util.Locale;

public abstract class StringUtils {

	private static final String LOGTAG = StringUtils.class.getName();

	/**
	 * Matches one or more whitespace characters, so a run of spaces counts as a single separator.
	 */
	private static final String SPACES_REGEX = "\\s+";
	private static final String COMMA_REGEX = ",";

	/**
	 * Literal replacement of every occurrence via String.replace; the search text is not treated
	 * as a regex, so the comma constant can be passed here as plain text.
	 */
	public static final String replace(final String subject, final String replace, final String replacement) {
		return subject.replace(replace, replacement);
	}

	public static final String replaceAllSpaces(final String subject, final String replace) {
		return RegexUtils.replaceAll(SPACES_REGEX, subject, replace);
	}

	public static final String replaceAllCommas(final String subject, final String replace) {
		return RegexUtils.replaceAll(COMMA_REGEX, subject, replace);
    }

	public static final String[] splitSpaces(final CharSequence subject) {
		return RegexUtils.split(SPACES_REGEX, subject);
	}

	public static final String[] splitCommas(final CharSequence subject) {
		return RegexUtils.split(COMMA_REGEX, subject);
	}

	private static final String getFirstWord(final String subject) {
		return RegexUtils.getFirstMatch(SPACES_REGEX, subject);
	}

	/**
	 * Returns the sorting word: commas are removed first, so "Smith, John" becomes "Smith John"
	 * before getFirstWord runs; a null or empty input is returned as is.
	 */
	private static String getWordSorting(final String displayNameSorted) {

		final String result;

		if (!TextUtils.isEmpty(displayNameSorted)) {
			final String displayNameSortedWithoutComma = replace(displayNameSorted, COMMA_REGEX, "");
			result = getFirstWord(displayNameSortedWithoutComma);
		} else {
			result = displayNameSorted;
		}
		return result;
	}

	/**
	 * Styles the name, sets it on the TextView and returns it; when displayName is null or empty,
	 * nothing is set and null is returned. Each styling path covers a single range with the medium
	 * text appearance.
	 */
	public static SpannableString setContactNameWithDoubleStyle(final Context context, final String displayName,
			final String displayNameSorted, final TextView textView) {
		SpannableString result = null;

		if (!TextUtils.isEmpty(displayName)) {
			result = new SpannableString(displayName);
			final String[] splittedDisplayName = splitSpaces(displayName);
			final boolean hasMoreThanOneSection = splittedDisplayName.length > 1;
			// A one-word name or a missing sorted name leaves nothing to compare, so the first
			// word is styled.
			if (!hasMoreThanOneSection || TextUtils.isEmpty(displayNameSorted)) {
				result.setSpan(new TextAppearanceSpan(context, R.style.C_roboto_medium), 0, splittedDisplayName[0].length(), 0);
			} else {

				final String displayNameSortedWithoutComma = replace(displayNameSorted, COMMA_REGEX, "");
				final String[] splittedDisplayNameSorted = splitSpaces(displayNameSortedWithoutComma);
				if (splittedDisplayNameSorted != null && splittedDisplayNameSorted.length >= 1) {
					// Same leading word in both names: with sort option 0, style that word;
					// otherwise style up to the first comma if one sits after index 0, falling
					// back to the first word.
					if (splittedDisplayName[0].equals(splittedDisplayNameSorted[0])) {
						if (ICPlusInitImpl.getDisplayOptionsSortBy() == 0) {
							result.setSpan(new TextAppearanceSpan(context, R.style.C_roboto_medium), 0, splittedDisplayName[0].length(),
									0);
						} else {
							final int startIndex = displayName.indexOf(',');
							result.setSpan(new TextAppearanceSpan(context, R.style.C_roboto_medium), 0, (startIndex > 0) ? startIndex
									: splittedDisplayName[0].length(), 0);
						}
					} else {

						// Names in different orders: find where the sorted name's first word sits
						// in the display name. Example: display "John Smith" and sorted "Smith,
						// John" give tokens "Smith" and "John", startIndex 5 and endIndex 10, so
						// "Smith" is styled.
						final int startIndex = displayName.indexOf(splittedDisplayNameSorted[0]);
						Logger.d(LOGTAG, "words[0]" + splittedDisplayName[0] + " wordsSorted[0]: " + splittedDisplayNameSorted[0]
								+ " start: " + startIndex);

						// The sorted word does not occur in the display name, so the text is shown
						// without any style.
						if (startIndex == -1) {
							textView.setText(result);
							return result;
						}

						int endIndex = startIndex;

						if (ICPlusInitImpl.getDisplayOptionsSortBy() == 0) {
							endIndex += splittedDisplayNameSorted[0].length();
						} else {
							// Under the other sort option, the range runs to the next comma at or
							// after startIndex, or just over the word when no comma follows.
							final int lastComma = displayName.indexOf(',', endIndex);
							endIndex = lastComma > 0 ? lastComma : endIndex + splittedDisplayNameSorted[0].length();
						}
						result.setSpan(new TextAppearanceSpan(context, R.style.C_roboto_medium), startIndex, endIndex, 0);
					}
				} else {
					result.setSpan(new TextAppearanceSpan(context, R.style.C_roboto_medium), 0, splittedDisplayName[0].length(), 0);
				}
			}
			textView.setText(result);
		}

		return result;
	}

	/**
	 * Sets the TextView only when a non-empty result is built, so an empty name leaves the view's
	 * previous text in place.
	 */
	public static void highlightContactNameWithDoubleStyle(final Context context, final CharSequence displayName,
			final String displayNameSorted, final String searchQuery, final TextView textView, final Cursor cursor) {

		if (!TextUtils.isEmpty(displayName)) {
			final String wordSorting = getWordSorting(displayNameSorted);

			final CharSequence highlightedDisplayName = getHighlightDisplayName(context, displayName, searchQuery, cursor, wordSorting);

			if (!TextUtils.isEmpty(highlightedDisplayName)) {
				textView.setText(highlightedDisplayName);
			}
		}
	}

	/**
	 * Needs a cursor positioned on a row that has the six search_name_number columns; their values
	 * only set the size of the key array that caps the loop.
	 */
	private static CharSequence getHighlightDisplayName(final Context context, final CharSequence displayName, final String searchQuery,
			final Cursor cursor, final String wordSorting) {

		Logger.d(LOGTAG, "getting highlighted name for user [" + displayName + "]. Search term[" + searchQuery + "]. Word sorting:[" + wordSorting + "]");

		CharSequence highlightedDisplayName = "";

		if (displayName != null) {
			final String[] splittedDisplayName = splitSpaces(displayName);
			final String[] searchKeys = { 
					cursor.getString(cursor.getColumnIndex("search_name_number1")), 
					cursor.getString(cursor.getColumnIndex("search_name_number2")), 
					cursor.getString(cursor.getColumnIndex("search_name_number3")), 
					cursor.getString(cursor.getColumnIndex("search_name_number4")), 
					cursor.getString(cursor.getColumnIndex("search_name_number5")), 
					cursor.getString(cursor.getColumnIndex("search_name_numberlast"))};

			// The last word is styled first and always appended at the end, after the leading
			// words.
			final CharSequence hightlightedSurfaceName = getHighlightedString(context, splittedDisplayName[splittedDisplayName.length - 1],
					searchQuery, wordSorting);

			
			// Caps the leading words at five (six keys minus one). Example: an eight-word name
			// keeps words 0 to 4 then word 7, dropping words 5 and 6; a one-word name gives 0, so
			// the result is just that word.
			final int maxLoopedArgs = Math.min(splittedDisplayName.length - 1, searchKeys.length - 1);

			for (int i = 0; i < maxLoopedArgs; ++i) {
				final CharSequence highlighted = getHighlightedString(context, splittedDisplayName[i], searchQuery, wordSorting);
				// Words are rejoined with single spaces, so the original spacing is not kept.
				highlightedDisplayName = TextUtils.concat(highlightedDisplayName, i == 0 ? "" : " ", highlighted);
			}

			highlightedDisplayName = TextUtils.concat(highlightedDisplayName, TextUtils.isEmpty(highlightedDisplayName) ? "" : " ",
					hightlightedSurfaceName);

		}
		return highlightedDisplayName;
	}

	/**
	 * Splits the query on whitespace. Each non-empty word is lowercased with the default locale
	 * and searched for in the lowercased name after accents are removed from both.
	 */
	public static CharSequence getHighlightedString(final Context context, final String displayName, final String searchQuery,
			final String wordSorting) {

		final String[] words = TextUtils.isEmpty(searchQuery) ? null : splitSpaces(searchQuery);

		LinkedList<Pair<Integer, Integer>> highlightedSections = null;

		if (words != null && words.length > 0 && displayName != null) {
			highlightedSections = new LinkedList<Pair<Integer, Integer>>();

			for (final String word : words) {
				if (!TextUtils.isEmpty(word)) {
					final String locWord = word.toLowerCase(Locale.getDefault());
					final String locString = displayName.toLowerCase(Locale.getDefault());
					final int index = getIndexOfNormalizedString(locWord, locString);
					boolean split = false;
					// With several query words, only prefix matches count; a single word may match
					// anywhere. Example: query "jo sm" on "John" highlights 0 to 2, while query
					// "oh" highlights 1 to 3.
					if (words.length > 1) {
						split = (index == 0);
					} else {
						split = (index >= 0);
					}

					if (split) {
						// Stores the start and the length; the span end is computed when the span
						// is applied below.
						highlightedSections.add(new Pair<Integer, Integer>(index, locWord.length()));
					}
				}
			}
		}

		final SpannableString str = new SpannableString(displayName);

		// The whole token gets the medium style only when it equals the sorting word exactly.
		if (!TextUtils.isEmpty(wordSorting) && wordSorting.equals(displayName)) {
			str.setSpan(new TextAppearanceSpan(context, R.style.C_roboto_medium), 0, displayName.length(), 0);
		}

		if (highlightedSections != null && !highlightedSections.isEmpty()) {
			for (final Pair<Integer, Integer> pair : highlightedSections) {
				final BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(context.getResources().getColor(
						R.color.c_highlighted_text_bg));
				str.setSpan(backgroundColorSpan, pair.first, pair.first + pair.second, 0);
			}
		}

		return str;
	}

	/**
	 * Strips accents from both strings before indexOf, returning -1 when the word is absent.
	 */
	private static int getIndexOfNormalizedString(final String word, final String string) {
		final String locString = Utility.removeAccentsAndDiacritics(string);
		final String locWord = Utility.removeAccentsAndDiacritics(word);
		return locString.indexOf(locWord);
	}

}
