package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult.ContactSearchStatus;
import com.ixvoza.common_library.contacts.entities.IContactPoint;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.ChatInfoProvider;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ContactSearchPreviewAdapter.ContactSearchEntry;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.InternalContactManager;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameField;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder;
import com.calmetra.wmc.contacts.b.ChatDisplayNameComparator;
import com.calmetra.wmc.contacts.b.ChatNameComparator;
import com.calmetra.wmc.contacts.b.FirstNameSortComparator;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.contacts.b.SurnameSortComparator;
import com.calmetra.wmc.emoticons.EmoticonsManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contacts Utilities
 */
public class ContactUtils
{
	/**
	 * The T9 mapping
	 */
	private static Map<Character, String> t9Mapping;

	/**
	 * Matches keypad-digit input, first against the contact's numbers and then against the display
	 * name. Digits 2-9 stand for their letter groups. Returns MATCH_NUMBER, MATCH_NAME, NO_MATCH,
	 * or NO_CRITERIA for null or empty text, and never null.
	 */
	public static ContactSearchResult searchT9(String searchText, Contact contact)
	{
		ContactSearchResult result = null;
		String displayName;

		if (!TextUtils.isEmpty(searchText))
		{
			// The mapping is built on the first non-empty search and then reused. Characters with
			// no entry, including 0 and 1, are matched as themselves.
			if (t9Mapping == null)
			{
				t9Mapping = new HashMap<>();
				t9Mapping.put('2', "[2abc]");
				t9Mapping.put('3', "[3def]");
				t9Mapping.put('4', "[4ghi]");
				t9Mapping.put('5', "[5jkl]");
				t9Mapping.put('6', "[6mno]");
				t9Mapping.put('7', "[7pqrs]");
				t9Mapping.put('8', "[8tuv]");
				t9Mapping.put('9', "[9wxyz]");
			}

			// The whole input is quoted and matched as a literal substring of any normalized
			// number. A number hit returns at once and skips the name check.
			Pattern simpleNumberPattern = Pattern.compile(Pattern.quote(AsciiUtils.allCharsToAscii(searchText)), Pattern.CASE_INSENSITIVE);
			for (IContactPoint number : contact.getNumbers())
			{
				Matcher m = simpleNumberPattern.matcher(number.getNormalizedValue());
				if (m.find())
				{
					result = new ContactSearchResult(ContactSearchStatus.MATCH_NUMBER, number.getNormalizedValue(), contact);
					return result;
				}
			}

			String[] searchCriteria;
			// Exactly two digits are split into two terms, so each digit must begin its own word.
			// For example, "23" matches "Ann Derek" but not "Adam". Other input is split only on
			// spaces.
			if (searchText.length() == 2 && Character.isDigit(searchText.charAt(0)) && Character.isDigit(searchText.charAt(1)))
			{
				searchCriteria = new String[2];
				searchCriteria[0] = searchText.charAt(0) + "";
				searchCriteria[1] = searchText.charAt(1) + "";
			}
			else
			{
				searchCriteria = searchText.split(" ");
			}

			for (String criteria : searchCriteria)
			{
				// Each term is anchored to a word start and its characters are concatenated. For
				// example, "26" becomes \b[2abc][6mno], which matches "Bob" or "Anna".
				String preg = "\\b";
				Pattern p;
				Matcher m;

				for (char c : criteria.toCharArray())
				{
					String getOnNumber = t9Mapping.get(c);
					if (getOnNumber == null)
					{
						getOnNumber = Pattern.quote(c + "");
					}

					preg += getOnNumber;
				}

				p = Pattern.compile(preg, Pattern.CASE_INSENSITIVE);
				displayName = contact.getDisplayName();
				m = p.matcher(displayName);
				// Every term must match. The first match creates the result and later ones extend
				// its snippet. A single failing term discards it, which yields NO_MATCH.
				if (m.find())
				{
					if (result == null)
					{
						result = new ContactSearchResult(ContactSearchStatus.MATCH_NAME, displayName, contact);
					}
					result.updateSnippet(m);
				}
				else
				{
					result = null;
					break;
				}
			}

			if (result == null)
			{
				result = new ContactSearchResult(ContactSearchStatus.NO_MATCH, contact);
			}
		}
		else
		{
			result = new ContactSearchResult(ContactSearchStatus.NO_CRITERIA, contact);
		}

		return result;
	}

	/**
	 * Search for a contact.
	 *
	 * @param criteria the search criteria
	 * @param contact  the contact data
	 *
	 * @return the result with the criteria that matched (if any) and the contact matched
	 */
	public static ContactSearchResult search(String criteria, final Contact contact)
	{
		ContactSearchResult result = null;

		// Null or empty criteria give NO_CRITERIA. The result is never null.
		if (!TextUtils.isEmpty(criteria))
		{
			// When the criteria form a valid number, a failed plain-name match falls through to
			// the number search instead of the ASCII and accent-free name passes.
			boolean matchNumber = PhoneNumberUtils.isValidNumber(criteria);

			String displayName;
			Matcher m;
			int matchNumberCount = 0;

			// List with name and number already checked
			List<String> alreadyCheckedNames = new ArrayList<>();

			// Require that for each word in search criteria there is a word in contact that begins with it
			String[] criterias = criteria.split(" ");
			Pattern p;

			// Check without any modification in contact
			displayName = contact.getDisplayName();
			// Every space-separated word must occur in the display name, and at least one
			// occurrence must start a word. For example, "jo sm" matches "John Smith", while "oh"
			// alone does not.
			for (String searchValue : criterias)
			{
				p = Pattern.compile(Pattern.quote(searchValue), Pattern.CASE_INSENSITIVE);
				m = p.matcher(displayName);
				// m.find() positions m on the first occurrence for the snippet. A fresh matcher is
				// passed because hasWordStartMatch consumes every find of the matcher it gets.
				if (m.find() && hasWordStartMatch(p.matcher(displayName), displayName))
				{
					if (result == null)
					{
						result = new ContactSearchResult(ContactSearchStatus.MATCH_NAME, displayName, contact);
					}
					result.updateSnippet(m);
					matchNumberCount++;
				}
				else
				{
					result = null;
					break;
				}
			}
			alreadyCheckedNames.add(displayName);

			if (result == null || matchNumberCount != criterias.length)
			{
				if (!matchNumber)
				{
					// Check with ALL characters to ASCII applied to contact
					displayName = AsciiUtils.allCharsToAscii(contact.getDisplayName());
					int matchAllToAsciiNumberCount = 0;
					for (String searchValue : criterias)
					{
						// A pass is skipped if its transformed name equals one already tried. Its
						// count then stays 0, so the next pass or NO_MATCH follows.
						if (alreadyCheckedNames.contains(displayName))
						{
							break;
						}

						p = Pattern.compile(Pattern.quote(AsciiUtils.allCharsToAscii(searchValue)), Pattern.CASE_INSENSITIVE);
						m = p.matcher(displayName);
						if (m.find() && hasWordStartMatch(p.matcher(displayName), displayName))
						{
							if (result == null)
							{
								result = new ContactSearchResult(ContactSearchStatus.MATCH_NAME, displayName, contact);
							}
							result.updateSnippet(m);
							matchAllToAsciiNumberCount++;
						}
						else
						{
							result = null;
							break;
						}
					}
					alreadyCheckedNames.add(displayName);

					if (result == null || matchAllToAsciiNumberCount != criterias.length)
					{
						// Check without accents
						displayName = Normalizer.normalize(contact.getDisplayName(), Normalizer.Form.NFD)
							.replaceAll("[^\\p{ASCII}]", "");
						int noAccentsMatchNumberCount = 0;
						for (String searchValue : criterias)
						{
							if (alreadyCheckedNames.contains(displayName))
							{
								break;
							}

							p = Pattern.compile(Pattern.quote(AsciiUtils.allCharsToAscii(searchValue)), Pattern.CASE_INSENSITIVE);
							m = p.matcher(displayName);
							if (m.find() && hasWordStartMatch(p.matcher(displayName), displayName))
							{
								if (result == null)
								{
									result = new ContactSearchResult(ContactSearchStatus.MATCH_NAME, displayName, contact);
								}
								result.updateSnippet(m);
								noAccentsMatchNumberCount++;
							}
							else
							{
								result = null;
								break;
							}
						}
						alreadyCheckedNames.add(displayName);

						if (result == null || noAccentsMatchNumberCount != criterias.length)
						{
							// Nothing matched
							result = new ContactSearchResult(ContactSearchStatus.NO_MATCH, contact);
						}
					}
				}
				else
				{
					// Match Number
					criteria = AsciiUtils.allCharsToAscii(criteria);
					p = Pattern.compile(Pattern.quote(criteria), Pattern.CASE_INSENSITIVE);
					for (IContactPoint contactNumber : contact.getNumbers())
					{
						m = p.matcher(contactNumber.getNormalizedValue());
						if (m.find())
						{
							result = new ContactSearchResult(ContactSearchStatus.MATCH_NUMBER,
								contactNumber.getNormalizedValue(), contact);
							break;
						}
					}

					if (result == null)
					{
						// Nothing matched
						result = new ContactSearchResult(ContactSearchStatus.NO_MATCH, contact);
					}
				}
			}
		}
		else
		{
			result = new ContactSearchResult(ContactSearchStatus.NO_CRITERIA, contact);
		}

		return result;
	}

	/**
	 * Get the contacts comparator according to the contacts sort mode
	 *
	 * @param context the application context
	 *
	 * @return the contacts comparator according to the contacts sort mode
	 */
	public static Comparator<ListItem> getComparator(final Context context)
	{
		// A null context yields a null comparator, which callers must handle.
		if (context == null)
		{
			return null;
		}

		// Get contact name field for sorting
		ContactNameField mode = PreferencesHelper.getContactsSortMode(context);

		return getComparator(mode);
	}

	/**
	 * Get the contacts comparator according to the sorting mode
	 *
	 * @param sortBy the sorting mode
	 *
	 * @return the contacts comparator according to the sort by field
	 */
	public static Comparator<ListItem> getComparator(final ContactNameField sortBy)
	{
		Comparator<ListItem> comparator = null;

		// A null sortBy throws NullPointerException in the switch. Values other than FIRST_NAME
		// and SURNAME return null.
		switch (sortBy)
		{
			case FIRST_NAME:
			{
				comparator = new FirstNameSortComparator();
				break;
			}

			case SURNAME:
			{
				comparator = new SurnameSortComparator();
				break;
			}
		}

		return comparator;
	}

	/**
	 * Get the contact references comparator according to the sort mode
	 *
	 * @param context the application context
	 *
	 * @return the comparator according to the sort mode
	 */
	public static Comparator<ContactSearchEntry> getContactRefComparator(final Context context)
	{
		if (context == null)
		{
			return null;
		}
		ContactNameField mode = PreferencesHelper.getContactsSortMode(context);
		return getSortedContactRefComparator(mode);
	}

	/**
	 * Get the contact references comparator according to the sort by field
	 *
	 * @param sortBy the field to sort by
	 *
	 * @return the comparator according to the sort by field
	 */
	private static Comparator<ContactSearchEntry> getSortedContactRefComparator(final ContactNameField sortBy)
	{
		Comparator<ContactSearchEntry> comparator = null;
		switch (sortBy)
		{
			case FIRST_NAME:
			{
				comparator = new ChatNameComparator();
				break;
			}

			case SURNAME:
			{
				comparator = new ChatDisplayNameComparator();
				break;
			}
		}
		return comparator;
	}

	/**
	 * Highlight all text that matches the given query
	 *
	 * @param query the query to highlight in the text
	 * @param text  the text with possible matches for the query
	 * @param color highlight color
	 *
	 * @return Spannable updated with highlight in the matching parts
	 */
	public static CharSequence highlightMatchingText(final String query, final String text, final int color)
	{
		return highlightMatchingText(query, "", text, color);
	}

	/**
	 * Highlight all text that matches the given query inside questions words
	 *
	 * @param query          the query to highlight in the text
	 * @param previousSearch the previous entered query to highlight in the text
	 * @param text           the text with possible matches for the query to previousSearch
	 * @param color          highlight color
	 *
	 * @return Spannable updated with highlight in the matching parts
	 */
	public static CharSequence highlightMatchingText(final String query, final String previousSearch, final String text, final int color)
	{
		// Empty text returns the query unchanged and unstyled.
		CharSequence result = query;
		if (!TextUtils.isEmpty(text))
		{
			boolean validSearch = true;

			// With a previous search, highlighting happens only if every text word begins some
			// word of that search. Otherwise the query comes back unstyled.
			if (!TextUtils.isEmpty(previousSearch))
			{
				// Verify if the previous search contain all words of contact name
				validSearch = allWordsMatchPrefix(previousSearch, text);
			}

			if (validSearch)
			{
				// Highlight only if previousSearch contain all words of contact name
				String contactNameNoAccents = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
				SpannableStringBuilder converted = new SpannableStringBuilder();
				String[] textSplit = contactNameNoAccents.split(" ");
				String[] querySplit = query.split(" ");

				// Handle query split for each word in texts
				for (int i = 0; i < querySplit.length; i++)
				{
					String entry = querySplit[i];
					String entryNoAccents = Normalizer.normalize(entry, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

					// Handle splitting, for each letter in entry
					SpannableString spannable = EmoticonsManager.getInstance().replaceEmoticonsWithImages(AppContextHolder.getContext(), entry,R.dimen.emoticon_default, false);
					SpannableStringBuilder builder = new SpannableStringBuilder(spannable);

					// Add the empty space to sum each position
					int spaceOffset = 0;
					if (i > 0)
					{
						builder = new SpannableStringBuilder(" ").append(spannable);
						spaceOffset = 1;
					}

					// Handle query split for each word to show the highlight
					for (String aTextSplit : textSplit)
					{
						Pattern word = Pattern.compile(Pattern.quote(aTextSplit), Pattern.CASE_INSENSITIVE);

						Matcher matcher = word.matcher(entryNoAccents);
						if (matcher.find())
						{
							// end() != 0 rules out empty text words, which come from consecutive
							// spaces and match at 0 with zero length.
							if (matcher.start() == 0 && matcher.end() != 0)
							{
								builder.setSpan(new ForegroundColorSpan(color), matcher.start() + spaceOffset, matcher.end() + spaceOffset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
								break;
							}
						}
					}
					converted.append(builder);
				}

				// An empty query appends nothing, so the original query is returned.
				if (converted.length() != 0)
				{
					result = converted;
				}
			}
		}

		return result;
	}

	/**
	 * Verify if all query matches at the start of any word on text(contact name)
	 *
	 * @param query Entered query
	 * @param text  Contact name, if exists
	 *
	 * @return True if the query matches at beginning of words on contact name or False otherwise
	 */
	private static boolean allWordsMatchPrefix(final String query, final String text)
	{
		// Returns true only when every word of text, ignoring case and accents, is a prefix of
		// some query word. For example, query "jo smi" with text "Jo Sm" gives true, and with text
		// "John" gives false.
		String contactNameNoAccents = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		String[] textSplit = contactNameNoAccents.split(" ");
		String[] querySplit = query.split(" ");

		// Word positions to compare
		List<Integer> wordsToCompare = new ArrayList<>();
		// This holds the indices of text words not yet matched by any query word.
		for (int i = 0; i < textSplit.length; i++)
		{
			wordsToCompare.add(i);
		}

		// Handle query split for each word in texts
		for (String charQuery : querySplit)
		{
			String queryNoAccents = Normalizer.normalize(charQuery, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

			// Handle query split for each word to show the highlight
			for (int letterPosition = 0; letterPosition < textSplit.length; letterPosition++)
			{
				String aTextSplit = textSplit[letterPosition];
				Pattern word = Pattern.compile(Pattern.quote(aTextSplit), Pattern.CASE_INSENSITIVE);
				Matcher matcher = word.matcher(queryNoAccents);
				if (matcher.find())
				{
					if (matcher.start() == 0 && matcher.end() != 0)
					{
						// This removes by value. Passing a bare int would call remove(int index)
						// and drop the wrong position.
						wordsToCompare.remove(Integer.valueOf(letterPosition));
					}
				}
			}
		}

		return wordsToCompare.isEmpty();
	}

	/**
	 * Get cached contact
	 *
	 * @param contactNumber the contact number
	 */
	public static Contact getCachedContact(final String contactNumber)
	{
		Contact cachedContact = null;
		// Returns the first cached contact for the number, or null when there is none.
		List<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(contactNumber);
		if (contacts != null && contacts.size() > 0)
		{
			cachedContact = contacts.get(0);
		}
		return cachedContact;
	}

	/**
	 * Highlight number
	 *
	 * @param number            the contact number
	 * @param result            search result with criteria and status
	 * @param className         text to append at the end of the number
	 * @param foregroundSpanApp foreground span to apply
	 */
	public static CharSequence highlightnumber(IContactPoint number,
											   ContactSearchResult result, String className,
											   ForegroundColorSpan foregroundSpanApp)
	{
		// className is appended after the number, so highlight indices taken from the snippet
		// still fall inside the number.
		SpannableStringBuilder builder = new SpannableStringBuilder(className == null ? number.getNormalizedValue() : number.getNormalizedValue() + className);

		CharSequence textFinal = builder;
		// Highlight number if match number
		if (result.getMatchStatus().match() && result.getSnippet().contains("</b>") && result.getMatchStatus() ==
				ContactSearchResult.ContactSearchStatus.MATCH_NUMBER)
		{
			// Get index to highlight.
			String highlightContactSnippet = result.getSnippet();
			// startTag is the index of "<b>". endTag is the index of "</b>" once "<b>" is removed,
			// so both are positions in the untagged text. For example, "12<b>34</b>5" gives 2 and
			// 4, which highlights "34".
			int startTag = highlightContactSnippet.indexOf("<b>");
			int endTag = highlightContactSnippet.replace("<b>", "").indexOf("</b>");

			textFinal = applyHighlightSpan(builder, startTag, endTag, foregroundSpanApp);
		}

		return textFinal;
	}

	/**
	 * The span of the snippet
	 *
	 * @param startTag          starting tag of the snippet to be highlighted
	 * @param endTag            end tag of the snippet to be highlighted
	 * @param text              the text to be highlighted
	 * @param foregroundSpanApp the color to apply to the span
	 * @return the text with the span applied, or the original text if the range is invalid
	 */
	private static CharSequence applyHighlightSpan(CharSequence text, int startTag, int endTag, ForegroundColorSpan foregroundSpanApp)
	{
		// The span is applied only when the range ends after its start and within the text.
		// Otherwise the text is returned as given.
		if (endTag > 0 && endTag > startTag && text.length() >= endTag)
		{
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);

			spannable.setSpan(foregroundSpanApp, startTag, endTag, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			return spannable;
		}
		return text;
	}

	/**
	 * Load contact photo
	 *
	 * @param activity activity that will show contact photo
	 * @param contactId the contact id that we want to show photo
	 * @param contactPhotoView the view that will show contact photo
	 * @param contactURIDefault the uri to get contact to be used if contact is null
	 */
	public static void loadContactPhoto(final Activity activity, final long contactId, final ImageView contactPhotoView, final URI contactURIDefault)
	{
		loadContactPhoto(activity, contactId, contactPhotoView, -1, false, true, true, null, null, contactURIDefault);
	}

	/**
	 * Load contact photo
	 *
	 * @param activity          activity that will show contact photo
	 * @param contactId         the contact id that we want to show photo
	 * @param contactPhotoView  the view that will show contact photo
	 * @param placeholder       the placeholder resource used when the photo is a default one
	 * @param forceDownload     force contact photo re-download
	 * @param loadDetails       determines the contact entity should be fully loaded, including contact
	 *                          detailed info
	 * @param showHighQuality   apply the photo even if it is the same as oldAvatar
	 * @param oldAvatar         if passed, will compare with the new one to decide to setImageBitmap again
	 * @param runnableFinishing run this code after load contact photo
	 * @param contactURIDefault the uri to get contact to be used if there is no contact photo
	 */
	public static void loadContactPhoto(final Activity activity, final long contactId, final ImageView contactPhotoView,
										final int placeholder, final boolean forceDownload, final boolean loadDetails, final boolean showHighQuality,
										final Bitmap oldAvatar, final Runnable runnableFinishing, final URI contactURIDefault)
	{
		if (contactPhotoView == null)
		{
			Logger.warn("ContactUtils", "Ignoring load photo request, Invalid view provided");
			return;
		}

		// The tag records which contact this view should show now. Each asynchronous photo
		// callback compares against it, so a view reused for another contact is not given an
		// earlier contact's photo.
		contactPhotoView.setTag(R.id.KEY_TAG_CONTACT_ID, contactId);

		ContactPhotoBitmap contactPhoto = null;
		// -1 means no contact id. The manager is skipped and only the fallback avatar is applied.
		if (contactId != -1)
		{
			IContactLoadedCallback contactLoadedCb = new IContactLoadedCallback()
			{
				@Override
				public void onPhotoLoaded(final long finalContactId, final ContactPhotoBitmap contactPhotoBitmap)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Only apply if the view still shows the same contact
							Object contactIdHolder = contactPhotoView.getTag(R.id.KEY_TAG_CONTACT_ID);
							// The tag check only applies the photo if the view still belongs to
							// the contact this callback was created for. A view that has been
							// retagged keeps its current image.
							if (contactIdHolder != null && ((long) contactIdHolder) == finalContactId)
							{
								applyContactPhoto(contactPhotoBitmap, activity, contactPhotoView, placeholder, showHighQuality, oldAvatar, runnableFinishing, contactURIDefault);
							}
						}
					});
				}

				@Override
				public void onDetailsLoaded(Contact contact)
				{
				}
			};

			// Fast load contact photo
			contactPhoto = ContactManager.getInstanceInternal().getContactPhoto(contactId, true, contactLoadedCb, loadDetails, forceDownload);
		}

		// This runs even when contactId is -1, with a null photo, so a fallback avatar is
		// produced. It also runs before any callback. That means runnableFinishing can run once
		// here and again for each onPhotoLoaded.
		applyContactPhoto(contactPhoto, activity, contactPhotoView, placeholder, showHighQuality, oldAvatar, runnableFinishing, contactURIDefault);
	}

	/**
	 * Apply contact photo to view
	 *
	 * @param contactPhoto the photo content
	 * @param activity activity that will show contact photo
	 * @param contactPhotoView  the view that will show contact photo
	 * @param placeholder       the placeholder resource used when the photo is a default one
	 * @param showHighQuality   apply the photo even if it is the same as oldAvatar
	 * @param oldAvatar         if passed, will compare with the new one to decide to setImageBitmap again
	 * @param runnableFinishing run this code after load contact photo
	 * @param contactURIDefault the uri to get contact to be used if contact is null
	 */
	private static void applyContactPhoto(ContactPhotoBitmap contactPhoto, final Activity activity, final ImageView contactPhotoView,
										  final int placeholder, final boolean showHighQuality, final Bitmap oldAvatar,
										  final Runnable runnableFinishing, final URI contactURIDefault)
	{
		boolean wasNamekAvatarApplied = false;

		// If avatar is null or is default, create an avatar
		if(contactPhoto == null || contactPhoto.isDefault())
		{
			// The contact does not have photo, check if is a namek contact
			if(NamekUtils.isNamekContact(contactURIDefault))
			{
				// Create avatar
				wasNamekAvatarApplied = true;
				InternalContactManager cm = ContactManager.getInstanceInternal();
				contactPhoto = cm.getNamekAvatar(activity, contactURIDefault);
			}
			else
			{
				// Create avatar using contact name
				if(contactURIDefault != null)
				{
					// Check if contact name is available
					String contactName = contactURIDefault.getUsername();
					String surname = "";

					List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(contactName);
					if(contacts != null && contacts.size() > 0)
					{
						// There are contact details cached, use them
						Contact contact = contacts.get(0);

						// Get contact first name and surname
						contactName = contact.getFirstName();
						surname = contact.getSurname();
					}

					// Apply contact details to the avatar drawable
					com.calmetra.wmc.contacts.ui.ContactAvatarDrawable avatarDrawable = new com.calmetra.wmc.contacts.ui.ContactAvatarDrawable(activity.getResources());
					avatarDrawable.setContactDetails(contactName, surname, contactURIDefault);
					// The initials drawable is set directly on the calling thread.
					contactPhotoView.setImageDrawable(avatarDrawable);
				}
				else
				{
					// Get the background color to create default photo
					int decoyColor = ChatUtils.getContactBackgroundColor(contactURIDefault);
					contactPhoto = ContactManager.getInstanceInternal().getDefaultPhotoRendered(activity, decoyColor);
				}
			}
		}

		// Don't replace an avatar drawable with a default photo, unless a namek avatar was created
		if(wasNamekAvatarApplied ||
				contactPhotoView.getDrawable() == null ||
				!(contactPhotoView.getDrawable() instanceof com.calmetra.wmc.contacts.ui.ContactAvatarDrawable) ||
				contactPhoto == null ||
				!contactPhoto.isDefault())
		{
			// Apply avatar
			showAvatarOnUiThread(activity, contactPhotoView, oldAvatar, contactPhoto, showHighQuality, placeholder);
		}

		// This runs on every call, whether or not an avatar was applied, on the calling thread.
		if (runnableFinishing != null)
		{
			runnableFinishing.run();
		}
	}

	/**
	 * Show avatar on UI thread if contactPhoto not null and is to show anyway or differ from oldAvatar
	 *
	 * @param activity         needed for remove duplicate code and run this in UI Thread
	 * @param contactPhotoView what I want update UI
	 * @param oldAvatar        example, old Avatar showed here to another contact
	 * @param contactPhoto     the photo to show, and to process placeholder if is default
	 * @param showAnyway       show the avatar even if it is the same as oldAvatar
	 * @param placeholder      the placeholder index on resources
	 */
	private static void showAvatarOnUiThread(final Activity activity, final ImageView contactPhotoView,
											 final Bitmap oldAvatar, final ContactPhotoBitmap contactPhoto,
											 final boolean showAnyway, final int placeholder)
	{
		// A null photo or null activity leaves the view untouched.
		if (contactPhoto != null)
		{
			// Only apply new avatar if it is to show anyway or differs from the current one
			if (showAnyway || !AsciiUtils.bitmapsEqual(oldAvatar, contactPhoto.getAvatar()))
			{
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (contactPhotoView != null)
							{
								// -1 means no placeholder, so default photos show their own
								// bitmap.
								if (placeholder != -1 && contactPhoto.isDefault())
								{
									contactPhotoView.setImageResource(placeholder);
								}
								else
								{
									contactPhotoView.setImageBitmap(contactPhoto.getAvatar());
								}
							}
						}
					});
				}
			}
		}
	}

	public static String getContactNumberType(Context context, Contact documentDetails, String number)
	{
		// The lookup relies on PhoneNumber equality. A number not on the contact returns "".
		int index = documentDetails.getNumbers().indexOf(new PhoneNumber(number));
		if (index != -1)
		{
			final IContactPoint contactPoint = documentDetails.getNumbers().get(index);
			return contactPoint.getTypeLabel(context,
											 context.getString(R.string.contact_detail_type_phone));
		}

		return "";
	}

	/**
	 * Get a valid number
	 *
	 * @param invalidNumber the invalid number
	 *
	 * @return a valid number or null when the number is invalid
	 */
	public static String getValidNumber(String invalidNumber)
	{
		String validNumber = null;

		// Null or already valid input is returned unchanged. Otherwise only digits, '+', '*' and
		// '#' are kept and the result is revalidated. For example, "(12) 34-5" becomes "12345",
		// and the result is null if the stripped form still fails.
		if (invalidNumber != null && !PhoneNumberUtils.isValidNumber(invalidNumber))
		{
			validNumber = "";

			char[] numberChars = invalidNumber.toCharArray();
			for (int i = 0; i < numberChars.length; i++)
			{
				char c = numberChars[i];
				if (c == '+' || c == '*' || c == '#')
				{
					validNumber += c;
				}
				else if (Character.isDigit(c))
				{
					// Character.isDigit also accepts non-ASCII Unicode digits.
					validNumber += c;
				}
			}

			if (!PhoneNumberUtils.isValidNumber(validNumber))
			{
				validNumber = null;
			}
		}
		else
		{
			validNumber = invalidNumber;
		}

		return validNumber;
	}

	/**
	 * Get contact name or chatbot name
	 *
	 * @param uri the contact uri
	 *
	 * @return the contact name or chatbot name
	 */
	public static String getContactName(final URI uri)
	{
		String name;
		// The name is resolved in this order: cached contact display name, chatbot name, alias,
		// then the URI username. uri must be non-null.
		Contact contact = getCachedContact(uri.getUsername());
		if (contact != null && !TextUtils.isEmpty(contact.getDisplayName()))
		{
			// contact is saved on the device
			name = contact.getDisplayName();
		}
		else
		{
			// if not is a contact, it can be a Guest or a Chatbot
			Chatbot chatbot = ChatbotsUtils.getChatbot(uri);
			if (chatbot != null && !TextUtils.isEmpty(chatbot.getName()))
			{
				// Applies to chatbots only
				name = chatbot.getName();
			}
			else
			{
				name = getUriContactName(uri);
			}
		}
		return name;
	}

	/**
	 * Get alias name or URI in case there's no alias
	 *
	 * @param uri the contact URI
	 *
	 * @return the alias name if non-empty or the uri otherwise
	 */
	public static String getUriContactName(URI uri)
	{
		String alias = AliasManagerHolder.getInstance().getAlias(uri);
		return TextUtils.isEmpty(alias) ? uri.getUsername() : alias;
	}

	/**
	 * Get the formatted name of a contact, using chat cached contacts
	 *
	 * @param uri contact URI
	 *
	 * @return the formatted contact name
	 */
	public static String getContactNameFormatted(URI uri)
	{
		ChatInfoProvider chatManager = ChatManager.getInstanceInternal();
		// This reads the chat manager's contact info and falls back to getContactName when none
		// exists.
		Contact contact = chatManager.getContactInfo(uri.getUsername());
		return contact != null ? getContactNameFormatted(contact) : getContactName(uri);
	}

	/**
	 * Get the formatted name of a contact
	 *
	 * @param contact The contact
	 *
	 * @return the formatted contact name
	 */
	public static String getContactNameFormatted(Contact contact)
	{
		String contactName = "";
		if (contact != null)
		{
			// FIRST_NAME_FIRST gives "First Surname". Other orders give "Surname, First". An empty
			// surname leaves only the first name, and a null contact gives "".
			if (PreferencesHelper.getContactsViewMode(AppContextHolder.getContext()) == ContactNameOrder.FIRST_NAME_FIRST)
			{
				contactName = contact.getFirstName();
				if (!TextUtils.isEmpty(contact.getSurname()))
				{
					contactName += " " + contact.getSurname();
				}
			}
			else
			{
				if (!TextUtils.isEmpty(contact.getSurname()))
				{
					contactName += contact.getSurname() + ", ";
				}
				contactName += contact.getFirstName();
			}
		}

		return contactName;
	}

	/**
	 * Get contact initials
	 *
	 * @param firstName contact first name
	 * @param surname contact surname
	 *
	 * @return the string with initials
	 */
	public static String getContactInitials(final String firstName, final String surname)
	{
		// At most two ASCII letters are produced, with case kept. The first comes from the first
		// name, or, if that gives none, from the first surname word starting with a letter. The
		// second is the last surname word starting with a letter, other than that word. For
		// example, ("Ann", "van Dijk") gives "AD" and ("", "van Dijk") gives "vD".
		String contactInitials = "";

		// check first name
		if(!TextUtils.isEmpty(firstName))
		{
			char charAt = firstName.charAt(0);

			// only accept [A-Z] letters
			if(("" + charAt).matches("[a-zA-Z]+"))
			{
				contactInitials += charAt;
			}
		}

		// check surname
		if(!TextUtils.isEmpty(surname) && !TextUtils.isEmpty(surname.trim()))
		{
			String contactSurname = "";

			// split surname blank spaces
			String[] splitSurname = surname.trim().split(" +");

			// check first initial when no first name is specified
			if (TextUtils.isEmpty(contactInitials))
			{
				for (int index = 0; index < splitSurname.length; index++)
				{
					char charAt = splitSurname[index].charAt(0);

					if (("" + charAt).matches("[a-zA-Z]+"))
					{
						contactInitials += charAt;
						contactSurname = splitSurname[index];

						break;
					}
				}
			}

			// check last surname initial, after the first
			for (int index = splitSurname.length -1 ; index >= 0; index--)
			{
				char charAt = splitSurname[index].charAt(0);

				if (("" + charAt).matches("[a-zA-Z]+"))
				{
					// Words are compared by text, so with no first name, "Lee Lee" yields just
					// "L".
					if(!splitSurname[index].equals(contactSurname))
					{
						// Prevents same initials
						contactInitials += charAt;

						break;
					}
				}
			}

		}

		return contactInitials;
	}

	/**
	 * Checks whether the matcher contains a match where the matched text starts a word. A word starts when either:<br/>
	 * 1. The regex matches from the begin of the content text, i.e. matcher.start() == 0 <br/>
	 * 2. The character before start of matched text is an empty space, i.e. text.substring(matched start - 1, matched start).equals(" ")
	 * @param matcher the matcher to be checked
	 * @param text the content being matched
	 * @return true if any of the matches starts a word, false if all matches are inside words
	 */
	private static boolean hasWordStartMatch(Matcher matcher, String text)
	{
		// This drains the given matcher with find(), so it must not be reused afterwards. Only a
		// plain space counts as a word separator, so "ma" does not start a word in "Ann-Marie".
		List<Pair<Integer, Integer>> matches = new ArrayList<>();
		//Get list of starts and ends of matches in text
		while (matcher.find())
		{
			matches.add(new Pair<>(matcher.start(), matcher.end()));
		}

		for (Pair<Integer, Integer> match : matches)
		{
			// The match begins a word, accordingly to the rules name above
			if ((match.first == 0 || (match.first > 0 && (text.substring(match.first - 1, match.first)).equals(" "))))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Search a list of contacts by name for a match for the search criteria
	 *
	 * @param criteria the search criteria
	 * @param names    the list of contacts
	 *
	 * @return the list of contacts that match the search criteria
	 */
	public static ArrayList<URI> search(String criteria, List<Pair<String, String>> names)
	{
		String contactNumber;
		ArrayList<URI> matchList = new ArrayList<>();

		if (!TextUtils.isEmpty(criteria))
		{
			String displayName;
			Matcher m;
			int matchNumberCount;

			for (Pair<String, String> contact : names)
			{
				contactNumber = contact.first;
				String contactName = contact.second;

				// verify if result is a contact
				Contact possibleResponseContact = getCachedContact(contactNumber);

				// Only names with no cached contact for the number are searched. Entries that are
				// saved contacts are left out of the result whether they match or not.
				if (possibleResponseContact == null)
				{
					// List with name already checked
					List<String> alreadyCheckedNames = new ArrayList<>();

					// Require that for each word in search criteria there is a word in contact that begins with it
					String[] criterias = criteria.split(" ");
					Pattern p;

					// Check without any modification in contact
					displayName = contactName;
					matchNumberCount = 0;
					for (String part : criterias)
					{
						p = Pattern.compile(Pattern.quote(part), Pattern.CASE_INSENSITIVE);
						m = p.matcher(displayName);
						if (!m.find() || !(hasWordStartMatch(p.matcher(displayName), displayName)))
						{
							break;
						}

						matchNumberCount++;
					}
					alreadyCheckedNames.add(displayName);

					if (matchNumberCount == criterias.length)
					{
						// The result URI is built from the number, not from the name.
						matchList.add(COMLibApp.comLibInstance().uri().builder(contactNumber).build());
					}
					else
					{
						// Check with ALL characters to ASCII applied to contact
						displayName = AsciiUtils.allCharsToAscii(contactName);
						int matchAllToAsciiNumberCount = 0;
						for (String part : criterias)
						{
							if (alreadyCheckedNames.contains(displayName))
							{
								break;
							}

							p = Pattern.compile(Pattern.quote(AsciiUtils.allCharsToAscii(part)), Pattern.CASE_INSENSITIVE);
							m = p.matcher(displayName);
							if (!m.find() || !(hasWordStartMatch(p.matcher(displayName), displayName)))
							{
								break;
							}

							matchAllToAsciiNumberCount++;
						}
						alreadyCheckedNames.add(displayName);

						if (matchAllToAsciiNumberCount == criterias.length)
						{
							matchList.add(COMLibApp.comLibInstance().uri().builder(contactNumber).build());
						}
						else
						{
							// Check without accents
							displayName = Normalizer.normalize(contactName, Normalizer.Form.NFD)
								.replaceAll("[^\\p{ASCII}]", "");
							int noAccentsMatchNumberCount = 0;
							for (String part : criterias)
							{
								if (alreadyCheckedNames.contains(displayName))
								{
									break;
								}

								p = Pattern.compile(Pattern.quote(AsciiUtils.allCharsToAscii(part)), Pattern.CASE_INSENSITIVE);
								m = p.matcher(displayName);
								if (!m.find() || !(hasWordStartMatch(p.matcher(displayName), displayName)))
								{
									break;
								}

								noAccentsMatchNumberCount++;
							}
							alreadyCheckedNames.add(displayName);

							if (noAccentsMatchNumberCount == criterias.length)
							{
								matchList.add(COMLibApp.comLibInstance().uri().builder(contactNumber).build());
							}
						}
					}
				}
			}
		}

		return matchList;
	}
}
