package com.calmetra.wmc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Trie implementation
 *
 * @param <A> the data type associated to the entries
 */
public class Trie<A> {

    // String representation of the key of this entry
    private String word = null;

    // Associated data of this entry
    private A attachment = null;

    // Children of this Trie node
    private Map<Character, Trie<A>> children = null;

    /**
     * Trie default constructor
     */
    public Trie() {
        // Each node maps one character to a child node. A node with a non-null word marks the end
        // of a key.
        children = new HashMap<>();
    }

    /**
     * Adds a new entry to the Trie
     *
     * @param word       the key of this entry in its string representation
     * @param attachment the data associated to this entry
     */
    public void add(String word, A attachment) {
        // Null and empty keys are ignored, so the root never holds an entry.
        if (word == null || "".equals(word)) {
            return;
        }
        insert(word, 0, attachment);
    }

    /**
     * Inserts the given word from the character at the given index downwards, creating child nodes as needed.
     *
     * @param word       the key of the entry
     * @param index      the index of the character handled by this node
     * @param attachment the data associated to the entry
     */
    private void insert(String word, int index, A attachment) {
        // The whole word was consumed, so the entry is stored in this node
        if (index > word.length() - 1) {
            // Adding an existing key again replaces its attachment.
            this.word = word;
            this.attachment = attachment;
            return;
        }
        Character key = word.charAt(index);
        Trie<A> child = children.get(key);
        if (null == child) {
            child = new Trie<>();
            children.put(key, child);
        }
        // ++index passes the next position down to the child.
        child.insert(word, ++index, attachment);
    }

    /**
     * Clears data of this Trie node
     */
    public void clear() {
        word = null;
        attachment = null;
        // Called on the root, this drops every entry.
        children.clear();
    }

    /**
     * Looks for the first follow occurrence of a word from the start of the given text
     *
     * @param text the text
     * @return a {@code TrieSearchResult} with the indication whether it was found or not, the range where it starts and ends in the text
     * and the data associated to the key found
     */
    public TrieSearchResult<A> getFirstWordOccurrence(String text) {
        return getFirstWordOccurrence(text, 0);
    }

    /**
     * Looks for the last follow occurrence of a word from the start of the given text
     *
     * @param text the text
     * @return a {@code TrieSearchResult} with the indication whether it was found or not, the range where it starts and ends in the text
     * and the data associated to the key found
     */
    public TrieSearchResult<A> getLastWordOccurrence(String text) {
        return getLastWordOccurrence(text, 0);
    }

    /**
     * Looks for the first follow occurrence of a word from the given position of the text
     *
     * @param text          the text
     * @param startPosition the position to start in the text
     * @return a {@code TrieSearchResult} with the indication whether it was found or not, the range where it starts and ends in the text
     * and the data associated to the key found
     */
    public TrieSearchResult<A> getFirstWordOccurrence(String text, int startPosition) {
        // Start positions are tried left to right. From each start, the walk goes as far as the
        // text matches the trie and keeps the longest key found. With keys "ab" and "abc" and text
        // "xabcd", the result is start 1, end 4.
        for (; startPosition < text.length(); startPosition++) {
            TrieSearchResult<A> result = null;
            Character currChar = text.charAt(startPosition);
            Trie<A> current = children.get(currChar);
            int nextPosition = startPosition + 1;
            while (current != null) {
                if (current.getWord() != null) {
                    // The end index is exclusive, so text.substring(start, end) is the key.
                    result = new TrieSearchResult<>(true, startPosition, nextPosition, current.getAttachment());
                }
                if (nextPosition < text.length()) {
                    current = current.getChildren().get(text.charAt(nextPosition));
                } else {
                    current = null;
                }
                nextPosition++;
            }
            if (result != null) {
                return result;
            }
        }
        // The not-found result has found=false and both indexes at -1.
        return new TrieSearchResult<>();
    }

    /**
     * Looks for the last follow occurrence of a word from the given position of the text
     *
     * @param text          the text
     * @param startPosition the position to start in the text
     * @return a {@code TrieSearchResult} with the indication whether it was found or not, the range where it starts and ends in the text
     * and the data associated to the key found
     */
    public TrieSearchResult<A> getLastWordOccurrence(String text, int startPosition) {
        // Returns null, not an empty result, when nothing matches. Matches with a null attachment
        // are skipped and the search advances by one character.
        TrieSearchResult<A> result = null;
        while (startPosition < text.length()) {
            TrieSearchResult<A> r = getFirstWordOccurrence(text, startPosition);
            if (r != null && r.getAttachment() != null) {
                result = r;
                // The search continues from the end of the last hit, so hits never overlap and the
                // last one is kept.
                startPosition = r.getEndIndex();
            } else {
                startPosition++;
            }
        }
        return result;
    }


    /**
     * Gets the children of this Trie node
     *
     * @return the children of this Trie node
     */
    public Map<Character, Trie<A>> getChildren() {
        return this.children;
    }

    /**
     * Gets the word or key stored in this Trie node
     *
     * @return the word or key stored in this Trie node
     */
    public String getWord() {
        return this.word;
    }

    /**
     * Gets the data associated to the key stored in this Trie node
     *
     * @return Gets the data associated to the key stored in this Trie node
     */
    public A getAttachment() {
        return attachment;
    }
}
