package com.calmetra.wmc.utils;

/**
 * Represents a response from the Trie
 *
 * @param <A> the data type associated to the entry found
 */
public class TrieSearchResult<A> {

    /**
     * The no-argument constructor leaves these defaults, meaning not found, both indexes -1 and no
     * attachment.
     */
    private boolean found = false;
    private int startIndex = -1;
    private int endIndex = -1;
    private A attachment = null;

    public TrieSearchResult() {
    }

    /**
     * Trie result constructor
     *
     * @param found      a boolean indicating if the key was found in the trie
     * @param begin      the begin index of the key in the string it was searched
     * @param end        the end index of the key in the string it was searched
     * @param attachment the data associated to this trie entry
     */
    public TrieSearchResult(boolean found, int begin, int end, A attachment) {
        // The end index is exclusive, as produced by Trie. For example, start 1 and end 4 cover
        // three characters.
        this.found = found;
        this.startIndex = begin;
        this.endIndex = end;
        this.attachment = attachment;
    }

    /**
     * Gets whether or not the key was found in the trie
     *
     * @return whether or not the key was found in the trie
     */
    public boolean isFound() {
        return found;
    }

    /**
     * Gets the begin index of the key in the string it was searched
     *
     * @return the begin index of the key in the string it was searched
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Gets the end index of the key in the string it was searched
     *
     * @return the end index of the key in the string it was searched
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Gets the data associated to this trie entry
     *
     * @return the data associated to this trie entry
     */
    public A getAttachment() {
        return attachment;
    }

    @Override
    public String toString() {
        return "TrieSearchResult{" + "found=" + found + ", startIndex=" + startIndex + ", endIndex=" + endIndex + ", attachment=" + attachment + '}';
    }
}
