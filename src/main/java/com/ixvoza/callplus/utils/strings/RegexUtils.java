/*
 * Caches one compiled Pattern per pattern string in a static map, so repeated matches,
 * replacements and splits skip recompiling. Each cached pattern also keeps one Matcher. That
 * Matcher is reset and reused when CallbackManager reports the main thread, and any other thread
 * gets a new Matcher for each call.
 */
package com.ixvoza.callplus.utils.strings;

import android.util.Pair;

import com.ixvoza.callplus.utils.CallbackManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RegexUtils {
	private static final HashMap<String, Pair<Pattern, Matcher>> sPatterns = new HashMap<String, Pair<Pattern, Matcher>>();

	/**
	 * Synchronized on the class, so a new pattern is compiled and stored once even if two threads
	 * ask for it at the same time. Entries are never removed. An invalid pattern throws from
	 * Pattern.compile, and nothing is cached for it.
	 */
	private static final synchronized Pair<Pattern, Matcher> getPair(String pattern) {
		Pair<Pattern, Matcher> pair = sPatterns.get(pattern);
		if (pair == null) {
			final Pattern returnPattern = Pattern.compile(pattern);
			pair = new Pair<Pattern, Matcher>(returnPattern, returnPattern.matcher(""));
			sPatterns.put(pattern, pair);
		}
		return pair;
	}

	private static final Pattern getPattern(String pattern) {
		return getPair(pattern).first;
	}

	private static final Matcher getMatcher(String pattern, String text) {
		final Pair<Pattern, Matcher> pair = getPair(pattern);
		return CallbackManager.isMainThread() ? pair.second.reset(text) : pair.first.matcher(text);
	}

	public static final boolean matches(String pattern, String text) {
		return getMatcher(pattern, text).matches();
	}

	public static final String replaceAll(String pattern, String text, String replacement) {
		return getMatcher(pattern, text).replaceAll(replacement);
	}

	public static final String replaceFirst(String pattern, String text, String replacement) {
		return getMatcher(pattern, text).replaceFirst(replacement);
	}

	public static final String[] split(String pattern, CharSequence input) {
		return getPattern(pattern).split(input);
	}

	/**
	 * Returns the text before the first match. For example, pattern "@" on "ab@c" gives "ab". With
	 * no match, or with a match at index 0, the whole text comes back.
	 */
	public static final String getFirstMatch(String pattern, String text) {
		final Matcher matcher = getMatcher(pattern, text);
		String returnString = text;
		if (matcher.find() && matcher.start() > 0) {
			returnString = text.substring(0, matcher.start());
		}
		return returnString;
	}
}
