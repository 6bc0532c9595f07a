package com.dortatra.wcl.sdk.utils.serialize;

/**
 * Base class for with the definitions of the Wire Types used while reading/writing objects.
 *
 * The wire types define how the elements are represented when writing (and how they should be read).
 */
class SerializableBase
{
    /**
     * Used for booleans, ints, and longs.
     * Encoded as a variable-length integer, using only 7 bits of each byte for data.
     */
    protected static final int WIRETYPE_VARINT = 0;
    /**
     * Instructs a parser to read 8 bytes.
     * Used for doubles and fixed longs.
     */
    protected static final int WIRETYPE_FIXED64 = 1;
    /**
     * Used for strings and byte arrays.
     * The bytes following the VARINT length should be read correctly by the SerializableInputStream.
     */
    protected static final int WIRETYPE_LENGTH_DELIMITED = 2;
    /**
     * Not used.
     */
    protected static final int WIRETYPE_GROUP_START = 3;
    /**
     * Not used.
     */
    protected static final int WIRETYPE_GROUP_END = 4;
    /**
     * Instructs the parser to read 4 bytes.
     * Used for floats and fixed ints.
     */
    protected static final int WIRETYPE_FIXED32 = 5;
}
