package com.dortatra.wcl.sdk.mms.util;

import com.dortatra.wcl.util.MutableBoolean;

import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import wit.com.google.android.mms.pdu.Base64;
import wit.com.google.android.mms.pdu.QuotedPrintable;

/**
 * Helper class for MIME encoded words.
 */
public class MimeUtils
{

	/**
	 * Check if the text requires encoding, that is if it contains characters
	 * outside ISO-8859-1 or control characters.
	 * 
	 * @param text
	 *            the tested string
	 * @return <code>true</code> if the string contains characters outside
	 *         ISO-8859-1 or control characters
	 * @throws IllegalArgumentException
	 *             if text is <code>null</code>.
	 */
	public static final boolean requiresEncoding(String text)
			throws IllegalArgumentException
	{

		if ( text == null ) { throw new IllegalArgumentException("string must not be null"); }

		boolean needsEncoding = false;

		try {

			// check for non-iso8859-1 chars
			final Charset charset = Charset.forName("iso-8859-1");
			// REPORT makes encode throw instead of substituting characters, so an exception means
			// some character is outside ISO-8859-1.
			final CharsetEncoder encoder = charset.newEncoder();
			encoder.onMalformedInput(CodingErrorAction.REPORT);
			encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			final CharBuffer cb = CharBuffer.wrap(text);
			encoder.encode(cb);
		}
		catch (CharacterCodingException cce) {
			needsEncoding = true;
		}

		if ( !needsEncoding ) {
			// now check for control characters
			final byte[] array = text.getBytes();
			// getBytes uses the platform default charset. Bytes 0x80 and up are negative as Java
			// bytes, so only 0x00–0x1F and 0x7F match. For example, a tab (0x09) forces encoding.
			for (final byte b : array) {
				if ( b >= 0 && b <= 0x1F ) {
					needsEncoding = true;
					break;
				}
				if ( b == 0x7F ) {
					needsEncoding = true;
					break;
				}
			}

		}

		return needsEncoding;
	}

	/**
	 * Decode the specified byte array.
	 * 
	 * @param data
	 *            The raw data.
	 * @param wasMimeDecoded
	 *            <code>true</code> if the data was MIME decoded (<b>"=?"</b> <i>charset</i>
	 *            <b>"?"</b> <i>encoding</i> <b>"?"</b> <i>encoded data</i> <b>"?="</b>
	 *            )
	 * @return The decoded data, the given data if nothing was decoded, or
	 *         <code>null</code> if data is <code>null</code>.
	 * @throws IndexOutOfBoundsException
	 *             If the string has not enough data to be decoded.
	 * @throws UnsupportedEncodingException
	 *             If the declared charset or encoding is not supported.
	 * @see #encodeBase64(String, String)
	 */
	public static final byte[] decode(final byte[] data,
			final MutableBoolean wasMimeDecoded)
			throws IndexOutOfBoundsException,
			UnsupportedEncodingException
	{

		byte[] result = data;

		// wasMimeDecoded must be non-null; it is reset even when data is null.
		wasMimeDecoded.value = false;

		if ( data != null ) {

			// Decoding and re-encoding with getBytes both use the platform default charset.
			final String body = new String(data);

			// if text contains "=?", it could be encoded
			if ( body.contains("=?") ) {

				String text = body;

				final StringBuilder sb = new StringBuilder();

				// unfold text if necessary
				if ( text.length() > 75 ) {
					// 75 is the encoded-word line limit, so shorter text is assumed to contain no
					// folds.
					text = unfold(text);
				}

				boolean wasEncoded = false;
				int prevEndEncodedWordIndex = 0;
				while ( true ) {

					// find next valid encoded word
					final int currStartEncodedWordIndex = text.indexOf("=?", prevEndEncodedWordIndex);

					if ( currStartEncodedWordIndex == -1 ) {
						break;
					}

					final int firstQuestionIndex = text.indexOf('?', currStartEncodedWordIndex + 2);
					if ( firstQuestionIndex == -1 ) {
						break;
					}

					final int secondQuestionIndex = text.indexOf('?', firstQuestionIndex + 1);
					if ( secondQuestionIndex == -1 ) {
						break;
					}

					// The search for "?=" starts after the second '?', so a '?' or '=' inside the
					// charset or encoding field cannot end the word early.
					int currEndEncodedWordIndex = text.indexOf("?=", secondQuestionIndex + 1);
					if ( currEndEncodedWordIndex == -1 ) {
						break;
					}

					// The end index becomes exclusive, pointing just past "?=".
					currEndEncodedWordIndex += 2;

					// get preceding text
					final String preceding = text.substring(prevEndEncodedWordIndex,
							currStartEncodedWordIndex);

					final String decodedEncodedWord = decodeEncodedWord(text,
							currStartEncodedWordIndex, currEndEncodedWordIndex);

					if ( decodedEncodedWord == null ) {
						// add preceding text
						sb.append(preceding);
						// A word that cannot be decoded is kept verbatim together with the text
						// before it.
						sb.append(text.substring(currStartEncodedWordIndex,
								currEndEncodedWordIndex));
					}
					else {
						// two or more consecutive encoded words => discard
						// linear whitespace
						if ( !wasEncoded || !isWhitespace(preceding) ) {
							// not two or more consecutive encoded words =>
							// add preceding text
							sb.append(preceding);
						}
						sb.append(decodedEncodedWord);
					}

					// Decoding resumes after this word. wasEncoded lets whitespace between two
					// decoded words be dropped while whitespace after an undecodable word is kept.
					prevEndEncodedWordIndex = currEndEncodedWordIndex;

					if ( decodedEncodedWord != null ) {
						wasEncoded = true;
					}
					else {
						wasEncoded = false;
					}

				}

				// Zero means no complete encoded word was found; the original array is returned as
				// the same reference. Once any word is found, the flag is set and the bytes are
				// rebuilt, even if every word failed to decode.
				if ( prevEndEncodedWordIndex != 0 ) {

					wasMimeDecoded.value = true;

					// add the following
					sb.append(text.substring(prevEndEncodedWordIndex));
					result = sb.toString()
							.getBytes();
				}
			}
		}

		return result;

	}

	/**
	 * Decode the specified multi-byte word.
	 * 
	 * @param encodedWord
	 *            The string buffer of the word that must be decoded.
	 * @param start
	 *            The start index of the encoded word.
	 * @param end
	 *            The end index of the encoded word.
	 * @return The decoded word, or <code>null</code> if the word is not
	 *         MIME-encoded or malformed
	 * @throws IndexOutOfBoundsException
	 *             If the string has not enough data to be decoded.
	 * @throws UnsupportedEncodingException
	 *             If the declared charset or encoding is not supported.
	 */
	private static final String decodeEncodedWord(final String encodedWord,
			final int start, final int end)
			throws IndexOutOfBoundsException,
			UnsupportedEncodingException
	{

		String result = null;

		// Skips the leading "=?".
		int currIndex = start + 2;

		// get the charset
		int nextQuestionIndex = encodedWord.indexOf('?', currIndex);

		// A '?' at end - 2 is the one in the closing "?=", so the charset or encoding field is
		// missing and null is returned.
		if ( (nextQuestionIndex != -1) && (nextQuestionIndex != (end - 2)) ) {

			// get the charset
			final String currentCharset = encodedWord.substring(currIndex,
					nextQuestionIndex);

			currIndex = nextQuestionIndex + 1;

			// get the encoding
			nextQuestionIndex = encodedWord.indexOf('?', currIndex);

			if ( (nextQuestionIndex != -1) && (nextQuestionIndex != (end - 2)) ) {

				// get the encoding
				final String currentEncoding = encodedWord.substring(currIndex,
						nextQuestionIndex);

				currIndex = nextQuestionIndex + 1;

				// get encoded text
				final String encodedText = encodedWord.substring(currIndex,
						end - 2);

				// decode text according to encoding
				if ( "Q".equalsIgnoreCase(currentEncoding) ) {

					// An unknown charset name throws UnsupportedEncodingException to decode's
					// caller. Encodings other than Q or B return null.
					result = new String(QuotedPrintable.decodeQuotedPrintable(encodedText.getBytes()),
							currentCharset);

				}
				else if ( "B".equalsIgnoreCase(currentEncoding) ) {

					result = new String(Base64.decodeBase64(encodedText.getBytes()),
							currentCharset);

				}
			}

		}

		return result;

	}

	/**
	 * Encode the specified string in MIME encoded-word syntax, using the
	 * base64 encoding scheme.
	 * 
	 * @param charset
	 *            The character set name to put in the encoded word. Must not
	 *            be <code>null</code>.
	 * @param text
	 *            The string that must be encoded.
	 * @return The encoded string.
	 * @throws IllegalArgumentException
	 *             if charset or text is <code>null</code>.
	 * @throws IndexOutOfBoundsException
	 *             If the string has not enough data to be decoded.
	 * @see #decode(byte[], MutableBoolean)
	 */
	public static final String encodeBase64(final String charset,
			final String text)
			throws IllegalArgumentException,
			IndexOutOfBoundsException
	{

		if ( charset == null ) { throw new IllegalArgumentException("charset must not be null"); }
		// The encoded bytes come from the platform default charset, whatever name is passed in
		// charset.
		if ( text == null ) { throw new IllegalArgumentException("text must not be null"); }

		// perform the encoding
		final String base64Text = new String(android.util.Base64.encode(text.getBytes(), android.util.Base64.NO_WRAP));

		// put together
		String result = "=?" + charset + "?B?" + base64Text + "?=";

		// check for folding
		if ( result.length() > 75 ) {
			// Folding re-encodes text in chunks rather than splitting base64Text, so each chunk is
			// valid base64 on its own.
			result = fold(charset, text);
		}

		return result;

	}

	/**
	 * Folds a long string into multiple lines.
	 * <p>
	 * This is done by encoding multiple distinct chunks of the string in the
	 * specified character set, and then putting them together in one single
	 * message.
	 * <p>
	 * For more information, see the RFC 2047, section 5 and the RFC 5322,
	 * section 2.2.3.
	 * 
	 * @param charset
	 *            The character set.
	 * @param text
	 *            The string which must be folded.
	 * @return The folded string.
	 * @throws IndexOutOfBoundsException
	 *             If the string has not enough data to be decoded.
	 * @see #unfold(String)
	 */
	private static final String fold(final String charset, final String text)
			throws IndexOutOfBoundsException
	{

		// start..end is the range of characters in the current chunk; end is the last character
		// known to fit.
		int start = 0, end = 0;
		char current;

		final char[] charArray = text.toCharArray();

		final StringBuilder sb = new StringBuilder();
		sb.append("=?")
				.append(charset)
				.append("?B?");

		// initialize length of the current line, length of the begin and end
		// fields excluded
		int currLength = charset.length() + 5;

		for (int i = 0; i < charArray.length; i++) {

			current = charArray[i];

			// keep surrogate pairs together
			if ( Character.isHighSurrogate(current) && (i + 1) < charArray.length
					&& Character.isLowSurrogate(charArray[i + 1]) ) {
				// The index moves onto the low surrogate so both halves land in the same chunk.
				i++;
			}

			// The whole chunk start..i is measured each time, because base64 length grows in steps
			// and not per character.
			final long encodedLen = Base64.calcEncodeSize(text.substring(start, i + 1)
					.getBytes().length);

			// check words length
			if ( (currLength + encodedLen + 2) > 75 ) {

				// Emits the chunk up to end. After i = end, the loop's i++ retries the character
				// that overflowed on the next line.
				sb.append(new String(android.util.Base64.encode(text.substring(start,
						(end + 1))
						.getBytes(), android.util.Base64.NO_WRAP)));
				sb.append("?=\r\n =?")
						.append(charset)
						.append("?B?");

				// One more than the first line, for the leading space of the folded line.
				currLength = charset.length() + 6;
				start = end + 1;
				// continue right after the last character that fitted
				i = end;

			}
			else {

				end = i;

				// Only the last character closes the final chunk; a closing "?=" is never written
				// anywhere else.
				if ( i == (charArray.length - 1) ) {
					sb.append(new String(android.util.Base64.encode(text.substring(start, end + 1)
							.getBytes(), android.util.Base64.NO_WRAP)));
					sb.append("?=");
				}

			}
		}

		return sb.toString();

	}

	/**
	 * Check whether or not the string is a whitespace string. That is, the
	 * string is only made up of whitespace characters.
	 * 
	 * @param str
	 *            The string that must be checked.
	 * @return <code>true</code> if the string is made up of whitespace
	 *         characters only
	 * @throws IllegalArgumentException
	 *             if str is <code>null</code>
	 * @see #isWhitespace(char)
	 */
	private static final boolean isWhitespace(String str)
			throws IllegalArgumentException
	{

		if ( str == null ) { throw new IllegalArgumentException("string may not be null"); }

		final int len = str.length();

		for (int i = 0; i < len; i++) {
			if ( !isWhitespace(str.charAt(i)) ) { return false; }
		}

		return true;

	}

	/**
	 * Check whether or not the character is a whitespace character. Valid
	 * whitespace characters are: space, tab, carriage return and new line.
	 * 
	 * @param ch
	 *            The character that must be checked.
	 * @return <code>true</code> if the character is a valid whitespace
	 *         character.
	 * @see #isWhitespace(String)
	 */
	private static final boolean isWhitespace(char ch)
	{
		return (ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n');
	}

	/**
	 * Create a single line string from a multi-line one. This is
	 * done by removing line breaks followed by a space or a tab.
	 * <p>
	 * For more information, see the RFC 5322, section 2.2.3.
	 * 
	 * @param text
	 *            The string which must be un-folded.
	 * @return The un-folded string.
	 * @see #fold(String, String)
	 */
	private static final String unfold(final String text)
	{
		// Removes a CRLF plus one space or tab, joining adjacent encoded words with no whitespace
		// between them.
		return text.replaceAll("\r\n ", "")
				.replaceAll("\r\n\t", "");

	}

}
